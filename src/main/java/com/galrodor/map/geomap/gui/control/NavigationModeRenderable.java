/*
 * Draws the overlay of NavigationMode, reading the mode's state, colors, font and drag points
 * directly from its fields. When the mode is idle, it outlines the zone under the pointer. During
 * a drag that has a rectangle, it draws the rectangle plus a label giving its ground width.
 * Nothing is drawn while the mode moves the map on drag.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

class NavigationModeRenderable extends Renderable {
    NavigationMode parent;

    NavigationModeRenderable(NavigationMode parent) {
        this.parent = parent;
    }

    /**
     * Asks the navigator for the transformation of the screen rectangle, takes its left and right
     * points, and turns their distance into a label; "???" is shown when either point is missing.
     * For example, 12345 m gives 12km; 2345 m gives 2.3km, because the integer division 2345/100
     * gives 23 and that is then divided by 10.0; and 845 m gives 845m.
     */
    String getSizeString(double x, double y, double dx, double dy, boolean in) {
        DrawPointTransformation transform =
            parent.getNavigator().getRectTransformation(x, y, dx, dy, in);

        DoublePoint tp1 = transform.getLeftPoint();

        String s;
        if(tp1 == null) {
            s = "???";
        }
        else {
            DoublePoint tp2 = transform.getRightPoint();
            if(tp2 == null) {
                s = "???";
            }
            else {
                // earth radius in meters
                long meter = Math.round(GeometryUtils.sphereDistanceDeg(tp1.x, tp1.y, tp2.x, tp2.y)
                                        * 6371009.0);

                if(meter >= 10000) {
                    s = (meter/1000)+"km";
                }
                else if(meter >= 1000) {
                    s = (meter/100)/10.0+"km";
                }
                else {
                    s = meter+"m";
                }
            }
        }

        return s;
    }

    public void render(RenderContext context, RenderEngine engine) {
        if(parent.move_when_dragged) {
            return;
        }

        // state 0: idle, state 1: zooming in
        if(parent.state == 0 &&
           parent.cur_zone != null) {
            engine.setColor(parent.hit_color);
            engine.renderGeometryOutline(parent.cur_zone);
        }

        // In state 1, left-to-right drags (source.x < target.x) use the zoom-in color.
        // Right-to-left drags and any other non-idle state use the zoom-out color.
        if(parent.state != 0 &&
           parent.isDragRectangle()) {
            if(parent.state == 1) {
                engine.setColor(parent.source.x < parent.target.x ?
                                parent.zoom_in_rect_color :
                                parent.zoom_out_rect_color);
            }
            else {
                engine.setColor(parent.zoom_out_rect_color);
            }

            // Normalizing with min and abs lets the rectangle be dragged in any direction; for
            // example, source (50,40) to target (10,90) gives x 10, y 40, dx 40 and dy 50.
            double x = Math.min(parent.source.x, parent.target.x);
            double y = Math.min(parent.source.y, parent.target.y);
            double dx = Math.abs(parent.target.x - parent.source.x);
            double dy = Math.abs(parent.target.y - parent.source.y);
            engine.renderRectangle(x, y, dx, dy);

            if(parent.font != null) {
                String size_str = getSizeString(x, y, dx, dy,
                                                parent.source.x < parent.target.x);
                engine.setFont(parent.font);

                double descent = engine.getFontDescent();
                double ascent = engine.getFontAscent();
                double width = engine.getFontWidth(size_str);

                double x_center = x+dx/2;
                double y_end = y+dy;

                // The background box is centered on the rectangle's bottom edge with two pixels of
                // padding around the text, and it is filled with the rectangle color that is still
                // set.
                engine.renderFilledRectangle(x_center - width/2 - 2,
                                             y_end - descent - ascent - 2,
                                             width + 4,
                                             descent + ascent + 2);

                // The text color follows the state alone, not the drag direction that chose the
                // rectangle color.
                if(parent.state == 1) {
                    engine.setColor(parent.zoom_in_text_color);
                }
                else {
                    engine.setColor(parent.zoom_out_text_color);
                }

                engine.renderString(size_str,
                                    x_center - width/2 - 1,
                                    y_end - descent - 1);
            }
        }
    }
}
