/*
 * Draws map output onto an AWT Graphics2D: lines, rectangles, ellipses, text and DoubleGeometry
 * paths. setGraphics captures the target and its base transform, then applies rendering hints and
 * a stroke built from the inherited style fields, which each style setter rebuilds when a value
 * changes. setMatrix folds an affine matrix into the Graphics2D transform, but for any other
 * matrix it switches to a mode where geometry is stroked in source coordinates by StrokeConverter,
 * projected by the matrix and then drawn. Both modes end in renderGeometry, which walks the
 * geometry's type codes into one shared GeneralPath, so the shared scratch objects allow only one
 * drawing call at a time.
 */
package com.galrodor.map.geomap.render.awt;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.StrokeConverter;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.Shape;
import java.util.Hashtable;

/**
* The AWT RenderEngine implementation.
* This implementation uses the AWT graphics access.
*/
public class RenderEngineGraphics2D extends RenderEngineGraphics
{
    /**
     * Shared stroke instance built with BasicStroke's default settings.
     */
    protected static final java.awt.Stroke DEFAULT_STROKE = new java.awt.BasicStroke();

    protected java.awt.Graphics2D                   graphics_2d = null;
    protected double                                graphics_width = 0.0D, graphics_height = 0.0D;

    /**
     * Holds original_transform combined with the current affine map matrix; reused on each
     * setMatrix call.
     */
    protected java.awt.geom.AffineTransform         affine_transform = new java.awt.geom.AffineTransform();
    /**
     * Transform the Graphics2D had when setGraphics was called; setMatrix builds on it and
     * restores it, so the device mapping of the target is kept.
     */
    protected java.awt.geom.AffineTransform         original_transform = new java.awt.geom.AffineTransform();

    /**
     * Scratch transform shared by setMatrix and the text methods; each use resets it first.
     */
    protected java.awt.geom.AffineTransform         tmp_transform = new java.awt.geom.AffineTransform();
    /**
     * Receives each primitive after stroke conversion or copying, before the perspective matrix is
     * applied to it.
     */
    protected DoubleGeometry                        persp_geo = new DoubleGeometry();
    /**
     * Scratch geometry for rectangles in perspective mode; it only exists while use_matrix is
     * true.
     */
    protected DoubleGeometry                        tmp_geo = null;
    /**
     * Path shared by fillLinePath, renderGeometry and renderCurrentPath; a path under construction
     * is lost if another of these calls starts.
     */
    protected java.awt.geom.GeneralPath             path = new java.awt.geom.GeneralPath();

    protected java.awt.geom.Line2D.Double           line = new java.awt.geom.Line2D.Double();
    protected java.awt.geom.Rectangle2D.Double      rect = new java.awt.geom.Rectangle2D.Double();
    protected java.awt.geom.Ellipse2D.Double        ellipse = new java.awt.geom.Ellipse2D.Double();
    protected java.awt.geom.RoundRectangle2D.Double round_rect = new java.awt.geom.RoundRectangle2D.Double();

    protected Hashtable                             rendering_hints = new Hashtable();

    protected StrokeConverter                       stroke_converter = new StrokeConverter();

    /**
     * True while a non-affine matrix is active; drawing then goes through renderMatrixGeometry and
     * the stroke settings go to stroke_converter.
     */
    boolean                                         use_matrix = false;
    boolean                                         antialias = true;
    /**
     * Kept so offline images get an engine set up with the same properties.
     */
    SDFNode                                         initProps = null;

/**
 * Constructor with no parameters. Call method init before use.
 */
public RenderEngineGraphics2D()
    {
    }

/**
 * Constructs a render engine for a given java.awt.Graphics. width and height give the size of the drawing area (should match the graphic object size).
 */
public RenderEngineGraphics2D(java.awt.Graphics g, int width, int height)
    {
    super(g, width, height);
    // Set again once this class's fields exist; during super() they were not yet initialized.
    setGraphics(g, width, height);
    }

/**
 * Inits the render engine.
 */
public void init(SDFNode props, StreamLocator locator) throws Exception
    {
    super.init(props, locator);
    initProps = props;
    // Defaults to antialiasing on when the property is absent.
    antialias = props.getBoolean("antialias", true);
    // Reapplies the graphics so the hints reflect the antialias value just read, since
    // setRenderQuality returns early for an unchanged quality.
    if(graphics != null) setGraphics(graphics, graphics_width, graphics_height);
    }

public boolean supportsOfflineImages()
    {
    return true;
    }

public OfflineRenderImage createOfflineRenderImage(int width, int height)
    {
    java.awt.Image img;
    // Uses the component's image when one is available, else a TYPE_INT_ARGB BufferedImage so the
    // offline image keeps transparency.
    if(awt_component != null)
        img = awt_component.createImage(width, height);
    else
        img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);

    AWTOfflineRenderImage2D result = new AWTOfflineRenderImage2D(img);
    // A failed init is only logged, and the image is still returned.
    try { result.getRenderEngine().init(initProps, null); }
    catch(Exception e) { Debug.error("could not initialize offline render engine", e); }
    return result;
    }

public void setGraphics(java.awt.Graphics g, double width, double height)
    {
    super.setGraphics(g, width, height);
    graphics_2d = (java.awt.Graphics2D)g;
    // Copied so that later setMatrix calls compose onto the transform the caller set up and can
    // restore it.
    original_transform = new java.awt.geom.AffineTransform(graphics_2d.getTransform());
    graphics_width = width;
    graphics_height = height;
    // force the rendering hints to be applied to the new graphics
    render_quality = 2;
    // render_quality is set to 2 first, so this call passes the equality guard and pushes a full
    // hint set onto the new graphics.
    setRenderQuality(1);
    setupStroke();
    }

public java.awt.Graphics2D getGraphics2D()
    {
    // Returns the live object, so state changed on it, such as transform or stroke, affects this
    // engine's later drawing.
    return graphics_2d;    // be careful !!!
    }

public void setRenderQuality(int quality)
    {
    // Skipping unchanged quality avoids resetting hints on every call.
    if(quality == render_quality) return;
    super.setRenderQuality(quality);
    rendering_hints.clear();
    // Quality 1 selects quality rendering and any other value selects speed, so for example 0 and
    // 2 both give speed hints.
    if(quality != 1)
        {
        rendering_hints.put(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_SPEED);
        rendering_hints.put(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
    else
        {
        rendering_hints.put(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        rendering_hints.put(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE);
        if(antialias)
            {
            rendering_hints.put(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            rendering_hints.put(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rendering_hints.put(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }
        else
            {
            rendering_hints.put(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_OFF);
            rendering_hints.put(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            rendering_hints.put(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }
        }
    // The table is cleared and refilled each time, so only the hints for the current mode are
    // passed.
    graphics_2d.setRenderingHints(rendering_hints);
    }

protected void setupStroke()
    {
    // The border is drawn on both sides of the line, for example polyline width 3 and border 1
    // give a 5-wide stroke.
    double full_width = polyline_width + 2.0*border_width;
    if(use_matrix)
        {
        stroke_converter.setStrokeWidth(full_width);
        // A join_rule or cap_rule of 1 is passed on as 1; any other value becomes 0.
        if(join_rule == 1) stroke_converter.setJoinStyle(1);
        else stroke_converter.setJoinStyle(0);
        if(cap_rule == 1) stroke_converter.setCapStyle(1);
        else stroke_converter.setCapStyle(0);
        }
    else
        {
        // In the AWT branch, rule 1 gives round joins and caps; any other value gives bevel joins
        // and butt caps.
        int stroke_join = join_rule == 1 ? java.awt.BasicStroke.JOIN_ROUND : java.awt.BasicStroke.JOIN_BEVEL;
        int stroke_cap = cap_rule == 1 ? java.awt.BasicStroke.CAP_ROUND : java.awt.BasicStroke.CAP_BUTT;
        java.awt.Stroke stroke;
        if(polyline_style == 1)
            {
            // Equal dash and gap lengths; with segment length 4 the stroke draws 4 units and skips
            // 4.
            float[] dash = { (float)polyline_segment_length, (float)polyline_segment_length };
            // The miter limit is three times the line width, with the dash starting at phase 0.
            stroke = new java.awt.BasicStroke((float)full_width, stroke_cap, stroke_join, ((float)polyline_width)*3.0F, dash, 0.0F);
            }
        else stroke = new java.awt.BasicStroke((float)full_width, stroke_cap, stroke_join);
        graphics_2d.setStroke(stroke);
        }
    }

public void setPolylineWidth(double width)
    {
    // Each style setter returns early when the value is unchanged, so it does not build a new
    // stroke for every polyline.
    if(width == polyline_width) return;
    super.setPolylineWidth(width);    
    setupStroke();
    }

public void setBorderWidth(double width)
    {
    if(width == border_width) return;
    super.setBorderWidth(width);
    setupStroke();
    }

public void setPolylineStyle(int style)
    {
    if(polyline_style == style) return;
    super.setPolylineStyle(style);
    setupStroke();
    }

public void setJoinCapRule(int joinRule, int capRule)
    {
    if(joinRule == join_rule && capRule == cap_rule) return;
    super.setJoinCapRule(joinRule, capRule);
    setupStroke();
    }

public void setPolylineSegmentLength(double length)
    {
    if(length == polyline_segment_length) return;
    super.setPolylineSegmentLength(length);
    setupStroke();
    }

public void setMatrix(PerspectiveMatrix matrix)
    {
    super.setMatrix(matrix);
    if(graphics_2d != null)
        {
        boolean used_matrix = use_matrix;
        if(matrix == null)
            {
            graphics_2d.setTransform(original_transform);
            use_matrix = false;
            }
        else if(matrix.isAffine())
            {
            // AffineTransform takes m00, m10, m01, m11, m02, m12, so xx, yx, xy, yy, tx, ty map
            // into it in that order.
            tmp_transform.setTransform(matrix.xx, matrix.yx, matrix.xy, matrix.yy, matrix.tx, matrix.ty);
            affine_transform.setTransform(original_transform);
            // Concatenating applies the map matrix first and then the original device transform.
            affine_transform.concatenate(tmp_transform);
            graphics_2d.setTransform(affine_transform);
            use_matrix = false;
            }
        else use_matrix = true;
        if(use_matrix)
            {
            // The scratch geometry comes from DoubleGeometry.allocate and goes back through
            // recycle when the engine leaves matrix mode.
            if(tmp_geo == null) tmp_geo = DoubleGeometry.allocate();
            }
        else if(tmp_geo != null)
            {
            tmp_geo.recycle();
            tmp_geo = null;
            }
        // The stroke is kept on one side only, so it is set up again when the side changes.
        if(use_matrix != used_matrix) setupStroke();
        }
    }

public void setColor(RenderColor color)
    {
    this.color = color;
    // graphics and graphics_2d refer to the same object after setGraphics, so the colour also
    // applies to graphics_2d drawing.
    graphics.setColor(new java.awt.Color(color.r, color.g, color.b, color.a));
    }

public void clear()
    {
    // Uses the current drawing colour as the background, so clear fills the bounds with the last
    // colour set.
    graphics_2d.setBackground(graphics_2d.getColor());
    // Adding 0.5 before the int cast rounds non-negative values, for example x 10.4 becomes 10 and
    // 10.6 becomes 11.
    graphics_2d.clearRect((int)(render_bounds.x+0.5), (int)(render_bounds.y+0.5), (int)(render_bounds.dx+0.5), (int)(render_bounds.dy+0.5));
    }

public void renderLine(double x1, double y1, double x2, double y2)
    {
    // Draws with the current Graphics2D transform and stroke; there is no perspective branch here.
    line.setLine(x1, y1, x2, y2);
    graphics_2d.draw(line);
    }

public void renderRectangle(double x, double y, double width, double height)
    {
    if(use_matrix)
        {
        // In perspective mode the rectangle becomes a closed five-point polyline, so it is stroked
        // and projected like any other line.
        tmp_geo.clear();
        tmp_geo.newLine(x, y);
        tmp_geo.addLinearCurve(x+width, y);
        tmp_geo.addLinearCurve(x+width, y+height);
        tmp_geo.addLinearCurve(x, y+height);
        tmp_geo.addLinearCurve(x, y);
        renderMatrixGeometry(tmp_geo, false);
        }
    else
        {
        rect.setRect(x, y, width, height);
        graphics_2d.draw(rect);
        }
    }

public void renderFilledRectangle(double x, double y, double width, double height)
    {
    if(use_matrix)
        {
        tmp_geo.clear();
        // newArea instead of newLine, so renderMatrixGeometry takes its area branch and fills the
        // projected quadrilateral.
        tmp_geo.newArea(x, y);
        tmp_geo.addLinearCurve(x+width, y);
        tmp_geo.addLinearCurve(x+width, y+height);
        tmp_geo.addLinearCurve(x, y+height);
        tmp_geo.addLinearCurve(x, y);
        renderMatrixGeometry(tmp_geo, false);
        }
    else
        {
        rect.setRect(x, y, width, height);
        graphics_2d.fill(rect);
        }
    }

public void renderEllipse(double x, double y, double width, double height)
    {
    ellipse.setFrame(x, y, width, height);
    graphics_2d.draw(ellipse);
    }

public void renderFilledEllipse(double x, double y, double width, double height)
    {
    ellipse.setFrame(x, y, width, height);
    graphics_2d.fill(ellipse);
    }

public void renderRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
    round_rect.setRoundRect(x, y, width, height, arcWidth, arcHeight);
    graphics_2d.draw(round_rect);
    }

public void renderFilledRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
    round_rect.setRoundRect(x, y, width, height, arcWidth, arcHeight);
    graphics_2d.fill(round_rect);
    }

public void renderString(String str, double x, double y)
    {
    // Empty strings are skipped; coordinates are truncated to int, so 10.9 draws at 10.
    if(str.length() != 0)
        graphics_2d.drawString(str, (int)x, (int)y);
    }

public void renderStringBorder(String str, double x, double y)
    {
    if(str.length() != 0)
        {
        tmp_transform.setToIdentity();
        // Uses the same int-truncated origin as renderString, so the border lines up with the
        // glyphs drawn there.
        tmp_transform.translate((int)x, (int)y);

        // The stroke is centred on the glyph outline, so a border_width of 1.5 gives a 3-wide
        // stroke reaching 1.5 units outside the glyphs.
        float stroke_size = (float)(border_width*2.0D);
        java.awt.Stroke old_stroke = graphics_2d.getStroke();
        java.awt.Stroke stroke = new java.awt.BasicStroke(stroke_size, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
        graphics_2d.setStroke(stroke);

        java.awt.font.FontRenderContext frc = graphics_2d.getFontRenderContext();
        java.awt.font.TextLayout text_layout = new java.awt.font.TextLayout(str, graphics_2d.getFont(), frc);
        Shape outline = text_layout.getOutline(tmp_transform);
        graphics_2d.draw(outline);
        // Restores the previous stroke so later polylines keep their width and dashes.
        graphics_2d.setStroke(old_stroke);
        }
    }

public void renderRotatedString(String str, double x, double y, double angle)
    {
    if(str.length() != 0)
        {
        tmp_transform.setToIdentity();
        tmp_transform.translate(x, y);
        // The angle is in radians about (x, y), and x and y are not truncated here.
        tmp_transform.rotate(angle);
        java.awt.font.FontRenderContext frc = graphics_2d.getFontRenderContext();
        java.awt.font.TextLayout text_layout = new java.awt.font.TextLayout(str, graphics_2d.getFont(), frc);
        Shape outline = text_layout.getOutline(tmp_transform);
        // The rotated glyphs are filled from their outline rather than drawn with drawString, so
        // they follow the transform.
        graphics_2d.fill(outline);
        }
    }

public void renderRotatedStringBorder(String str, double x, double y, double angle)
    {
    if(str.length() != 0)
        {
        tmp_transform.setToIdentity();
        tmp_transform.translate(x, y);
        tmp_transform.rotate(angle);

        float stroke_size = (float)(border_width*2.0D);
        java.awt.Stroke old_stroke = graphics_2d.getStroke();
        java.awt.Stroke stroke = new java.awt.BasicStroke(stroke_size, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
        graphics_2d.setStroke(stroke);

        java.awt.font.FontRenderContext frc = graphics_2d.getFontRenderContext();
        java.awt.font.TextLayout text_layout = new java.awt.font.TextLayout(str, graphics_2d.getFont(), frc);
        Shape outline = text_layout.getOutline(tmp_transform);
        graphics_2d.draw(outline);
        graphics_2d.setStroke(old_stroke);
        }
    }

protected void fillLinePath(DoublePointBuffer points)
    {
    // Only builds the path; drawing it is left to a later call such as renderCurrentPath.
    path.reset();
    int size = points.size;
    double[] x = points.x;
    double[] y = points.y;
    // An empty buffer leaves the path empty; the points are narrowed to float precision.
    if(size >= 1)
        {
        path.moveTo((float)x[0], (float)y[0]);
        for(int i=1; i<size; i++)
            path.lineTo((float)x[i], (float)y[i]);
        }
    }

protected void renderCurrentPath(boolean valid, boolean fill, boolean outline)
    {
    if(valid)
        {
        if(fill)
            {
            // Outline mode closes the area and strokes its edge instead of filling it.
            if(outline)
                {
                path.closePath();
                graphics_2d.draw(path);
                }
            else
                {
                // fill_rule 0 selects even-odd, so holes are left empty; any other value selects
                // non-zero winding.
                if(fill_rule == 0)
                    path.setWindingRule(java.awt.geom.GeneralPath.WIND_EVEN_ODD);
                else path.setWindingRule(java.awt.geom.GeneralPath.WIND_NON_ZERO);
                graphics_2d.fill(path);
                }
            }
        else graphics_2d.draw(path);
        // Reset after drawing so the next primitive starts from an empty path.
        path.reset();
        }
    }

protected void renderGeometry(DoubleGeometry geo, boolean outline)
    {
    int size = geo.size;
    double[] x = geo.x, y = geo.y;
    byte[] types = geo.types;

    boolean fill_path = false;
    boolean valid_path = false;
    // Codes 2 and 3 flush the pending path and start a stroked or filled one, 1 flushes, 4 closes
    // the current sub-path and starts another, 5 adds a line point and 6 a control point.
    for(int i=0; i<size; i++)
        {
        switch(types[i])
            {
            case 1:
                renderCurrentPath(valid_path, fill_path, outline);
                valid_path = false;
                break;
            case 2:
                renderCurrentPath(valid_path, fill_path, outline);
                path.reset();
                path.moveTo((float)x[i], (float)y[i]);
                valid_path = true;
                fill_path = false;
                break;
            case 3:
                renderCurrentPath(valid_path, fill_path, outline);
                path.reset();
                path.moveTo((float)x[i], (float)y[i]);
                valid_path = true;
                fill_path = true;
                break;
            case 4:
                path.closePath();
                path.moveTo((float)x[i], (float)y[i]);
                break;
            case 5:
                path.lineTo((float)x[i], (float)y[i]);
                break;
            case 6:
                // control points: one gives a quadratic, two a cubic curve
                if(types[i+1] == 5)
                    {
                    // Control point followed by an end point gives quadTo; i advances one extra
                    // step, so the loop continues after the end point.
                    path.quadTo((float)x[i], (float)y[i], (float)x[i+1], (float)y[i+1]);
                    i++;
                    }
                else if(types[i+2] == 5)
                    {
                    // Two control points then an end point give a cubic; i advances past both
                    // extra points.
                    path.curveTo((float)x[i], (float)y[i], (float)x[i+1], (float)y[i+1], (float)x[i+2], (float)y[i+2]);
                    i += 2;
                    }
                break;
            }
        }
    // Flushes the last primitive, since the data need not end with code 1.
    renderCurrentPath(valid_path, fill_path, outline);
    }

protected void renderMatrixGeometry(DoubleGeometry geo, boolean outline)
    {
    int backup_fill_rule = fill_rule;
    // j is the start of the next primitive, so each pass handles the range i to j-1.
    for(int i=0, j=0; i<geo.size; i=j)
        {
        j = geo.nextPrimitive(i+1);
        byte type = geo.types[i];
        persp_geo.clear();
        if(type == 2)
            {
            // Lines are widened in source coordinates before projection, so their width shrinks
            // and grows with the perspective.
            stroke_converter.convert(geo, i, j, persp_geo);
            matrix.apply(persp_geo);
            // Non-zero winding is forced so overlapping parts of the widened stroke are filled
            // rather than cancelled; the caller's rule is restored afterwards.
            fill_rule = 1;
            renderGeometry(persp_geo, false);
            fill_rule = backup_fill_rule;
            }
        else if(outline && (type == 3 || type == 4))
            {
            stroke_converter.convert(geo, i, j, persp_geo);
            matrix.apply(persp_geo);
            fill_rule = 1;
            renderGeometry(persp_geo, false);
            fill_rule = backup_fill_rule;
            }
        else if(type == 3)
            {
            // include the following sub-areas (holes) of the same area
            while(j < geo.size && geo.types[j] == 4)
                j = geo.nextPrimitive(j+1);
            // The area and its holes are copied as one unit, so the caller's fill rule can cut the
            // holes out after projection.
            persp_geo.copyFrom(geo, i, j-i);
            matrix.apply(persp_geo);
            renderGeometry(persp_geo, false);
            }
        }
    }

public void renderGeometry(DoubleGeometry geo)
    {
    // Choose perspective or direct rendering according to the mode set by the last setMatrix call.
    if(use_matrix) renderMatrixGeometry(geo, false);
    else renderGeometry(geo, false);
    }

public void renderGeometryOutline(DoubleGeometry geo)
    {
    if(use_matrix) renderMatrixGeometry(geo, true);
    else renderGeometry(geo, true);
    }

}
