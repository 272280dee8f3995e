/*
 * Chooses an area style template for each feature and has it fill an AreaStyle, while recording
 * whether any template it has seen uses a fill, border or shadow color. Templates from
 * createStyleTemplate and from setDefaultTemplate both pass through updateGlobalStyleInfos, so the
 * has* queries count the default template as well as the matched ones.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class AreaStyleMatcher extends StyleMatcher {
protected AreaStyleTemplate	default_template = null;
protected VariationList		template_matcher = null;

/**
 * These flags are only ever set to true, so each one reports whether at least one template seen so
 * far draws that part.
 */
boolean has_fill = false;
boolean has_border = false;
boolean has_shadow = false;


protected StyleTemplate allocStyleTemplate() {
	return(new AreaStyleTemplate());
}

protected StyleTemplate createStyleTemplate(SDFNode props, StreamLocator locator) throws Exception {
	AreaStyleTemplate tmpl = (AreaStyleTemplate)super.createStyleTemplate(props, locator);
	updateGlobalStyleInfos(tmpl);
	return(tmpl);
}

protected void updateGlobalStyleInfos(AreaStyleTemplate tmpl) {
	if(tmpl.fill_color != null) has_fill = true;
	if(tmpl.border_color != null) has_border = true;
	if(tmpl.shadow_color != null) has_shadow = true;
}

/**
 * Define the default template to use, if no match.
 */
public void setDefaultTemplate(StyleTemplate default_template) {
	super.setDefaultTemplate(default_template);
	// The cast requires an AreaStyleTemplate, and a null default fails here when its colors are
	// read.
	updateGlobalStyleInfos((AreaStyleTemplate)default_template);
}


public boolean hasFill() { return(has_fill); }
public boolean hasBorder() { return(has_border); }
public boolean hasShadow() { return(has_shadow); }

public void getAreaStyle(Feature feature, DrawPointTransformation transform, AreaStyle style) {
	AreaStyleTemplate tmpl = (AreaStyleTemplate)getStyleTemplate(feature, transform);
	// When no template matches, the style object keeps the values from its previous use.
	if(tmpl != null) tmpl.getAreaStyle(transform, style);
}

}
