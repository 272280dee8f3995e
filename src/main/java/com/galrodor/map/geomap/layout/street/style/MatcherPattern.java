/*
 * Decides whether one style rule applies to a feature under a given transformation. It combines
 * optional filters read from an SDF node: a theme variation, an id class, ranges for pixels per
 * unit, level and bounding-box size, and a wildcard pattern on feature properties. match rejects
 * the feature at the first filter that fails, so a pattern with nothing configured accepts every
 * feature.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;

public class MatcherPattern {
/**
 * Name of the feature property that holds the feature's variation number, read as an Integer.
 */
public static final String VARIATION_PROPNAME = ".variation";

protected VariationList matcher = null;

private FeatureWildcardPattern 	feature_pattern = null;
protected int					theme_variation = -1;
/**
 * Variation numbers are taken modulo this value; with the default of 1, every number reduces to 0.
 */
protected int					variation_max = 1;
private int id_class = 0;
private int id_class_max = 0;
// optional
private Interval ppu_interval = null;
private Interval bb_size_interval = null;
private Interval draw_bb_size_interval = null;
private Interval level_interval = null;

private BoundingBox feature_bb = new BoundingBox();


public MatcherPattern() {
}

public MatcherPattern(SDFNode props) throws Exception {
	init(props);
}

public void init(SDFNode props) throws Exception {
	ppu_interval = SDFUtil.getInterval(props, "ppu", null);
	bb_size_interval = SDFUtil.getInterval(props, "bbSize", null);
	draw_bb_size_interval = SDFUtil.getInterval(props, "drawbbSize", null);
	level_interval = SDFUtil.getInterval(props, "level", null);

	theme_variation = props.getInteger("themeVariation", -1);

	// id class is given as "n/max", n counted from 1
	String id_class_str = props.getString("idClass", null);
	if(id_class_str != null) {
		int delim_index = id_class_str.indexOf('/');
		// Example: "2/3" gives id_class 1 and id_class_max 3, which matches ids where id % 3 == 1;
		// a string without '/' or with a non-numeric part throws.
		id_class = Integer.parseInt(id_class_str.substring(0, delim_index)) - 1;
		id_class_max = Integer.parseInt(id_class_str.substring(delim_index + 1));
	} else {
		// A zero maximum switches the id class test off.
		id_class_max = 0;
	}

	String pattern = props.getString("pattern", null);
	if(pattern != null && pattern.length() > 0) {
		boolean caseSensitive = props.getBoolean("caseSensitive", true);
		feature_pattern = new FeatureWildcardPattern(pattern, caseSensitive);
	} else {
		// A missing or empty pattern disables the property test.
		feature_pattern = null;
	}
}
public Interval getPPUInterval() { return(ppu_interval); }
public boolean match(Feature feature, DrawPointTransformation transform) {
	if(theme_variation >= 0) {
		// specific variation, read it and compare
		Integer fvar = (Integer)feature.properties.getProperty(VARIATION_PROPNAME);
		// When a variation is required, a feature without the property is rejected.
		if(fvar == null || (fvar % variation_max) != theme_variation) return(false);
	}
	if(id_class_max > 0 && (feature.id % id_class_max) != id_class) return(false);
	if(ppu_interval != null && (transform.readonly_ppu < ppu_interval.min || transform.readonly_ppu > ppu_interval.max)) {
		return(false);
	}
	if(level_interval != null) {
		int level = feature.getLevel();
		if(level < level_interval.min) return(false);
		if(level > level_interval.max) return(false);
	}
	if(bb_size_interval != null || draw_bb_size_interval != null) {
		// The bounding box is computed only when a size range needs it, and it is written into the
		// shared feature_bb field, so concurrent calls on one pattern would overwrite each other's
		// box.
		feature.shape.getBoundingBox(feature_bb);
		double bb_size = feature_bb.getMaxExtension();
		if(bb_size_interval != null && !bb_size_interval.inside(bb_size)) {
			return(false);
		}
		if(draw_bb_size_interval != null) {
			double ppu = transform.readonly_ppu;
			// This converts the extension from map units to pixels; e.g. a 200 unit box at a ppu
			// of 0.05 measures 10 pixels.
			if(!draw_bb_size_interval.inside(bb_size * ppu)) return(false);
		}
	}
	return(feature_pattern == null || feature_pattern.matches(feature));
}

/**
 * Returns the property names the wildcard pattern refers to, or an empty enumeration when there is
 * no pattern.
 */
public Enumeration getPropertyNames() { return((feature_pattern !=null)?feature_pattern.getPropertyNames():EmptyEnumeration.INSTANCE); }

}
