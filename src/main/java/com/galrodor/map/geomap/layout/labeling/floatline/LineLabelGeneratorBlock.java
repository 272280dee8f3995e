/*
 * Places a label as a row of upright characters that follows a polyline, giving each polyline at
 * most one label. startLabeling stores the geometry, label and font metrics and selects the first
 * polyline. Each nextLabel call then tries polylines in order: it centers the middle character at
 * the polyline's half-length point, walks outward in both directions, and returns the first label
 * whose characters all fit. The shared point and the polyline index fields carry state between
 * these steps, so startLabeling must run before nextLabel for each geometry.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineLabelGeneratorBlock extends LabelGenerator {

    RenderContext context;

    RenderEngine engine;

    RenderFont font;

    DoubleGeometry geometry;

    char[] label_chars;

    RenderColor text_color;

    RenderColor text_shadow_color;
    
    RenderColor text_border_color;

    double text_border_width_fac;
    
    int text_shadow_xoff = 1;

    int text_shadow_yoff = 1;

    String label = null;

    int line_start_index = 0;

    int line_end_index = 0;

    DoublePoint point = new DoublePoint();

    double char_ascent = 0;

    double char_descent = 0;

    double char_height = 0;
    
    double text_border_width = 0;

    /**
     * Reads the style. textBorderWidth is a factor of the font ascent, not an absolute width;
     * startLabeling turns it into text_border_width.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);

        text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
        text_border_color = SDFUtil.getColor(props, "textBorderColor", null);
        text_border_width_fac = props.getDouble("textBorderWidth", 0.15);
        text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);

        text_shadow_xoff = props.getInteger("textShadowXOffset", 1);
        text_shadow_yoff = props.getInteger("textShadowYOffset", 1);
    }

    public boolean validLabel(String label) {
        return super.validLabel(label);
    }

    /**
     * Resets line_end_index to 0 so the polyline search starts at the beginning of the new
     * geometry. The font is set on the engine before its metrics are read. The border width is
     * scaled from the ascent, so a factor of 0.15 with ascent 12 gives 1.8.
     */
    public void startLabeling(RenderContext context, RenderEngine argEngine, DoubleGeometry geometry, String argLabel, RenderFont argFont) {
        this.label = argLabel;
        this.label_chars = argLabel.toCharArray();
        this.font = argFont;
        this.engine = argEngine;
        this.context = context;
        this.geometry = geometry;
        line_end_index = 0;
        engine.setFont(argFont);
        char_ascent = engine.getFontAscent();
        char_descent = engine.getFontDescent();
        char_height = char_ascent + char_descent;
        text_border_width = text_border_width_fac * char_ascent;

        initNextPolyline();
    }

    /**
     * Moves to the polyline after the current one; the vertex walks use line_end_index as an
     * exclusive bound. Once line_start_index reaches geometry.size no polylines remain, which ends
     * nextLabel's loop.
     */
    protected void initNextPolyline() {
        line_start_index = geometry.nextIndex(line_end_index, 2);
        if (line_start_index < geometry.size)
            line_end_index = geometry.nextPrimitive(line_start_index + 1);
    }

    /**
     * Walks vertices from start_index toward end_index, stepping up or down depending on which is
     * larger. It finds where the segment from the previous point to the next vertex leaves the box
     * around the current character. The exit point is written into cur_point and the index of the
     * vertex beyond it is returned, so the next search resumes there. A result of -1 means the
     * polyline ends inside the box.
     */
    private int findCharPos(DoublePoint cur_point, int start_index, int end_index, double min_x, double min_y, double max_x, double max_y) {
        int index = start_index;
        double last_x = cur_point.x;
        double last_y = cur_point.y;

        while (index != end_index) {
            double next_x = geometry.x[index];
            double next_y = geometry.y[index];
            // The sides are tested in turn. A crossing on one side's line counts only if it lies
            // within the box's extent on the other axis; otherwise a later side may be the real
            // exit.
            if (next_x < min_x) {
                cur_point.x = min_x;
                cur_point.y = (next_y - last_y) * (min_x - last_x) / (next_x - last_x) + last_y;
                if (cur_point.y >= min_y && cur_point.y <= max_y) return index;
            }
            if (next_x > max_x) {
                cur_point.x = max_x;
                // Linear interpolation along the segment. For example, last (0,0), next (20,10)
                // and max_x 9 give y = 10 · 9 / 20 = 4.5.
                cur_point.y = (next_y - last_y) * (max_x - last_x) / (next_x - last_x) + last_y;
                if (cur_point.y >= min_y && cur_point.y <= max_y) return index;
            }
            if (next_y < min_y) {
                cur_point.x = (min_y - last_y) * (next_x - last_x) / (next_y - last_y) + last_x;
                cur_point.y = min_y;
                if (cur_point.x >= min_x && cur_point.x <= max_x) return index;
            }
            if (next_y > max_y) {
                cur_point.x = (max_y - last_y) * (next_x - last_x) / (next_y - last_y) + last_x;
                cur_point.y = max_y;
                if (cur_point.x >= min_x && cur_point.x <= max_x) return index;
            }

            last_x = next_x;
            last_y = next_y;
            if (index > end_index) index--;
            else index++;
        }
        
        return -1;
    }

    /**
     * Turns a character's center on the line into its drawing position: x moves left by half the
     * glyph width, and y moves to the baseline so the glyph is vertically centered. For example,
     * ascent 12 and descent 4 put the baseline at y + 4. The bounding-box part covers the glyph's
     * full width and height.
     */
    private void setCharPos(BlockLineLabel block_label, int index, double x, double y) {
        double cur_char_width = engine.getFontWidth(label_chars[index]);

        block_label.char_pos_x[index] = x - cur_char_width / 2;
        block_label.char_pos_y[index] = y + char_height / 2 - char_descent;
        
        block_label.addBBPart(x - cur_char_width / 2, y - char_height / 2, cur_char_width, char_height);
    }

    /**
     * Places characters from char_start_index toward char_end_index, which is exclusive, stepping
     * down or up to match. Each next center is where the polyline leaves a box around the current
     * center. The box extends half the two neighbouring glyph widths combined to each side, and
     * one ascent above and below. For example, widths 10 and 8 put centers 9 units apart on a
     * horizontal line. Returns false as soon as the polyline runs out.
     */
    private boolean findCharsPos(BlockLineLabel block_label, DoublePoint cur_point, int point_start_index, int point_end_index, char last_char, int char_start_index, int char_end_index) {
        int char_index = char_start_index;
        double last_char_width = engine.getFontWidth(last_char);
        int point_index = point_start_index;

        while (char_index != char_end_index) {
            double cur_char_width = engine.getFontWidth(label_chars[char_index]);

            double dx = (last_char_width + cur_char_width) / 2;
            double min_x = cur_point.x - dx;
            double min_y = cur_point.y - char_ascent;
            double max_x = cur_point.x + dx;
            double cur_y = cur_point.y;

            point_index = findCharPos(cur_point, point_index, point_end_index, min_x, min_y, max_x, cur_y + char_ascent);
            if (point_index < 0) return false;

            setCharPos(block_label, char_index, cur_point.x, cur_point.y);

            last_char_width = cur_char_width;
            if (char_index > char_end_index) char_index--;
            else char_index++;
        }
                                     
        return true;
    }

    /**
     * Writes the point at half the polyline's length into p. createLabel treats the returned index
     * as the first vertex of the segment that holds that point.
     */
    private int findSeed(DoublePoint p) {
        double length = GeometryUtils.getPolylineLength(geometry, line_start_index, line_end_index);
        return GeometryUtils.getPolylinePosition(geometry, line_start_index, line_end_index, 0.5 * length, p, null);
    }

    /**
     * Only the horizontal component decides. A leftward segment would make the text read
     * backwards, so the walk directions swap; a vertical segment counts as not reverted.
     */
    private boolean isDirectionReverted(double x, double y) {
        return x < 0;
    }

    /**
     * Anchors the middle character at the seed; a 5-character label has pivot index 2. It then
     * places the earlier characters walking toward the reading start and the later ones walking
     * toward the reading end. When reverted, the reading start lies toward the polyline's end, so
     * the vertex ranges of the two walks swap.
     */
    private boolean createLabel(BlockLineLabel block_label) {
        block_label.init(label, label_chars, this, font);

        int pivot_char_index = label_chars.length / 2;
        int start_index = findSeed(point);
        double seed_x = point.x;
        double seed_y = point.y;

        setCharPos(block_label, pivot_char_index, seed_x, seed_y);
        boolean revert = isDirectionReverted(geometry.x[start_index + 1] - geometry.x[start_index], geometry.y[start_index + 1] - geometry.y[start_index]);

        if (pivot_char_index > 0) {
            int start_pos;
            if (revert) {
                start_pos = start_index + 1;
            } else start_pos = start_index;

            int end_pos;
            if (revert) {
                end_pos = line_end_index;
            } else end_pos = line_start_index - 1;

            if (!findCharsPos(block_label, point, start_pos, end_pos, label_chars[pivot_char_index], pivot_char_index - 1, -1)) return false;
        }

        if (pivot_char_index < label_chars.length - 1) {
            // The first walk moved point, so the second half starts again from the seed.
            point.x = seed_x;
            point.y = seed_y;

            int start_pos;
            if (revert) {
                start_pos = start_index;
            } else start_pos = start_index + 1;
            int end_index = revert ? line_start_index - 1 : line_end_index;
            if (!findCharsPos(block_label, point, start_pos, end_index, label_chars[pivot_char_index], pivot_char_index + 1, label_chars.length))
                return false;
        }

        return true;
    }

    /**
     * Reuses the passed label when it has the right type, so its arrays can be reused; otherwise
     * it creates a new one. The polyline index advances whether or not a label fit, so each
     * polyline is tried once, and null is returned when none remain.
     */
    public Label nextLabel(Label last_instance) {
        BlockLineLabel last;
        if (last_instance instanceof BlockLineLabel) last = (BlockLineLabel) last_instance;
        else last = new BlockLineLabel();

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
