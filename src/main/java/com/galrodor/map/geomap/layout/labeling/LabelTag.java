/*
 * Plain holder of three spacing values, all zero until init sets them in one call.
 */
package com.galrodor.map.geomap.layout.labeling;

/**
 * Groups labels for LabelMatcher.matchLabel: a new label keeps these distances (in pixels) to
 * placed labels with the same tag and text, the same tag, or another tag.
 */
public class LabelTag
{
	public double same_tag_same_label_distance = 0.0;
	public double same_tag_distance = 0.0;
	public double other_distance = 0.0;

	/**
	 * Arguments follow the field order: same tag and text, same tag, other tag.
	 */
	public void init(double same_tag_same_label_distance, double same_tag_distance, double other_distance)
	{
		this.same_tag_same_label_distance = same_tag_same_label_distance;
		this.same_tag_distance = same_tag_distance;
		this.other_distance = other_distance;
	}
}
