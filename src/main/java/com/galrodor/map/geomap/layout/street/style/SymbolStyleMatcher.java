/*
 * Selects symbol styles: the default style is the "symbol" child of the properties, templates are
 * SymbolStyleTemplate instances, and getSymbolStyle copies the chosen template's scale and painter
 * into the caller's SymbolStyle.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.sdf.SDFNode;

public class SymbolStyleMatcher
    extends StyleMatcher
{
    protected SymbolStyleTemplate default_template = null;

    protected VariationList template_matcher = null;

    protected StyleTemplate allocStyleTemplate()
    {
        return new SymbolStyleTemplate();
    }

    protected SDFNode getDefaultNode(SDFNode props)
    {
        SDFNode node = null;
        try
        { node = props.getSDFNode("symbol", null); }
        catch ( Exception e )
        { }
        return node;
    }

    public void getSymbolStyle(Feature feature, DrawPointTransformation transform, SymbolStyle style)
    {
        SymbolStyleTemplate tmpl = (SymbolStyleTemplate)getStyleTemplate(feature, transform);

        if ( tmpl != null )
            tmpl.getSymbolStyle(transform, style);
    }
}
