package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Vector;

/**
 * Label generator allows to generate Labels. The user iterates over all labels for a given geometry.
 */
public abstract class LabelGenerator
    extends LabelTag
    implements Initializable {
    public final static byte TYPE_RECT_COORD = 0x0A;
    
    protected FontList label_font_list;
    protected Vector exclude_labels_matcher = new Vector();
    protected boolean noDuplicateLabel = false;
    
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        
        // Comma-separated wildcard patterns. A label that matches any of them is rejected by
        // validLabel.
        String exclude_str = props.getString("excludeLabel", null);
        if (exclude_str != null) {
            SDFStringTokenizer tok = SDFStringTokenizer.allocate();
            tok.reset(exclude_str, ",");
            while (tok.hasMoreTokens()) {
                WildcardMatcher matcher = new WildcardMatcher(tok.nextToken());
                exclude_labels_matcher.addElement(matcher);
            }
            tok.recycle();
        }
        
        // read tags
        this.same_tag_same_label_distance = props.getDouble("sameGeneratorSameLabelDistance", 0.0);
        // LabelMatcher.matchLabel widens existing labels by these distances when the new label
        // carries this tag. The three cases are same tag with same text, same tag, and other tag.
        this.same_tag_distance = props.getDouble("sameGeneratorDistance", 0.0);
        this.other_distance = props.getDouble("otherDistance", 0.0);
        
        // MAX_VALUE makes any second label with the same text and tag collide wherever it lies.
        // This overrides sameGeneratorSameLabelDistance.
        if (!props.getBoolean("duplicateLabel", true)) {
            this.same_tag_same_label_distance = Double.MAX_VALUE;
        }
        
        // The same props must define fontList, fontAuto or font.
        label_font_list = new FontList(props);
    }
    
    /**
     * The single font has no intervals, so it is chosen for every size and PPU.
     */
    public void setFont(RenderFont font) {
        label_font_list = new FontList();
        label_font_list.setSingleFont(font);
    }
    
    /**
     * With no patterns, every label is valid.
     */
    public boolean validLabel(String label) {
        for (int co = 0; co < exclude_labels_matcher.size(); co++) {
            WildcardMatcher matcher = (WildcardMatcher) exclude_labels_matcher.elementAt(co);
            if (matcher.matches(label)) return false;
        }
        return true;
    }
    
    /**
     * Selects the font for the given size and starts labeling; does nothing if no font fits.
     */
    public void startLabeling(RenderContext context,RenderEngine engine, DrawPointTransformation transform, DoubleGeometry geometry, String label, double size) {
        RenderFont font = label_font_list.getFont(size, transform);
        if ( font==null ) return;
        startLabeling(context, engine,geometry, label,font);
    }
    
    protected abstract void startLabeling(RenderContext context, RenderEngine engine, DoubleGeometry geometry, String label, RenderFont font);

    /**
     * return the next label. The method may return NULL in case no further labels can be generated. The argument Label holder may be
     * used as return value.
     */
    public abstract Label nextLabel(Label holder);
    
    /**
     * Finish labeling, clean up any unused resources.
     */
    public abstract void finishLabeling();

    /**
     * Release resources
     */
    public void dispose() {
    }
}
