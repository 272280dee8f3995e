/*
 * Holds one label whose characters each have their own position and rotation along a curved line,
 * and paints it. The generator calls init and then fills the position and rotation arrays, plus
 * the center arrays when it has a background color. paint reads colors, offsets and border width
 * from the generator when it draws, so style changes made on the generator after init still affect
 * this label. Drawing runs background band, text border, shadow and text, with the engine matrix
 * set to null and restored afterwards.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.StringUtil;

class FloatLineLabel extends Label {

    RenderFont font;

    LineLabelGeneratorFloat generator;

    char[] label_chars = null;

    double[] char_pos_x = null;

    double[] char_pos_y = null;

    double[] center_pos_x = null;

    double[] center_pos_y = null;

    double[] char_rotation = null;

    /**
     * The arrays only grow: existing arrays that are long enough are reused, and the loops rely on
     * label_chars.length. The center arrays are created only when the generator has a background
     * color, because only the background band reads them.
     */
    public void init(String argLabel, char[] label_chars, LineLabelGeneratorFloat generator, RenderFont argFont) {
        super.init(argLabel, generator);

        this.label_chars = label_chars;
        this.font = argFont;
        this.generator = generator;

        if (char_pos_x == null || char_pos_x.length < label_chars.length) {
            char_pos_x = new double[label_chars.length];
            char_pos_y = new double[label_chars.length];
            char_rotation = new double[label_chars.length];
            
            if (generator.backgroundColor != null) {
                center_pos_x = new double[label_chars.length];
                center_pos_y = new double[label_chars.length];
            }
        }
    }

    public void paint(RenderEngine engine) {
        engine.setFont(font);
        PerspectiveMatrix old_matrix = engine.getMatrix();
        engine.setMatrix(null);

        int j;
        // The band is drawn first, so the text border, the shadow and the text sit on top of it.
        if (generator.backgroundColor != null) { // render background as a thick polyline through the character centers
            // Builds one polyline from the character centers: the first center starts the line and
            // each later center extends it.
            DoubleGeometry geo = DoubleGeometry.allocate();
            for (j = 0; j < label_chars.length; j++) {
                if (j == 0)
                    geo.newLine(center_pos_x[j], center_pos_y[j]);
                else
                    geo.addLinearCurve(center_pos_x[j], center_pos_y[j]);
            }            
            // The band's width equals the full font height, so it covers the glyphs. For example,
            // ascent 12 and descent 4 give a 16-unit band.
            double fontSize = engine.getFontAscent() + engine.getFontDescent();
            engine.setPolylineWidth(fontSize);
            // The border pass draws the same thick line with a 1-unit border before the fill. The
            // fill drawn next covers the inside, which leaves an outline.
            if (generator.borderColor != null) {
                engine.setBorderWidth(1.0);
                engine.setColor(generator.borderColor);
                engine.renderGeometry(geo);
                engine.setBorderWidth(0.0);
            }            
            engine.setColor(generator.backgroundColor);
            engine.renderGeometry(geo);
            geo.recycle();
        }

        if (generator.textBorderColor != null) { // render border around the text
            engine.setColor(generator.textBorderColor);
            engine.setBorderWidth(generator.textBorderWidth);
            for (j = 0; j < label_chars.length; j++)
                engine.renderRotatedStringBorder(StringUtil.getString(label_chars[j]), char_pos_x[j], char_pos_y[j], char_rotation[j]);
            engine.setBorderWidth(0);
        }

        if (generator.textShadowColor != null) { // render text shadow
            engine.setColor(generator.textShadowColor);

            for (j = 0; j < label_chars.length; j++)
                engine.renderRotatedString(StringUtil.getString(label_chars[j]), char_pos_x[j] + generator.textShadowXOffset,
                        char_pos_y[j] + generator.textShadowYOffset, char_rotation[j]);
        }

        engine.setColor(generator.textColor);
        
        for (j = 0; j < label_chars.length; j++) {
            engine.renderRotatedString(StringUtil.getString(label_chars[j]), char_pos_x[j], char_pos_y[j], char_rotation[j]);
        }

        engine.setMatrix(old_matrix);
    }

}
