/*
 * Picks a line style template for each feature and has it fill a LineStyle, while tracking whether
 * any template seen has a fill, border, center or arrow color. Templates made by
 * createStyleTemplate and the one passed to setDefaultTemplate both go through
 * updateGlobalStyleInfos. As a result, the has* queries cover the default template as well as the
 * matched templates.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class LineStyleMatcher extends StyleMatcher {
protected LineStyleTemplate default_template = null;
protected VariationList		template_matcher = null;

/**
 * These flags are only ever set to true and are never cleared.
 */
boolean has_fill = false;
boolean has_border = false;
boolean has_center = false;
boolean has_arrow = false;


protected StyleTemplate allocStyleTemplate() {
	return(new LineStyleTemplate());
}

protected StyleTemplate createStyleTemplate(SDFNode props, StreamLocator locator) throws Exception {
	LineStyleTemplate tmpl = (LineStyleTemplate)super.createStyleTemplate(props, locator);
	updateGlobalStyleInfos(tmpl);
	return(tmpl);
}

/**
 * Define the default template to use, if no match.
 */
public void setDefaultTemplate(StyleTemplate default_template) {
	super.setDefaultTemplate(default_template);
	// The cast requires a LineStyleTemplate, and a null default fails when its colors are read.
	updateGlobalStyleInfos((LineStyleTemplate)default_template);
}

protected void updateGlobalStyleInfos(LineStyleTemplate tmpl) {
	if(tmpl.fill_color != null) has_fill = true;
	if(tmpl.border_color != null) has_border = true;
	if(tmpl.center_color != null) has_center = true;
	if(tmpl.arrow_color != null) has_arrow = true;
}

public boolean hasFill() {
	return(has_fill);
}
public boolean hasBorder() {
	return(has_border);
}
public boolean hasCenter() {
	return(has_center);
}
public boolean hasArrow() {
	return(has_arrow);
}

public void getLineStyle(Feature feature, DrawPointTransformation transform, LineStyle style) {
	LineStyleTemplate tmpl = (LineStyleTemplate)getStyleTemplate(feature, transform);
	// When nothing matches, the style keeps the values from its previous use.
	if(tmpl != null) tmpl.getLineStyle(transform, style);
}

}
