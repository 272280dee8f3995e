/*
 * Provides a mouse mode for reading coordinates and measuring distances. Primary-button presses
 * add the clicked map point to a polyline and add its leg to a running distance, secondary presses
 * clear the measurement, and moves record the pointer position. Each change requests an overlay
 * repaint, which PositionBorderRenderable draws. Enabling the mode registers that overlay;
 * disabling it removes the overlay and discards the measurement.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class PositionDisplayMouseMode extends MouseMode {
    /**
     * Measured points in map coordinates; points_distance is the sum of the legs between them,
     * without the live leg to the pointer.
     */
    DoubleGeometry points = new DoubleGeometry();
    double points_distance = 0;

    /**
     * Pointer position in screen coordinates; it is only inverse-transformed when drawn.
     */
    DoublePoint pos = new DoublePoint();

    RenderColor text_color = null;
    RenderColor rect_color = null;
    RenderFont font = null;

    private PositionBorderRenderable border_renderable =
        new PositionBorderRenderable(this);

    double maxWidth = 0, maxDistWidth = 0;

    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);

        rect_color = SDFUtil.getColor(props, "color",
                                      RenderColor.BLACK);
        text_color = SDFUtil.getColor(props, "textColor",
                                      RenderColor.WHITE);

        // With no font configured, the overlay draws nothing.
        font = SDFUtil.getFont(props, "font", null);
    }

    public void dispose() {
        super.dispose();
        border_renderable = null;
    }

    protected void clearPoints() {
        points.clear();
        points_distance = 0;
    }

    /**
     * A press is dropped and false is returned when the inverse transform fails; every other event
     * returns true. The first point starts a new line, and each later point adds the leg from the
     * previous last point, so points A, B and C give dist(A,B) plus dist(B,C).
     */
    public boolean handleMouseEvent(MouseEvent event) {
        // type 0: moved, type 1: pressed; button 0: first, button 1: second
        if(event.type == 1 &&
           event.button == 0) {
            DrawPointTransformation transform =
                getNavigator().getTransformation();

            DoublePoint p = new DoublePoint(event.pos_x, event.pos_y);
            if(!transform.inverseTransform(p)) {
                return false;
            }

            int size = points.size;
            if(points.size == 0) {
                points.newLine(p.x, p.y);
            }
            else {
                double points_distance = this.points_distance;

                this.points_distance =
                    points_distance +
                    6371009 * GeometryUtils.sphereDistanceDeg(points.x[size-1],
                                                              points.y[size-1],
                                                              p.x, p.y);

                points.addLinearCurve(p.x, p.y);
            }

            getMapComponent().requestOverlayUpdate();
        }
        if(event.type == 1 &&
           event.button == 1) {
            clearPoints();
            getMapComponent().requestOverlayUpdate();
        }
        else if(event.type == 0) {
            pos.x = event.pos_x;
            pos.y = event.pos_y;
            getMapComponent().requestOverlayUpdate();
        }
        return true;
    }

    /**
     * Enabling seeds pos from getMouseX and getMouseY, so the overlay starts at the pointer before
     * any move event arrives. The overlay is added and removed while holding the renderable's
     * lock, and removal is skipped when hasValidMapComponent is false.
     */
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        if(value) {
            pos.x = getMouseX();
            pos.y = getMouseY();

            synchronized(border_renderable) {
                getMapComponent().addOverlayRenderable(border_renderable);
            }
        }
        else {
            clearPoints();

            synchronized(border_renderable) {
                if(hasValidMapComponent()) {
                    getMapComponent().removeOverlayRenderable(border_renderable);
                }
            }
        }
    }
}
