package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.render.RenderEngine;

/**
 * A label is a bounding box with an associated <b>String</b> object. Labels are produced by label generators. The bounding box constraint can
 * be compared against other constraints and bounding boxes, e.g. during label placement on the renderers panel.
 */
public abstract class Label
    extends LabelConstraint {
    protected String text = null;
    /**
     * LabelMatcher compares tags by identity. With a null tag, only plain overlap is tested and no
     * distances apply.
     */
    protected LabelTag tag = null;
    
    /**
     * Priority of the label used for label placement.
     */
    protected double priority = 0.0;
    
    /**
     * initialize the label.
     * 
     * @param argLabel
     *            The text label as String.
     * @param tag
     *            A tag allowing the user to group labels into several categories, e.g. during label placement, where labels of one category
     *            are allowed to overlap, but labels of different categories are not.
     */
    public void init(String argLabel, LabelTag tag) {
        // This clears only the part count of the inherited constraint. The bounding box stays
        // until setBB or addBBPart.
        super.init();
        this.text = argLabel;
        this.tag = tag;
    }
    
    public double getPriority() {
        return priority;
    }
    
    public void setPriority(double priority) {
        this.priority = priority;
    }
    
    @Override
    public String toString() {
        return "\"" + text + "\" (" + priority + ")\n" + super.toString();
    }
    
    public abstract void paint(RenderEngine engine);
}
