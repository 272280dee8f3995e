/*
 * A constraint is one overall box (min_x..max_x, min_y..max_y) plus an optional list of part
 * boxes. The parts are stored flat in parts, four doubles each (x1, y1, x2, y2). With parts_num
 * zero, the overall box alone is the shape; otherwise the overall box is the union of the parts
 * and serves only as a quick reject before the parts are tested. Instances are pooled in one
 * static buffer shared by all threads: allocate pops from it, recycle pushes back.
 */
package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * LabelConstraint's are a set of bounding boxes, which are used during label placement. LabelConstraint object instances may be recycled
 * with the static LabelConstraint.allocate() method and the LabelConstraint.recycle() method of the object.
 */
public class LabelConstraint {
    /**
     * Pool of recycled instances, guarded by synchronizing on the buffer itself.
     */
    private static final ObjectBuffer instances = new ObjectBuffer();
    
    protected double min_x;
    protected double min_y;
    protected double max_x;
    protected double max_y;
    protected double[] parts = null;
    protected int parts_num = 0;
    
    /**
     * Only the part count is cleared; the parts array is kept so its capacity is reused for later
     * parts.
     */
    protected void init() {
        parts_num = 0;
    }
    
    /**
     * reset the object.
     */
    public void reset() {
        parts_num = 0;
    }
    
    /**
     * Add a bounding box to the set.
     */
    public void addBBPart(double x, double y, double dx, double dy) {
        // Offset of the new part in the flat array, taken before the count is incremented.
        int index = parts_num * 4;
        parts_num++;
        double x2 = x + dx;
        double y2 = y + dy;
        // add to bb parts array
        if (parts == null) {
            parts = new double[4];
        } else if (parts.length <= index) {
            // expand parts[] array
            int new_len = parts.length * 2;
            double[] new_parts = new double[new_len];
            System.arraycopy(parts, 0, new_parts, 0, parts.length);
            parts = new_parts;
        }
        // analyze
        if (parts_num == 1) {
            min_x = x;
            min_y = y;
            max_x = x2;
            max_y = y2;
        } else {
            if (x < min_x) {
                min_x = x;
            }
            if (y < min_y) {
                min_y = y;
            }
            if (x2 > max_x) {
                max_x = x2;
            }
            if (y2 > max_y) {
                max_y = y2;
            }
        }
        // fill parts
        parts[index++] = x;
        parts[index++] = y;
        parts[index++] = x2;
        parts[index++] = y2;
    }
    
    /**
     * Clearing the parts makes this a plain rectangle, so intersection tests use the overall box
     * alone.
     */
    public void setBB(double x, double y, double dx, double dy) {
        parts_num = 0;
        min_x = x;
        min_y = y;
        max_x = x + dx;
        max_y = y + dy;
    }
    
    public void setBB(BoundingBox argBB) {
        setBB(argBB.x, argBB.y, argBB.dx, argBB.dy);
    }
    
    /**
     * @return boolean whether the argument LabelConstraint insersects this instance.
     */
    public final boolean intersectsConstraint(LabelConstraint constraint) {
        return intersectsExtension(constraint, 0);
    }
    
    /**
     * The other constraint's boxes are grown by extension on every side before testing. For
     * example, extension 2 turns a part (0,0,10,5) into (-2,-2,12,7). Edges that only touch still
     * count as intersecting.
     */
    protected final boolean intersectsExtension(LabelConstraint constraint, double extension) {
        if (!intersectsBoundingBox(constraint.min_x - extension, constraint.min_y - extension, constraint.max_x + extension,
            constraint.max_y + extension)) {
            return false;
        }
        
        // A constraint without parts is fully described by its overall box, which has already
        // passed.
        if (constraint.parts_num == 0) {
            return true;
        }
        
        int index = 0;
        double[] c_parts = constraint.parts;
        for (int i = 0; i < constraint.parts_num; i++) {
            if (intersectsBoundingBox(c_parts[index] - extension, c_parts[index + 1] - extension,
                c_parts[index + 2] + extension, c_parts[index + 3] + extension)) {
                return true;
            }
            index += 4;
        }
        return false;
    }
    
    /**
     * The test is against this instance's shape: first the overall box, then each part. The
     * comparisons are inclusive, so shared edges intersect.
     */
    protected final boolean intersectsBoundingBox(double bb_min_x, double bb_min_y, double bb_max_x, double bb_max_y) {
        if (bb_max_x < min_x || bb_max_y < min_y || bb_min_x > max_x || bb_min_y > max_y) {
            return false;
        }
        
        if (parts_num == 0) {
            return true;
        }
        
        int index = 0;
        double[] parts = this.parts;
        for (int i = 0; i < parts_num; i++) {
            if (bb_max_x >= parts[index] && bb_max_y >= parts[index + 1] && bb_min_x <= parts[index + 2]
                && bb_min_y <= parts[index + 3]) {
                return true;
            }
            index += 4;
        }
        return false;
    }
    
    /**
     * Only the overall box is tested. An edge lying exactly on bb's border still counts as inside.
     */
    public final boolean insideBoundingBox(BoundingBox bb) {
        if (min_x < bb.x) {
            return false;
        }
        if (min_y < bb.y) {
            return false;
        }
        if (bb.x + bb.dx < max_x) {
            return false;
        }
        if (bb.y + bb.dy < max_y) {
            return false;
        }
        return true;
    }
    
    public void paintConstraint(RenderEngine engine) {
        paintConstraint(engine, 0, 0);
    }
    
    /**
     * Every outline is widened by ex and ey on each side, so width and height grow by twice those
     * amounts.
     */
    protected void paintConstraint(RenderEngine engine, double ex, double ey) {
        double ex2 = ex * 2;
        double ey2 = ey * 2;
        engine.renderRectangle(min_x - ex, min_y - ey, max_x - min_x + ex2, max_y - min_y + ey2);
        int index = 0;
        for (int i = 0; i < parts_num; i++) {
            engine.renderRectangle(parts[index] - ex, parts[index + 1] - ey, parts[index + 2] - parts[index] + ex2, parts[index
                + 3] - parts[index + 1] + ey2);
            index += 4;
        }
    }
    
    @Override
    public String toString() {
        String result = min_x + "," + min_y + " " + max_x + " " + max_y + "\n";
        for (int i = 0; i < parts_num; i++) {
            int index = i * 4;
            
            result += parts[index] + "," + parts[index + 1] + "," + parts[index + 2] + "," + parts[index + 3] + "\n";
        }
        return result;
    }
    
    /**
     * The caller must not keep using this instance afterwards; a later allocate may hand it out
     * again.
     */
    public final void recycle() {
        synchronized (instances) {
            instances.addObject(this);
        }
    }
    
    /**
     * @return a new or recycled LabelConstraint instance.
     */
    public final static LabelConstraint allocate() {
        LabelConstraint result;
        synchronized (instances) {
            if (instances.size == 0) {
                result = new LabelConstraint();
            } else {
                // A recycled instance keeps its old box and parts until reset, setBB or addBBPart
                // change them.
                result = (LabelConstraint) instances.obj[--instances.size];
                // The slot is cleared so the pool no longer refers to the handed-out instance.
                instances.obj[instances.size] = null;
            }
        }
        return result;
    }
}
