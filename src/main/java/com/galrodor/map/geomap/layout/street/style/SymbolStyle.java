/*
 * Plain holder whose defaults mean no symbol, scale 1 and no rotation.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;

/**
 * Style of a symbol as written by SymbolStyleTemplate.getSymbolStyle: a null painter means no
 * symbol; scale is the symbol size in pixels, rotation in radians.
 */
public class SymbolStyle
{
	public SymbolPainter symbol_painter = null;
	public double symbol_scale = 1.0;
	public double symbol_rotation = 0.0;
}
