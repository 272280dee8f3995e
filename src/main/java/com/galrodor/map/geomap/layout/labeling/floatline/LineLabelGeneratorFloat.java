/*
 * Places a label along a polyline, rotating each character to follow the line's direction.
 * startLabeling stores the geometry, label and font metrics, passes the geometry to a
 * PolylineShifter when a label shift is configured, and selects the first polyline. nextLabel then
 * tries polylines in order: it centers the middle character at the half-length point and steps
 * outward in both directions through circle intersections. A polyline is skipped when it runs out
 * before every character is placed or turns too sharply between characters. FloatLineLabel reads
 * this generator's colors and offsets when it paints.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.alg.PolylineShifter;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineLabelGeneratorFloat extends LabelGenerator {

    /**
     * Lower bound for the dot product of the unit directions of consecutive characters. At 0,
     * turns of up to 90 degrees between neighbours pass and sharper turns are rejected.
     */
    static final double MIN_GRAD_STEP = 0.0;

    RenderContext context;

    RenderEngine engine;

    RenderFont font;

    DoubleGeometry geometry;

    char[] label_chars;

    RenderColor textColor;

    RenderColor textShadowColor;
    
    RenderColor textBorderColor;

    RenderColor backgroundColor;
    
    RenderColor borderColor;

    double textBorderWidthFac;
    
    int textShadowXOffset = 1;

    int textShadowYOffset = 1;

    double labelShift = 0;
    
    PolylineShifter shifter = null;
    
    String label = null;

    int line_start_index = 0;

    int line_end_index = 0;

    DoublePoint point = new DoublePoint();

    DoublePoint grad = new DoublePoint();

    DoublePoint p1 = new DoublePoint();

    DoublePoint p2 = new DoublePoint();

    double char_ascent = 0;

    double char_descent = 0;

    double textBorderWidth = 0;

    /**
     * Besides the text styling, reads an optional background band color and its border color. A
     * nonzero labelShift creates a shifter; zero leaves it null, so no shift is applied.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);

        textColor = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
        textBorderColor = SDFUtil.getColor(props, "textBorderColor", null);
        textBorderWidthFac = props.getDouble("textBorderWidth", 0.15);
        textShadowColor = SDFUtil.getColor(props, "textShadowColor", null);
        textShadowXOffset = props.getInteger("textShadowXOffset", 1);
        textShadowYOffset = props.getInteger("textShadowYOffset", 1);
        backgroundColor = SDFUtil.getColor(props, "backgroundColor", null);
        borderColor = SDFUtil.getColor(props, "borderColor", null);
        
        labelShift = props.getDouble("labelShift", 0.0);        
        if (labelShift != 0.0)
            shifter = new PolylineShifter(labelShift);
        else
            shifter = null;
    }

    /**
     * A null color falls back to black, so paint always has a text color.
     */
    public void setTextColor(RenderColor color) {
        textColor = color != null ? color : RenderColor.BLACK;
    }

    public void setTextBorderColor(RenderColor color) {
        textBorderColor = color;
    }
    
    public boolean validLabel(String label) {
        return super.validLabel(label);
    }

    /**
     * Resets line_end_index to 0 so the search begins at the first polyline. The font is set
     * before its metrics are read, and the text border width is the configured factor times the
     * ascent.
     */
    public void startLabeling(RenderContext context, RenderEngine argEngine, DoubleGeometry geometry, String argLabel, RenderFont argFont) {
        this.label = argLabel;
        this.label_chars = argLabel.toCharArray();
        this.font = argFont;
        this.engine = argEngine;
        this.context = context;
        this.geometry = geometry;
        engine.setFont(argFont);
        char_ascent = engine.getFontAscent();
        char_descent = engine.getFontDescent();
        textBorderWidth = char_ascent * textBorderWidthFac;

        line_end_index = 0;        
        if (shifter != null) {            
            // The shift is labelShift times half the font height. For example, labelShift 1 with
            // ascent 12 and descent 4 gives 8.
            double shift = (labelShift * (engine.getFontAscent() + engine.getFontDescent())) / 2.0;            
            shifter.setShift(shift);
            shifter.shiftGeometry(geometry);
        }
        
        initNextPolyline();
    }

    protected void initNextPolyline() {
        line_start_index = geometry.nextIndex(line_end_index, 2);
        if (line_start_index < geometry.size)
            line_end_index = geometry.nextPrimitive(line_start_index + 1);
    }

    /**
     * Walks vertices from start_index toward end_index until one lies farther than rad from the
     * center (c_x, c_y), which is where the polyline leaves the circle. The segment from the
     * previous point to that vertex is intersected with the circle, and the result is read back
     * from p1 into cur_point. cur_grad is set to the unit vector from the center toward that
     * vertex, not toward the intersection. Returns the vertex index so the next search resumes
     * there, or -1 if the polyline ends inside the circle.
     */
    private int findCharPos(DoublePoint cur_point, DoublePoint cur_grad, int start_index, int end_index, double c_x, double c_y, double rad) {
        int index = start_index;
        double last_x = cur_point.x;
        double last_y = cur_point.y;

        while (index != end_index) {
            double next_x = geometry.x[index];
            double next_y = geometry.y[index];

            double dx = next_x - c_x;
            double dy = next_y - c_y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist > rad) {
                p1.x = last_x;
                p1.y = last_y;
                p2.x = next_x;
                p2.y = next_y;
                GeometryUtils.intersectSphereLineSegment(cur_point, rad, p1, p2);

                cur_point.x = p1.x;
                cur_point.y = p1.y;

                cur_grad.x = dx / dist;
                cur_grad.y = dy / dist;
                return index;
            }

            last_x = next_x;
            last_y = next_y;

            if (index > end_index) index--;
            else index++;
        }

        return -1;
    }

    /**
     * p is the character's center on the line and n is its unit reading direction. The offset
     * (-width/2, (ascent-descent)/2) in the character's own frame is rotated by n to give the
     * glyph's drawing origin. For example, n = (1,0), width 8, ascent 12 and descent 4 give
     * (p.x-4, p.y+4).
     */
    private void setCharPos(FloatLineLabel float_label, int index, DoublePoint p, DoublePoint n, double char_width) {
        double pos_x = -char_width / 2;
        double pos_y = (char_ascent - char_descent) / 2;

        double nx = n.x;
        double ny = n.y;

        if (backgroundColor != null) {
            float_label.center_pos_x[index] = p.x;
            float_label.center_pos_y[index] = p.y;
        }

        float_label.char_pos_x[index] = p.x + pos_x * nx - pos_y * ny;
        float_label.char_pos_y[index] = p.y + pos_x * ny + pos_y * nx;

        // Maps nx from [-1, 1] to table indices 0 through 512 in steps of 1/256, so nx = 0 reads
        // index 256 and nx = 1 reads index 512. The sign of ny then picks between the value and
        // its complement to 2π, which covers the full circle.
        double acos = GeometryUtils.ACOS_TABLE[(int) (256 * nx) + 256];
        float_label.char_rotation[index] = ny >= 0 ? acos : (2 * Math.PI - acos);

        double char_ascent_half = char_ascent / 2;
        
        // The bounding-box part is a square with side equal to the ascent, centered on p, and does
        // not depend on the rotation.
        float_label.addBBPart(p.x - char_ascent_half, p.y - char_ascent_half, char_ascent, char_ascent);
    }

    /**
     * Places characters from char_start_index toward char_end_index, which is exclusive. Each next
     * center is where the polyline leaves a circle around the current center whose radius is half
     * the two glyph widths combined; widths 10 and 8 give radius 9. Returns false when the line
     * runs out or turns too sharply.
     */
    private boolean findCharsPos(FloatLineLabel float_label, DoublePoint cur_point, DoublePoint cur_grad, int point_start_index, int point_end_index, char last_char,
            int char_start_index, int char_end_index) {
        int char_index = char_start_index;
        double last_char_width = engine.getFontWidth(last_char);
        int point_index = point_start_index;

        while (char_index != char_end_index) {
            double cur_char_width = engine.getFontWidth(label_chars[char_index]);

            double last_grad_x = cur_grad.x;
            double last_grad_y = cur_grad.y;

            point_index = findCharPos(cur_point, cur_grad, point_index, point_end_index, cur_point.x, cur_point.y, (cur_char_width + last_char_width) / 2);

            if (point_index < 0)
                return false;

            // When walking toward lower character indices, the direction found points against the
            // reading order. It is flipped so cur_grad points the way the text reads before the
            // turn check and the rotation use it.
            if (char_index > char_end_index) {
                cur_grad.x = -cur_grad.x;
                cur_grad.y = -cur_grad.y;
            }

            if (cur_grad.x * last_grad_x + cur_grad.y * last_grad_y < MIN_GRAD_STEP) // too large change of gradient direction
                return false;

            setCharPos(float_label, char_index, cur_point, cur_grad, cur_char_width);

            last_char_width = cur_char_width;
            if (char_index > char_end_index) char_index--;
            else char_index++;
        }

        return true;
    }

    /**
     * Writes the half-length point into p and the line direction there into n. createLabel treats
     * the returned index as the first vertex of the segment that holds that point.
     */
    private int findSeed(DoublePoint p, DoublePoint n) {
        double length = GeometryUtils.getPolylineLength(geometry, line_start_index, line_end_index);
        return GeometryUtils.getPolylinePosition(geometry, line_start_index, line_end_index, 0.5 * length, p, n);
    }

    /**
     * Only the horizontal component decides. A leftward direction would make the text read
     * backwards; a vertical direction counts as not reverted.
     */
    private boolean isDirectionReverted(double x, double y) {
        return x < 0;
    }

    private boolean createLabel(FloatLineLabel float_label) {
        float_label.init(label, label_chars, this, font);

        int pivot_char_index = label_chars.length / 2;
        int start_index = findSeed(point, grad);

        double seed_x = point.x;
        double seed_y = point.y;

        boolean revert = isDirectionReverted(grad.x, grad.y);

        // Flipping the seed direction makes it point left to right, and the later directions in
        // both walks follow it.
        if (revert) {
            grad.x = -grad.x;
            grad.y = -grad.y;
        }

        double seed_grad_x = grad.x;
        double seed_grad_y = grad.y;

        double pivot_char_width = engine.getFontWidth(label_chars[pivot_char_index]);
        setCharPos(float_label, pivot_char_index, point, grad, pivot_char_width);

        // Earlier characters are placed walking toward the reading start. When reverted, that
        // start lies toward the polyline's end, so the range runs from the segment's end vertex up
        // to line_end_index. Otherwise it runs from the segment's start vertex down to
        // line_start_index.
        if (pivot_char_index > 0) {
            int start_pos;
            if (revert) {
                start_pos = start_index + 1;
            } else start_pos = start_index;

            int end_pos;
            if (revert) {
                end_pos = line_end_index;
            } else end_pos = line_start_index - 1;

            if (!findCharsPos(float_label, point, grad, start_pos, end_pos, label_chars[pivot_char_index], pivot_char_index - 1, -1)) return false;
        }

        if (pivot_char_index < label_chars.length - 1) {
            // The first pass moved point and grad, so the second half starts from the seed again.
            point.x = seed_x;
            point.y = seed_y;
            grad.x = seed_grad_x;
            grad.y = seed_grad_y;

            int start_pos;
            if (revert) {
                start_pos = start_index;
            } else start_pos = start_index + 1;
            int end_index = revert ? line_start_index - 1 : line_end_index;
            if (!findCharsPos(float_label, point, grad, start_pos, end_index, label_chars[pivot_char_index], pivot_char_index + 1, label_chars.length))
                return false;
        }

        return true;
    }

    /**
     * Reuses the passed label when it has the right type; otherwise it creates a new one. The
     * polyline index advances whether or not the label fit, so each polyline gets one attempt, and
     * null is returned once all are used.
     */
    public Label nextLabel(Label last_instance) {
        FloatLineLabel last;
        if (last_instance instanceof FloatLineLabel) last = (FloatLineLabel) last_instance;
        else last = new FloatLineLabel();

        while (line_start_index < geometry.size) {
            boolean sucessful = createLabel(last);
            initNextPolyline();

            if (sucessful) return last;
        }

        last = null;
        return null;
    }

    public void finishLabeling() {
    }

}
