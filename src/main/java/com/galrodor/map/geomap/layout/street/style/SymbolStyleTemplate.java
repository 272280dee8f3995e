/*
 * Holds a symbol painter and an optional width function read from SDF properties, and turns them
 * into a symbol scale for a given transformation; the same value serves as the clip extension.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionConstant;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class SymbolStyleTemplate
    extends StyleTemplate
{
    public WidthFunction width = null;

    public SymbolPainter painter = null;

    public SymbolStyleTemplate()
    { }

    public SymbolStyleTemplate(SDFNode props, StreamLocator locator)
        throws Exception
    {
        init(props, locator);
    }

    public void getSymbolStyle(DrawPointTransformation transform, SymbolStyle style)
    {
        double gm = transform.generalMagnification;
        // The width function is evaluated at the ppu divided by the general magnification, and the
        // result is multiplied back. With gm 2 and readonly_ppu 10, it is evaluated at 5 and
        // doubled. Without a width function the scale is gm itself.
        style.symbol_scale = width!=null?
                             width.getWidth(transform.readonly_ppu/gm)*gm:
                             gm;
        style.symbol_painter = painter;
    }

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        // A painter is created only when a "type" entry is present, resolved through the symbol
        // painter type mappings.
        if ( props.get("type") != null )
            painter = (SymbolPainter)SDFUtil.getInstance(props, locator,
                                                         SymbolPainter.class,
                                                         TypeMappings.symbolPainterTypes);
        else
            painter = null;
        
        // A non-negative size gives a constant width and takes precedence over "width"; when
        // neither is given, width keeps its current value.
        double size = props.getDouble("size", -1);
        if ( size < 0 )
        {
            String width_str = props.getString("width", null);
            if ( width_str != null )
                width = WidthFunctionFactory.getWidthFunction(width_str);
        }
        else
            width = new WidthFunctionConstant(size);
    }

    public void setResourcesLoadedListener(ResourcesLoadedListener listener)
    {
        if ( painter != null )
            painter.setResourcesLoadedListener(listener);
    }

    public void loadResources()
    {
        if ( painter != null )
            painter.loadResources();
    }

    public double getClipExtension(DrawPointTransformation transform)
    {
        double gm = transform.generalMagnification;
        // Same formula as the symbol scale in getSymbolStyle.
        return width!=null?
               width.getWidth(transform.readonly_ppu/gm)*gm:
               gm;
    }
}
