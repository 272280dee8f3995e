/*
 * Draws a symbol from an SVG image loaded by init, optionally placed by an explicit "anchor"
 * property.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

public class SymbolPainterSVG
       extends SymbolPainterVector
{
    boolean valid_anchor = false;
    
    public void init (SDFNode props, StreamLocator locator)
        throws Exception
    {
        super.init(props, locator);
        
        SVGImage  svg_image = new SVGImage();
        svg_image.init(props, locator);
        setVectorImage(svg_image);

        // The anchor is two numbers separated by spaces or commas, such as "0.5,1"; a value that
        // does not parse as a double makes init throw.
        String anchor_str = props.getString("anchor", null);
        if ( anchor_str != null )
        {
            SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
            tokenizer.reset(anchor_str, " ,");
            double x = Double.parseDouble(tokenizer.nextToken());
            double y = Double.parseDouble(tokenizer.nextToken());
            setAnchor(x, y);
            valid_anchor = true;
            tokenizer.recycle();
        }
    }

    protected void initTransformMatrix(double x, double y, double scale, double rotation)
    {
        // Without an explicit anchor, the image's own anchor is normalized by its bounding box on
        // first use and reused afterwards. For example, a box at (10,20) with maximum extension
        // 100 and anchor (60,70) gives (0.5,0.5).
        if ( !valid_anchor )
        {
            BoundingBox bb = image.getBoundingBox();
            DoublePoint anchor = image.getAnchor();
            double maxd = bb.getMaxExtension();
            setAnchor((anchor.x-bb.x)/maxd, (anchor.y-bb.y)/maxd);
            valid_anchor = true;
        }
        
        super.initTransformMatrix(x, y, scale, rotation);
    }
}
