/*
 * Keeps fixed obstacle constraints and already placed labels, and decides whether a new box or
 * label may be placed. A candidate passes only if it lies within the optional bounds and overlaps
 * no constraint. It must also stay clear of every placed label, using the distance chosen by the
 * candidate's tag. addFirstMatching draws labels from a generator until one passes, then registers
 * it. reset returns all constraints to the LabelConstraint pool, so callers must not keep using
 * constraints they added once reset runs.
 */
package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * Label matcher allows to store and compare existing labels against new created ones.
 * 
 */
public class LabelMatcher {
    private ObjectBuffer constraints = new ObjectBuffer();
    protected ObjectBuffer labels = new ObjectBuffer();
    private BoundingBox bounds = null;
    
    private Label label_holder = null;
    int labels_matched = 0;
    
    /**
     * Buffers are empty at construction; this call only runs the reset logic on them.
     */
    public LabelMatcher() {
        reset();
    }
    
    /**
     * After dispose both buffers are null, so any further call on this matcher fails.
     */
    public void dispose() {
        constraints.clear();
        constraints = null;
        labels.clear();
        labels = null;
    }
    
    /**
     * reset the object
     */
    public void reset() {
        // Constraints are recycled, but labels are only dropped, since labels are not
        // LabelConstraint pool instances owned here.
        int constraintSize = constraints.size;
        for (int co = 0; co < constraintSize; co++) {
            ((LabelConstraint) constraints.obj[co]).recycle();
        }
        labels.clear();
        constraints.clear();
    }
    
    /**
     * set a bounding box, any labels exeeding this bounds are not matching the labeler.
     */
    public void setBounds(BoundingBox argBounds) {
        bounds = argBounds;
    }
    
    /**
     * returns true if the argument bounding box does not intersect a label or a label constraint.
     */
    public boolean matchBoundingBox(BoundingBox bb) {
        double min_x = bb.x;
        double min_y = bb.y;
        double max_x = bb.x + bb.dx;
        double max_y = bb.y + bb.dy;
        
        // Bounds violation is checked first; a box poking out of the bounds by any amount fails.
        if (bounds != null
            && (min_x < bounds.x || min_y < bounds.y || max_x > bounds.x + bounds.dx || max_y > bounds.y + bounds.dy)) {
            return false;
        }
        
        for (int i = 0; i < constraints.size; i++) {
            LabelConstraint c = (LabelConstraint) constraints.obj[i];
            // Overall-box overlap is tested inline to skip the method call. A constraint without
            // parts is blocked by that overlap alone; otherwise its parts decide.
            if (min_x <= c.max_x && min_y <= c.max_y && c.min_x <= max_x && c.min_y <= max_y) {
                if (c.parts_num == 0 || c.intersectsBoundingBox(min_x, min_y, max_x, max_y)) {
                    return false;
                }
            }
        }
        
        for (int i = 0; i < labels.size; i++) {
            Label label = (Label) labels.obj[i];
            if (min_x <= label.max_x && min_y <= label.max_y && label.min_x <= max_x && label.min_y <= max_y) {
                if (label.parts_num == 0 || label.intersectsBoundingBox(min_x, min_y, max_x, max_y)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * @return true if the argument label can be placed without beeing to near to registered labels or constraints.
     */
    public boolean matchLabel(Label label) {
        // Counts match attempts; paintLabels sets it back to zero.
        labels_matched++;
        if (bounds != null
            && (label.min_x < bounds.x || label.min_y < bounds.y || label.max_x > bounds.x + bounds.dx || label.max_y > bounds.y
                + bounds.dy)) {
            return false;
        }
        
        double min_x = label.min_x;
        double min_y = label.min_y;
        double max_x = label.max_x;
        double max_y = label.max_y;

        int c_size = constraints.size;
        Object[] c_obj = constraints.obj;
        for (int i = 0; i < c_size; i++) {
            LabelConstraint c = (LabelConstraint) c_obj[i];
            if (min_x <= c.max_x && min_y <= c.max_y && c.min_x <= max_x && c.min_y <= max_y) {
                // When both sides have no parts, the overall-box overlap already decides;
                // otherwise the part-by-part test runs.
                if (label.parts_num == 0 && c.parts_num == 0 || label.intersectsConstraint(c)) {
                    return false;
                }
            }
        }
        
        int l_size = labels.size;
        Object[] l_obj = labels.obj;
        double extension;
        LabelTag tag = label.tag;
        // Without a tag no distances are known, so placed labels block only by direct overlap.
        if ( tag==null ){
            for (int i = 0; i < l_size; i++) {
                Label l = (Label) l_obj[i];
                if (min_x <= l.max_x && min_y <= l.max_y && l.min_x <= max_x && l.min_y <= max_y) {
                    if (label.parts_num == 0 && l.parts_num == 0 || label.intersectsConstraint(l)) {
                        return false;                        
                    }
                }
            }
            return true;
        }
        for (int i = 0; i < l_size; i++) {
            Label l = (Label) l_obj[i];
            // Distances come from the candidate's tag, not from the placed label's. A placed label
            // with the same tag and equal text uses same_tag_same_label_distance; a value of
            // Double.MAX_VALUE makes any such label block the candidate wherever it is.
            if (label.tag == l.tag) {
                if (label.text != null && label.text.equals(l.text)){
                    extension = tag.same_tag_same_label_distance;
                } else {
                    extension = tag.same_tag_distance;
                }
            } else {
                extension = tag.other_distance;
            }
            
            // Quick reject with the grown box. For example, with extension 5 and a placed label
            // ending at max_x 10, a candidate starting at min_x 14 goes on to the full test, while
            // one at 16 passes this label.
            if (min_x <= l.max_x + extension && min_y <= l.max_y + extension && l.min_x <= max_x + extension
                && l.min_y <= max_y + extension) {
                if (label.parts_num == 0 && l.parts_num == 0 || label.intersectsExtension(l, extension)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * add a Constraint to the set of all labels. No further Labels interseting with this constraint can be placed.
     */
    public void addLabelConstraint(LabelConstraint constraint) {
        constraints.addObject(constraint);
    }
    
    /**
     * add an existing label. No further Labels interseting with this constraint can be placed.
     */
    public void addLabel(Label label) {
        labels.addObject(label);
    }
    
    /**
     * adds the first label of the generator that matches.
     * 
     * @return true if a label was added, false if the generator has no more labels
     */
    public boolean addFirstMatching(LabelGenerator argLabels) {
        // Loops until the generator runs dry or a label fits. finishLabeling is called on both
        // exits.
        while (true) {
            Label label = argLabels.nextLabel(label_holder);
            if (label == null) {
                argLabels.finishLabeling();
                return false;
            }
            // A rejected label is passed back to the generator as the holder it may reuse for the
            // next candidate.
            label_holder = label;
            if (matchLabel(label)) {
                addLabel(label);
                // The accepted label now belongs to the labels buffer, so it must not be handed
                // back for reuse.
                label_holder = null;
                argLabels.finishLabeling();
                return true;
            }
        }
    }
    
    public void paintConstraints(RenderEngine engine) {
        engine.setColor(RenderColor.RED);
        engine.setPolylineWidth(1);

        int csize = constraints.size;
        for (int i = 0; i < csize; i++) {
            LabelConstraint constraint = (LabelConstraint) constraints.obj[i];
            constraint.paintConstraint(engine);
        }
        
        engine.setColor(RenderColor.BLUE);
        int lsize = labels.size;
        for (int i = 0; i < lsize; i++) {
            LabelConstraint constraint = (LabelConstraint) labels.obj[i];
            constraint.paintConstraint(engine);
        }
        
        Debug.output("constraints=" + csize + "  labels=" + lsize);
        
        engine.setColor(RenderColor.GREEN);
        // bounds must have been set to a non-null box before this is called.
        engine.renderRectangle(bounds.x, bounds.y, bounds.dx, bounds.dy);
    }
    
    /**
     * Labels are painted in the order they were added.
     */
    public void paintLabels(RenderEngine engine) {
        labels_matched = 0;
        for (int i = 0; i < labels.size; i++) {
            Label label = (Label) labels.obj[i];
            label.paint(engine);
        }
    }
    
    @Override
    public String toString() {
        String result = "LabelMatcher:\n";
        result += "  labels="+labels+"\n";
        result += "  constraints="+constraints;
        return result;
    }
}
