/*
 * Draws an SVG image as a clickable button at a configured position, scale and rotation, and
 * reports clicks through the buttonPressed hook. render rebuilds the placement transform on every
 * call and stores its inverse. hit uses that inverse to map a click back into image coordinates,
 * so it relies on render having run with the current bounds. Only type-1 mouse events that land
 * inside the image bounds are consumed.
 */
package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * A button rendered into the GUI.
 **/
public class Button extends Widget {
    /**
     * Delimiters for the "position" property: a space or a comma separates x from y.
     */
    public static final String SEPTOK_POS = " ,";

    SVGImage image;
    AffineMatrix transform;
    AffineMatrix inv_transform;
    AffineMatrix over_transform;
    boolean mouse_over;
    DoublePoint cp;

    double pos_x, pos_y, scale, rotation;

    public Button() {
        image = null;
        transform = new AffineMatrix();
        inv_transform = new AffineMatrix();
        over_transform = new AffineMatrix();
        mouse_over = false;
        cp = new DoublePoint();

        pos_x = 0;
        pos_y = 0;
        scale = 1.0;
        rotation = 0.0;
    }

    /**
     * "scale" is read without a default, while "rotation" defaults to 0 degrees. The tokenizer is
     * recycled only after both tokens have been taken from it.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        image = new SVGImage();
        image.init(props, locator);
        SDFStringTokenizer stok = SDFStringTokenizer.allocate();
        stok.reset(props.getString("position"), SEPTOK_POS);
        String px = stok.nextToken();
        String py = stok.nextToken();
        stok.recycle();
        this.pos_x = Double.parseDouble(px);
        this.pos_y = Double.parseDouble(py);
        this.scale = props.getDouble("scale");
        this.rotation = props.getDouble("rotation", 0.0);
    }

    public void render(RenderContext context, RenderEngine engine) {
        engine.setRenderQuality(1);
        BoundingBox bb = engine.getRenderBounds();

        // negative positions are measured from the right/bottom edge
        double cur_pos_x = (pos_x >= 0 ? pos_x : bb.x + bb.dx + pos_x);
        // Example: pos_x = -50 with bounds x = 0 and dx = 800 gives cur_pos_x = 750, and pos_y =
        // -40 with y = 0 and dy = 600 gives 560.
        double cur_pos_y = (pos_y >= 0 ? pos_y : bb.y + bb.dy + pos_y);

        BoundingBox img_bb = image.getBoundingBox();
        transform.setToIdentity();
        transform.translate(cur_pos_x, cur_pos_y);
        transform.scale(scale, scale);
        transform.rotate(rotation * Math.PI / 180);
        // The last translation shifts the image by half its size, so position, scale and rotation
        // apply around the image centre. Rotation is given in degrees, so 90 becomes π/2 radians.
        transform.translate(-img_bb.dx / 2, -img_bb.dy / 2);

        // Kept for hit, so clicks are tested against the placement from the most recent render.
        inv_transform = transform.invert();

        AffineMatrix cur_transform = transform;
        // When hovered, the image is drawn through a copy of the transform with an extra 1.2 scale
        // placed between translations by 0.5 and -0.5. hit still uses the plain inverse.
        if (mouse_over) {
            over_transform.setToIdentity();
            over_transform.multiply(transform);
            over_transform.translate(0.5, 0.5);
            over_transform.scale(1.2, 1.2);
            over_transform.translate(-0.5, -0.5);
            cur_transform = over_transform;
        }

        image.paint(engine, cur_transform);
    }

    protected boolean hit(double x, double y)
    {
        cp.x = x; cp.y = y;
        inv_transform.apply(cp);
        BoundingBox img_bb = image.getBoundingBox();
        // The bounds test is inclusive on all four edges.
        if (cp.x >= img_bb.x && cp.x <= img_bb.x + img_bb.dx
            && cp.y >= img_bb.y && cp.y <= img_bb.y + img_bb.dy) {
            return true;
        } else {
            return false;
        }
    }

    public boolean handleMouseEvent(MouseEvent event) {
        boolean consumed = false;
        if (event.type == 1) {
            if (hit(event.pos_x, event.pos_y)) {
                buttonPressed();
                consumed = true;
            }
        }
        return consumed;
    }

    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Empty hook, called once for each consumed click; subclasses override it to act on the press.
     */
    public void buttonPressed() {
    }
}
