/*
 * Carries the painter, its screen point and its scale. paint always draws with rotation 0, and
 * painter must be set first because it starts null.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * A symbol placed like a label: its box takes part in label matching and it is painted with the
 * labels.
 */
public class SymbolLabel extends Label
{
	public SymbolPainter painter = null;
	public double x = 0;
	public double y = 0;
	public double scale = 1;

	public void paint(RenderEngine engine)
	{
		painter.paint(engine, x, y, scale, 0);
	}
}
