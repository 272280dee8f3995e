/*
 * Holds one label whose characters stay upright and are each placed at their own spot along a
 * line, and paints it. A generator calls init with the characters and itself, then fills
 * char_pos_x and char_pos_y with each glyph's left edge and baseline. paint draws the border pass,
 * then the shadow, then the text, rendering each character as its own string while the engine's
 * matrix is set to null.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.StringUtil;

class BlockLineLabel extends Label {

    RenderFont font;

    RenderColor text_color;

    RenderColor text_shadow_color;
    
    RenderColor text_border_color;
    
    double text_border_width;

    char[] label_chars = null;

    double[] char_pos_x = null;

    double[] char_pos_y = null;

    int text_shadow_xoff = 1;

    int text_shadow_yoff = 1;

    /**
     * Copies the generator's colors, shadow offsets and border width into the label, so later
     * changes to the generator leave an initialized label unchanged. The position arrays are
     * reallocated only when they are too short, so a reused instance may keep longer arrays. Every
     * loop is therefore bounded by label_chars.length, not by the array length.
     */
    public void init(String argLabel, char[] label_chars, LineLabelGeneratorBlock generator, RenderFont argFont) {
        super.init(argLabel, generator);

        this.label_chars = label_chars;
        this.font = argFont;

        text_color = generator.text_color;
        text_border_color = generator.text_border_color;
        text_shadow_color = generator.text_shadow_color;

        text_shadow_xoff = generator.text_shadow_xoff;
        text_shadow_yoff = generator.text_shadow_yoff;

        text_border_width = generator.text_border_width;

        if (char_pos_x == null || char_pos_x.length < label_chars.length) {
            char_pos_x = new double[label_chars.length];
            char_pos_y = new double[label_chars.length];
        }
    }

    public void paint(RenderEngine engine) {
        engine.setFont(font);
        // The stored positions are drawn as given, with the matrix set to null; the previous
        // matrix is put back at the end of paint.
        PerspectiveMatrix old_matrix = engine.getMatrix();
        engine.setMatrix(null);

        int j;
        if (text_border_color != null) { // render border around the text
            engine.setColor(text_border_color);
            engine.setBorderWidth(text_border_width);
            for (j = 0; j < label_chars.length; j++)
                engine.renderStringBorder(StringUtil.getString(label_chars[j]), char_pos_x[j], char_pos_y[j]);
            // Resetting the border width to 0 keeps the shadow and text passes from inheriting the
            // border setting.
            engine.setBorderWidth(0);
        }

        if (text_shadow_color != null) { // render text shadow
            engine.setColor(text_shadow_color);

            for (j = 0; j < label_chars.length; j++)
                engine.renderString(StringUtil.getString(label_chars[j]), char_pos_x[j] + text_shadow_xoff, char_pos_y[j]
                        + text_shadow_yoff);
        }

        engine.setColor(text_color);
        for (j = 0; j < label_chars.length; j++)
            engine.renderString(StringUtil.getString(label_chars[j]), char_pos_x[j], char_pos_y[j]);

        engine.setMatrix(old_matrix);
    }

}
