/*
 * Draws the overlay of PositionDisplayMouseMode. With no measured points, it shows the pointer's
 * map coordinates in a two-line box. Once points exist, it draws the measured polyline extended to
 * the pointer, a circle around the last point that passes through the pointer, and a box with the
 * total distance. Each box is placed above the pointer and pushed back inside the render bounds by
 * adjustPosition. Box widths are written back to the mode's maxWidth and maxDistWidth, so a box
 * only grows as its text width changes.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

class PositionBorderRenderable extends Renderable {
    PositionDisplayMouseMode mouse_mode;

    PositionBorderRenderable(PositionDisplayMouseMode mouse_mode) {
        this.mouse_mode = mouse_mode;
    }

    public void dispose() {
        mouse_mode = null;
    }

    /**
     * Shifts the box left and up so that it ends within the bounds, then clamps it to the left and
     * top edges; when the box is larger than the bounds, the left or top edge wins. For example,
     * bounds x 0, dx 100 with x 90 and width 30 give x 70.
     */
    protected DoublePoint adjustPosition(double x,
                                         double y,
                                         double width,
                                         double height,
                                         BoundingBox bb) {
        if(x + width > bb.x + bb.dx) {
            x = bb.x + bb.dx - width;
        }
        if(y + height > bb.y + bb.dy) {
            y = bb.y + bb.dy - height;
        }

        double new_x = x < bb.x ? bb.x : x;
        double new_y = y < bb.y ? bb.y : y;

        return new DoublePoint(new_x, new_y);
    }

    /**
     * Rounds to seven decimal places and puts a space before non-negative values so they line up
     * with negative ones; for example, 8.5 gives " 8.5" and -12.5 gives "-12.5".
     */
    protected String getCoordString(double value) {
        double rounded = MathUtils.round(value*1E07)/1E07;
        return rounded >= 0 ? " "+rounded : Double.toString(rounded);
    }

    /**
     * mouse_mode.pos holds screen coordinates, so it is inverse-transformed to map coordinates,
     * and nothing is drawn if that fails. Nothing is drawn without a font either.
     */
    protected void renderPos(RenderContext context, RenderEngine engine) {
        DrawPointTransformation transform =
            mouse_mode.getNavigator().getTransformation();

        // geo info
        if(mouse_mode.font != null) {
            DoublePoint p = new DoublePoint(mouse_mode.pos);
            if(!transform.inverseTransform(p)) {
                return;
            }

            String stringX = getCoordString(p.x);
            String stringY = getCoordString(p.y);

            engine.setFont(mouse_mode.font);
            double descent = engine.getFontDescent();
            double ascent  = engine.getFontAscent();

            double width
                = Math.max(engine.getFontWidth(stringX),
                           engine.getFontWidth(stringY))+4;
            width = Math.max(width, mouse_mode.maxWidth);
            mouse_mode.maxWidth = width;

            // Leaves room for two text lines plus padding; the second baseline sits one line
            // height below the first.
            double height = 2*descent + 2*ascent + 6;

            engine.setColor(mouse_mode.rect_color);

            BoundingBox bounds = engine.getRenderBounds();
            DoublePoint pos = adjustPosition(mouse_mode.pos.x,
                                             mouse_mode.pos.y - height,
                                             width,
                                             height,
                                             bounds);

            engine.renderFilledRectangle(pos.x, pos.y, width, height);

            engine.setColor(mouse_mode.text_color);
            engine.renderString(stringX, pos.x+2, pos.y+ascent+2);
            engine.renderString(stringY,
                                pos.x+2,
                                pos.y+2*ascent+descent+4);
        }
    }

    /**
     * Values below 1000 are shown in metres with two decimals, and larger ones in kilometres with
     * two decimals; for example, 2500 gives 2.5km.
     */
    protected String getDistanceString(double value) {
        return value < 1000
            ? Double.toString(MathUtils.round(value*100.0)/100.0)+"m"
            : Double.toString(MathUtils.round(value/10.0)/100.0)+"km";
    }

    /**
     * Requires at least one measured point, which render guarantees, because the last point is
     * read at index size-1. Both early returns come before the pooled geometries are allocated, so
     * neither exit leaves them unrecycled.
     */
    protected void renderDist(RenderContext context, RenderEngine engine) {
        DrawPointTransformation transform =
            mouse_mode.getNavigator().getTransformation();

        if(mouse_mode.font == null) {
            return;
        }

        int last_index = mouse_mode.points.size-1;
        double last_x = mouse_mode.points.x[last_index];
        double last_y = mouse_mode.points.y[last_index];

        DoublePoint cp = new DoublePoint(mouse_mode.pos);
        if(!transform.inverseTransform(cp)) {
            return;
        }

        DoubleGeometry tmp = DoubleGeometry.allocate();
        DoubleGeometry tmp2 = DoubleGeometry.allocate();

        double unit_dist = GeometryUtils.sphereDistanceDeg(last_x, last_y,
                                                           cp.x, cp.y);
        // The label adds this live leg to the legs already summed in points_distance.
        double dist = unit_dist*6371009;

        String dist_str = getDistanceString(dist + mouse_mode.points_distance);


        // measured polyline and distance circle
        engine.setColor(mouse_mode.rect_color);
        engine.setPolylineWidth(1.0);
        // The stored points are copied into tmp so that appending the pointer leaves the measured
        // polyline unchanged.
        tmp.copyFrom(mouse_mode.points);
        tmp.addLinearCurve(cp.x, cp.y);
        transform.transformGeometry(tmp, tmp2);
        engine.renderGeometry(tmp2);

        // Points at bearings 0, 5, ..., 360 around the last point, at the pointer's distance, form
        // a ring of 73 points that closes because bearing 360 repeats bearing 0. cp is reused as
        // the output of each call.
        GeometryUtils.sphereDestinationPointDeg(last_x, last_y, 0,
                                                unit_dist, cp);
        tmp.newLine(cp.x, cp.y);
        for(int i = 5; i <= 360; i += 5) {
            GeometryUtils.sphereDestinationPointDeg(last_x, last_y, i,
                                                    unit_dist, cp);
            tmp.addLinearCurve(cp.x, cp.y);
        }
        transform.transformGeometry(tmp, tmp2);
        engine.renderGeometry(tmp2);

        // distance text box

        engine.setFont(mouse_mode.font);
        double descent = engine.getFontDescent();
        double ascent  = engine.getFontAscent();

        double width
            = engine.getFontWidth(dist_str) + 4;
        width = Math.max(width, mouse_mode.maxDistWidth);
        mouse_mode.maxDistWidth = width;

        double height = descent + ascent + 6;

        engine.setColor(mouse_mode.rect_color);

        BoundingBox bounds = engine.getRenderBounds();
        DoublePoint pos = adjustPosition(mouse_mode.pos.x,
                                         mouse_mode.pos.y - height,
                                         width,
                                         height,
                                         bounds);

        engine.renderFilledRectangle(pos.x, pos.y, width, height);

        engine.setColor(mouse_mode.text_color);
        engine.renderString(dist_str, pos.x+2, pos.y+ascent+2);

        tmp2.recycle();
        tmp.recycle();
    }

    /**
     * Chooses the distance view once a point has been measured, and the coordinate view otherwise.
     */
    public void render(RenderContext context, RenderEngine engine) {
        if(mouse_mode.points.size > 0) {
            renderDist(context, engine);
        }
        else {
            renderPos(context, engine);
        }
    }
}
