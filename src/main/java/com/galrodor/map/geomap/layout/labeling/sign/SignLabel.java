/*
 * Holds one placed sign label, whose geometry LabelGeneratorSign.nextLabel precomputes, and paints
 * it with the generator's style fields, which are read at paint time. paint takes the 3D path when
 * the generator enables it and the engine is a RenderEngineExt3D, and the 2D path otherwise. Both
 * paths draw the box first, then the text outline, the shadow and finally the text, so each later
 * layer covers the earlier ones.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExt3D;
import com.galrodor.map.geomap.render.RenderFont;

public class SignLabel extends Label {

	/**
	 * label_pos is the box center and border_pos its top-left corner, both set by the generator.
	 */
	double
	label_pos_x,
	label_pos_y,

	text_pos_x,
	text_pos_y, 
	text_border_width,

	border_pos_x, border_pos_y,
	border_width,

	border_rect_width,
	border_rect_height;
	
	RenderFont font;

	LabelGeneratorSign generator;

	public SignLabel () {
	}

	/**
	 * Must run before paint, since paint reads every style value through generator.
	 */
	public void init(String argLabel, LabelGeneratorSign argGenerator) {
		super.init(argLabel, argGenerator);

		generator = argGenerator;
	}

	/**
	 * Draws with no engine matrix and restores the previous one at the end, so later rendering
	 * keeps its transform. With rounding, the border is a stroked round rect of width border_width
	 * * 2 on the box edge. Without rounding it is a filled rectangle grown by border_width on each
	 * side, whose inner part the background then covers.
	 */
	void paint2D (RenderEngine engine) {
		engine.setFont (font);

		PerspectiveMatrix old_matrix = engine.getMatrix ();
		engine.setMatrix (null);
		if (generator.border_color != null) {
			engine.setPolylineWidth (border_width * 2);
			engine.setColor (generator.border_color);
			if (generator.rounding != null) {
				engine.renderRoundRect (border_pos_x, border_pos_y, border_rect_width, border_rect_height, generator.rounding.dx, generator.rounding.dy);
			} else {
				engine.renderFilledRectangle (border_pos_x - border_width, border_pos_y - border_width, border_rect_width + border_width * 2, border_rect_height + border_width * 2);
			}
		}
		if (generator.background_color != null) {
			engine.setColor (generator.background_color);
			if (generator.rounding != null) {
				engine.renderFilledRoundRect (border_pos_x, border_pos_y, border_rect_width, border_rect_height, generator.rounding.dx, generator.rounding.dy);
			} else {
				engine.renderFilledRectangle (border_pos_x, border_pos_y, border_rect_width, border_rect_height);
			}
		}
		engine.setFont (font);

		if (generator.text_border_color != null) {
			engine.setColor (generator.text_border_color);
			engine.setBorderWidth (text_border_width);
			engine.renderStringBorder (text, text_pos_x, text_pos_y);
			engine.setBorderWidth (0);
		}

		if (generator.text_shadow_color != null) {
			engine.setColor (generator.text_shadow_color);
			engine.renderString (text, text_pos_x + generator.text_shadow_xoff, text_pos_y + generator.text_shadow_yoff);
		}

		engine.setColor (generator.text_color);
		engine.renderString (text, text_pos_x, text_pos_y);
		engine.setMatrix (old_matrix);
	}
	/**
	 * Redirects drawing to a front target the size of the box at label_pos, so coordinates here
	 * are relative to the box corner; text positions subtract border_pos, e.g. text at 105 with
	 * the box at 103 is drawn at 2. The border is a 1-wide outline inset by 1 unit and drawn after
	 * the background so it stays visible. setRenderTargetMap switches back at the end.
	 */
	void paint3D (RenderEngine engine) {
		RenderEngineExt3D engine_3d = (RenderEngineExt3D) engine;
		engine_3d.setRenderTargetFront (label_pos_x, label_pos_y, border_rect_width, border_rect_height);

		if (generator.background_color != null) {
			engine.setColor (generator.background_color);

			if (generator.rounding != null) {
				engine.renderFilledRoundRect (0, 0, border_rect_width, border_rect_height, generator.rounding.dx, generator.rounding.dy);
			} else {
				engine.renderFilledRectangle (0, 0, border_rect_width, border_rect_height);
			}
		}
		if (generator.border_color != null) {
			engine.setPolylineWidth (1);
			engine.setColor (generator.border_color);
			if (generator.rounding != null) {
				engine.renderRoundRect (1, 1, border_rect_width-2, border_rect_height-2, generator.rounding.dx, generator.rounding.dy);
			} else {
				engine.renderRoundRect (1, 1, border_rect_width-2, border_rect_height-2, 0, 0);
			}
		}

		engine.setFont (font);

		if (generator.text_border_color != null) {
			engine.setColor (generator.text_border_color);
			engine.setBorderWidth(text_border_width);
			engine.renderStringBorder(text, text_pos_x-border_pos_x, text_pos_y-border_pos_y);
			engine.setBorderWidth (0);
		}

		if (generator.text_shadow_color != null) {
			engine.setColor (generator.text_shadow_color);
			engine.renderString(text, text_pos_x-border_pos_x+generator.text_shadow_xoff, text_pos_y-border_pos_y+generator.text_shadow_yoff);
		}

		engine.setColor (generator.text_color);
		engine.renderString(text, text_pos_x-border_pos_x, text_pos_y-border_pos_y);

		engine_3d.setRenderTargetMap ();
	}
	
	public void paint (RenderEngine engine) {
		if (generator.enable_3d && engine instanceof RenderEngineExt3D) {
			paint3D (engine);
		}
		else {
			paint2D (engine);
		}
	}
}
