/*
 * Maps engine drawing onto an Android Canvas through two save points. The save taken before
 * scaling lets setCanvas hand the canvas back unchanged. The save taken after scaling lets
 * setMatrix drop the previous matrix and apply a new one without redoing the density scale.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * A RenderEngine that draws on an android.graphics.Canvas. The canvas is scaled by the density, so
 * the engine draws in map pixels and its render size is the canvas size divided by the density.
 * The engine's matrix is put on top of that scale. Whatever the engine does to the canvas is undone
 * when the canvas is released.
 */
public abstract class RenderEngineCanvas extends RenderEngine
{
	protected Canvas canvas = null;
	protected double density = 1.0;

	/** Save counts of the canvas as it came and with the density scale. */
	private int canvasSave, scaleSave;
	private Matrix androidMatrix = new Matrix();
	private float[] values = new float[9];

	/**
	 * Draws on canvas from now on, which is width x height pixels; null releases the current canvas.
	 */
	public void setCanvas(Canvas canvas, double width, double height, double density)
	{
		// Restored first, even when the same canvas comes again, so scales and matrices never pile
		// up.
		if (this.canvas != null)
			this.canvas.restoreToCount(canvasSave);
		this.canvas = canvas;
		this.density = density;
		if (canvas != null)
		{
			canvasSave = canvas.save();
			canvas.scale((float)density, (float)density);
			scaleSave = canvas.save();
			// E.g. an 800x480 canvas at density 1.5 gives a render size of about 533x320 map
			// pixels.
			setRenderSize(width / density, height / density);
			setMatrix(matrix);
		}
	}

	public void setMatrix(PerspectiveMatrix matrix)
	{
		super.setMatrix(matrix);
		if (canvas != null)
		{
			// Back to the state just after the scale, then a new save point for the next call.
			canvas.restoreToCount(scaleSave);
			scaleSave = canvas.save();
			if (matrix != null)
			{
				// Row-major 3x3, with the affine rows first and the perspective row last, which is
				// the order Matrix.setValues takes.
				values[0] = (float)matrix.xx; values[1] = (float)matrix.xy; values[2] = (float)matrix.tx;
				values[3] = (float)matrix.yx; values[4] = (float)matrix.yy; values[5] = (float)matrix.ty;
				values[6] = (float)matrix.p0; values[7] = (float)matrix.p1; values[8] = (float)matrix.p2;
				androidMatrix.setValues(values);
				canvas.concat(androidMatrix);
			}
		}
	}
}
