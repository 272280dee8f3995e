/*
 * Draws one point symbol per feature of a street map layer, and provides hit zones, label
 * constraints, labels and hit tests for those symbols. A matcher built from the style definition
 * writes each feature's style into the shared symbol_style field. getSymbolPosition then turns the
 * feature shape into a screen point, optionally nudged so the symbol's draw area stays inside the
 * target box. Normally paintSymbols draws the symbols directly and records rectangular hit zones.
 * With symbolsAsLabels the symbols become labels in createLabels that compete with text labels,
 * and getFeatureAt then searches only the features whose symbol label was accepted. preparePaint
 * empties the hit zones and painted features before a pass, and the scratch geometries exist only
 * while a pass runs.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.labeling.LabelTag;
import com.galrodor.map.geomap.layout.street.style.SymbolStyle;
import com.galrodor.map.geomap.layout.street.style.SymbolStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.SymbolStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Every per-feature step reads symbol_style, which the matcher overwrites for each feature, so
 * getSymbolStyle must run before any helper that uses the painter, scale or rotation.
 */
public class StreetMapLayerSymbol extends StreetMapLayerFeature {
    /**
     * Single reused style object, refilled by symbol_style_matcher.getSymbolStyle for each feature
     * in every loop below.
     */
    SymbolStyle symbol_style = new SymbolStyle();

    SymbolStyleMatcher symbol_style_matcher = new SymbolStyleMatcher();

    /**
     * Stays null unless the definition has a hitString, and while it is null paintSymbols records
     * no hit zones.
     */
    StringTemplate hit_string_template = null;

    /**
     * Filled by paintSymbols, handed out by addHitZones, emptied in preparePaint and replaced in
     * clearMemory.
     */
    ObjectBuffer cur_hit_zones;
    /**
     * Features whose symbol label was added in createLabels; getFeatureAt searches this list
     * instead of the feature enumeration when symbols_as_labels is set.
     */
    ObjectBuffer paintedFeatures;

    /**
     * When set, paintSymbols and addLabelConstraints return at once and symbols are placed only as
     * labels in createLabels.
     */
    boolean symbols_as_labels = false;

    /**
     * Only created when symbols_as_labels is set and symbolDistance is positive; otherwise each
     * SymbolLabel is initialised with null.
     */
    LabelTag labelTag = null;

    boolean symbols_ = false;
    /**
     * When true, addLabelConstraints registers each symbol's draw area with the label matcher.
     */
    boolean prevent_label_overflow = true;
    /**
     * Lets a symbol label be added even when none of its text labels could be placed.
     */
    boolean allow_unlabeled_symbols = false;

    /**
     * The field starts false, but initStyle sets it from the definition with a default of true.
     */
    boolean shift_border_symbols = false;

    /**
     * Scratch point that receives the symbol position from getSymbolPosition; the label helpers
     * read it directly.
     */
    DoublePoint tmp_p = new DoublePoint();

    BoundingBox tmp_bb = new BoundingBox();

    /**
     * Allocated at the start of each painting, constraint, labeling or hit-test pass and recycled
     * to null at its end, so getSymbolPosition works only inside one of those passes.
     */
    DoubleGeometry tmpGeometry1 = null;
    /**
     * Used only during createLabels, where createTextLabel fills it with the geometry handed to
     * the label generator.
     */
    DoubleGeometry tmpGeometry2 = null;

    ObjectBuffer labeled_features = null;

    /**
     * Extra distance passed to the painter's isInside test in getFeatureAt; the default of 0 from
     * initStyle means no extra margin.
     */
    double hitTolerance = 0;

    public StreetMapLayerSymbol() {
        cur_hit_zones = new ObjectBuffer();
        paintedFeatures = new ObjectBuffer();
    }

    public void clearMemory(DrawPointTransformation transform) {
        cur_hit_zones = new ObjectBuffer();
        // don't clear paintedFeatures until they are really not needed.
    }

    /**
     * Reads the symbol settings after the superclass style. A definition with symbolsAsLabels true
     * but no positive symbolDistance leaves labelTag null.
     */
    public void initStyle(SDFNode def, StreamLocator locator) throws Exception {
        super.initStyle(def, locator);

        SymbolStyleMatcher matcher = new SymbolStyleMatcher();
        matcher.init(def, locator);
        setSymbolStyleMatcher(matcher);

        String hit_str = def.getString("hitString", null);
        if (hit_str != null) {
            // create the string template. Add the properties needed for the hit_string to the list of needed props
            hit_string_template = new StringTemplate(hit_str);
            // Each template parameter is registered as a property to load, so feature.properties
            // carries the values that hit_string_template.apply reads in paintSymbols.
            Enumeration param_names = hit_string_template.getParameterNames();
            while (param_names.hasMoreElements()) {
                addPropertyToLoad((String) param_names.nextElement());
            }
        }

        prevent_label_overflow = def.getBoolean("preventLabelOverflow", true);

        symbols_as_labels = def.getBoolean("symbolsAsLabels", false);

        allow_unlabeled_symbols = def.getBoolean("allowUnlabeledSymbols", false);

        // If symbols_as_labels and "symbolDistance" given, create label tag
        if (symbols_as_labels) {
            // For example, a symbolDistance of 12 gives a tag initialised with (0, 12, 0), while
            // the default 0 creates no tag.
            double symbolDistance = def.getDouble("symbolDistance", 0);
            if (symbolDistance > 0) {
                labelTag = new LabelTag();
                labelTag.init(0, symbolDistance, 0);
            }
        }

        shift_border_symbols = def.getBoolean("shiftBorderSymbols", true);

        hitTolerance = def.getDouble("hitTolerance", 0);
    }

    public void initLabeling(SDFNode def, LabelGeneratorMap label_generators) throws Exception {
        super.initLabeling(def, label_generators);
    }

    /**
     * Unregisters this layer from the matcher's resource notifications before the superclass
     * disposes.
     */
    public void dispose() {
        if (symbol_style_matcher != null)
            symbol_style_matcher.setResourcesLoadedListener(null);
        super.dispose();
    }

    /**
     * Replaces the matcher, adds its property names to the properties to load and registers this
     * layer for its resource-loaded notifications.
     */
    public void setSymbolStyleMatcher(SymbolStyleMatcher matcher) {
        symbol_style_matcher = matcher;

        addPropertiesToLoad(symbol_style_matcher.getPropertyNames());

        symbol_style_matcher.setResourcesLoadedListener(this);
    }

    /**
     * Wraps a single template in a fresh matcher as its default, then installs it like any other
     * matcher.
     */
    public void setSymbolStyleTemplate(SymbolStyleTemplate template) {
        SymbolStyleMatcher matcher = new SymbolStyleMatcher();
        matcher.setDefaultTemplate(template);
        setSymbolStyleMatcher(matcher);
    }

    public void enableAllowUnlabeledSymbols(boolean allow) {
        allow_unlabeled_symbols = allow;
    }

    /**
     * The zero minimums are assigned after the superclass call, so they override whatever sizes it
     * set.
     */
    protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector fs) {
        super.adjustFeatureSelector(transform, fs);

        // symbols are selected regardless of their bounding box size
        fs.min_bb_height = 0;
        fs.min_bb_width = 0;
    }

    /**
     * Before the style is initialised the extension is a fixed 50; afterwards the matcher decides.
     * The result is also stored in clipExtension.
     */
    public double getClipExtension(DrawPointTransformation transform) {
        clipExtension = styleInitialized ? symbol_style_matcher.getClipExtension(transform) : 50;
        return clipExtension;
    }

    /**
     * Runs before a new pass, so hit zones and painted features from the previous frame never mix
     * with the new ones.
     */
    public void preparePaint(RenderContext rc, RenderEngine engine, DrawPointTransformation transform) {
        super.preparePaint(rc, engine, transform);

        // the hit zones must be removed from the list
        if (cur_hit_zones.size > 0)
            cur_hit_zones.clear();

        if (paintedFeatures.size > 0)
            paintedFeatures.clear();
    }

    /**
     * Makes sure the style and matcher exist before the matcher is asked to load its resources.
     */
    public void loadResources(DrawPointTransformation transform) {
        if (!styleInitialized)
            super.checkInitStyle();

        // tell matcher to load resources
        symbol_style_matcher.loadResources();
    }

    /**
     * Writes the symbol's screen point into p and returns true, or returns false when the shape
     * yields no usable point. The caller must have filled symbol_style first and allocated
     * tmpGeometry1. The matrix is applied last, so any border shift is computed before
     * perspective.
     */
    protected boolean getSymbolPosition(RenderEngine engine, DrawPointTransformation transform, PerspectiveMatrix matrix,
            Feature feature, DoublePoint p) {
        boolean found;

        // Only the first element of the transformed shape is used; an empty result, or a first
        // element of a different type, means no position.
        transform.transformShape(feature.shape, tmpGeometry1);
        if ((tmpGeometry1.size < 1) || (tmpGeometry1.types[0] != 1)) {
            // no point found
            found = false;
        }
        else {
            p.x = tmpGeometry1.x[0];
            p.y = tmpGeometry1.y[0];

            // With shifting off, no containment check is made and points outside the target box
            // are still returned.
            if (shift_border_symbols) {
                BoundingBox target_bb = transform.getTargetBoundingBox();
                if (!target_bb.contains(p)) {
                    // we should not draw outside of the box
                    return false;
                }

                if (symbol_style.symbol_painter != null) {
                    symbol_style.symbol_painter.getDrawArea(p.x, p.y,
                            symbol_style.symbol_scale, symbol_style.symbol_rotation, tmp_bb);

                    // For example, with a target x of 0 and a draw area starting at -5, p.x grows
                    // by 0 - (-5) + 1 = 6, so the area then starts at 1.
                    if (tmp_bb.x < target_bb.x)
                        p.x += target_bb.x - tmp_bb.x + 1;
                    if (tmp_bb.y < target_bb.y)
                        p.y += target_bb.y - tmp_bb.y + 1;

                    // For example, with a target spanning 0 to 100 and a draw area spanning 90 to
                    // 110, p.x changes by 100 - 110 - 1 = -11, so the area then ends at 99.
                    if (tmp_bb.x + tmp_bb.dx > target_bb.x + target_bb.dx)
                        p.x += target_bb.x + target_bb.dx - tmp_bb.x - tmp_bb.dx - 1;
                    if (tmp_bb.y + tmp_bb.dy > target_bb.y + target_bb.dy)
                        p.y += target_bb.y + target_bb.dy - tmp_bb.y - tmp_bb.dy - 1;
                }
            }

            if (matrix != null)
                matrix.apply(p);

            found = true;
        }

        return found;
    }

    /**
     * The engine's matrix is set to null while drawing because getSymbolPosition already applies
     * it to each position; it is restored at the end.
     */
    public void paintSymbols(RenderContext rc, RenderEngine engine, DrawPointTransformation transform) {
        if ((symbols_as_labels) || (features.size == 0))
            return;

        // save the current perspective matrix and set it into engine
        PerspectiveMatrix matrix = engine.getMatrix();
        engine.setMatrix(null);

        setupRenderEngine(rc, engine, transform);

        tmpGeometry1 = DoubleGeometry.allocate();

        // Holds the feature_database lock for the whole loop over features.
        synchronized (feature_database) {
            int co;
            Feature feature;

            for (co = 0; co < features.size; co++) {
                feature = (Feature) features.obj[co];

                symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);

                // paint the symbol
                if (symbol_style.symbol_painter != null) {
                    // transform the feature geometry
                    if (getSymbolPosition(engine, transform, matrix, feature, tmp_p)) {
                        symbol_style.symbol_painter.paint(engine, tmp_p.x, tmp_p.y,
                                symbol_style.symbol_scale, symbol_style.symbol_rotation);

                        // Hit zones are skipped during fast rendering. Each zone is the painter's
                        // draw area at the final position.
                        if ((hit_string_template != null) && (!rc.isFastRendering())) {
                            // add hit zone
                            BoundingBox bb = new BoundingBox();
                            symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y,
                                    symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);

                            // The zone is the rectangle through the four corners of bb. For
                            // example, bb (10, 20, 8, 8) gives (10,20), (18,20), (18,28) and
                            // (10,28).
                            HitZone zone = new HitZone();
                            zone.newArea(bb.x, bb.y);
                            zone.addLinearCurve(bb.x + bb.dx, bb.y);
                            zone.addLinearCurve(bb.x + bb.dx, bb.y + bb.dy);
                            zone.addLinearCurve(bb.x, bb.y + bb.dy);
                            zone.item = feature;
                            zone.hit_string = hit_string_template.apply(feature.properties);
                            cur_hit_zones.addObject(zone);
                        }
                    }
                }
            }
        }

        tmpGeometry1.recycle();
        tmpGeometry1 = null;

        // restore the matrix in render engine
        engine.setMatrix(matrix);
    }

    /**
     * Copies references to the zones built by the latest paintSymbols; it does not rebuild them.
     */
    public void addHitZones(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, Vector hit_zones) {
        int co;
        for (co = 0; co < cur_hit_zones.size; co++)
            hit_zones.addElement(cur_hit_zones.obj[co]);
    }

    /**
     * Adds the draw area of every visible symbol as a constraint, so later labels avoid covering
     * symbols. Unlike paintSymbols, the engine keeps its matrix here; only the positions use it.
     */
    public void addLabelConstraints(RenderContext rc, RenderEngine engine, DrawPointTransformation transform,
            LabelMatcher matcher) {
        if ((!prevent_label_overflow) || (symbols_as_labels) || (features.size == 0))
            return;

        BoundingBox bb = new BoundingBox();

        // get the current perspective matrix
        PerspectiveMatrix matrix = engine.getMatrix();

        tmpGeometry1 = DoubleGeometry.allocate();

        synchronized (feature_database) {
            int co;
            Feature feature;

            for (co = 0; co < features.size; co++) {
                feature = (Feature) features.obj[co];

                symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);

                if (symbol_style.symbol_painter != null) {
                    if (getSymbolPosition(engine, transform, matrix, feature, tmp_p)) {
						// ask paintable for the bounding box of the symbol
                        symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y,
                                symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);

                        if (bb != null) {
                            LabelConstraint constraint = LabelConstraint.allocate();
                            constraint.setBB(bb);
                            matcher.addLabelConstraint(constraint);
                        }
                    }
                }
            }
        }

        tmpGeometry1.recycle();
        tmpGeometry1 = null;
    }

    /**
     * Creates all labels which will be printed by the current layer.
     * 
     * @param rc The current render context.
     * @param engine The engine to which should be drawn.
     * @param transform The transformation from the pixel coordinate system to the destination coordinate system
     * @param matcher The label matcher which is used for painting to the screen.
     */
    public void createLabels(RenderContext rc, RenderEngine engine, DrawPointTransformation transform,
            LabelMatcher matcher) {
        // Returns early when there are no features, during fast rendering unless label_at_motion
        // is set, or when labeling is off and symbols are not labels.
        if ((features.size == 0) || ((rc.isFastRendering()) && (!label_at_motion))
                || ((!symbols_as_labels) && (!rc.isLabelingEnabled())))
            return;

        // don't create labels for text and symbols if there is not symbols_as_labels and no label generators present
        int labelGenerators = getNumOfLabelGenerators();

        if ((!symbols_as_labels) && (labelGenerators == 0))
            return;

        // create list of all label generator entries enabled at this zoom level
        int cur_label_entries_num = 0;
        // The array is sized for all generators but filled only with entries active at
        // transform.detail_ppu. When labeling is disabled it stays null with a count of 0, so the
        // text loop below never runs.
        FeatureLabelGeneratorEntry[] cur_label_entries = null;
        if ((rc.isLabelingEnabled())) {
            cur_label_entries = new FeatureLabelGeneratorEntry[label_generators.size()];
            for (int co = 0; co < labelGenerators; ++co) {
                FeatureLabelGeneratorEntry generator_entry = getLabelGeneratorEntry(co, transform.detail_ppu);
                if (generator_entry != null)
                    cur_label_entries[cur_label_entries_num++] = generator_entry;
            }
        }

        // don't create labels for text and symbols if there is not symbols_as_labels and no text is active at this zoom level
        if ((!symbols_as_labels) && (cur_label_entries_num == 0))
            return;

        // get the current perspective matrix
        PerspectiveMatrix matrix = engine.getMatrix();

        synchronized (feature_database) {
            Feature feature;
            ObjectBuffer features;

            // sort the features for printing
            features = this.features;
            // With a sorter, features are labeled in sorted order; sorted_features is cleared once
            // labeling is done.
            if (sorter != null) {
                sorter.sort(this.features, sorted_features);
                features = sorted_features;
            }

            tmpGeometry1 = DoubleGeometry.allocate();
            tmpGeometry2 = DoubleGeometry.allocate();

            for (int co = 0; co < features.size; co++) {
                feature = (Feature) features.obj[co];

                // get the symbol style
                symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);

                // get the position of the symbol
                if (getSymbolPosition(engine, transform, matrix, feature, tmp_p)) {
                    // seems symbol lies in view
					// create symbol label
                    Label symbol_label = null;
                    // A symbol label that does not match causes the whole feature to be skipped,
                    // including its text labels.
                    if (symbols_as_labels) {
                        // create label and check if it could be added to the label beam
                        symbol_label = createSymbolLabel(rc, engine, matcher, tmp_p);
                        if (symbol_label == null)
                            continue;
                    }

                    // Set when at least one generator placed a text label for this feature.
                    boolean labeled_flag = false;

                    // walk through all labels
                    for (int co2 = 0; co2 < cur_label_entries_num; ++co2) {
                        // creates the string for the label
                        FeatureLabelGeneratorEntry generator_entry = cur_label_entries[co2];
                        // Null or empty strings produce no label for that generator.
                        String text = generator_entry.strFactory.getString(feature);
                        if ((text != null)
                                && (text.length() != 0)
                                && (createTextLabel(rc, engine, transform,
                                        matcher, generator_entry.generator, tmp_p, text)))
                            labeled_flag = true;
                    }

                    // matchLabel only tested the symbol label; it is committed here only if some
                    // text was placed or unlabeled symbols are allowed, and only then does
                    // getFeatureAt see the feature.
                    if (symbol_label != null) {
                        if ((allow_unlabeled_symbols) || (labeled_flag)) {
                            matcher.addLabel(symbol_label);
                            // add feature to list of painted features
                            paintedFeatures.addObject(feature);
                        }
                    }
                }
            }

            tmpGeometry1.recycle();
            tmpGeometry1 = null;
            tmpGeometry2.recycle();
            tmpGeometry2 = null;
        }

        // done labeling: clean up all remaining stuff
        if (sorter != null)
            sorted_features.clear();
    }

    /**
     * Returns a label with the painter, position, scale and draw area of the current symbol, or
     * null when there is no painter or the matcher rejects it. The label is not added to the
     * matcher here.
     */
    SymbolLabel createSymbolLabel(RenderContext rc, RenderEngine engine,
            LabelMatcher matcher, DoublePoint p) {
        // if we have no painter for drawing the symbol, it makes no sense creating a label for the symbol
        if (symbol_style.symbol_painter == null)
            return null;

        // get the size of the symbol from the painter
        BoundingBox bb = new BoundingBox();
        symbol_style.symbol_painter.getDrawArea(p.x, p.y,
                symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);

        // create the label
        SymbolLabel symbol_label = new SymbolLabel();
        symbol_label.init(null, labelTag);
        symbol_label.painter = symbol_style.symbol_painter;
        symbol_label.x = tmp_p.x;
        symbol_label.y = tmp_p.y;
        symbol_label.scale = symbol_style.symbol_scale;
        symbol_label.setBB(bb);

        // check for matching the symbol label at the matcher
        if (!matcher.matchLabel(symbol_label))
            return null;

        return symbol_label;
    }

    /**
     * Builds the anchor geometry for the text and lets the generator try its placements. The
     * result is true when the matcher accepted one of them.
     */
    boolean createTextLabel(RenderContext rc, RenderEngine engine,
            DrawPointTransformation transform, LabelMatcher matcher,
            LabelGenerator label_generator, DoublePoint p, String text) {
        // check if the generator is valid for the label
        if (!label_generator.validLabel(text))
            return false;

        // use dimension of symbol as additional offset
        double size = 0;

        if (symbol_style.symbol_painter != null) {
            // ask paintable for the bounding box of the symbol
            symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y,
                    symbol_style.symbol_scale, symbol_style.symbol_rotation, tmp_bb);

            tmpGeometry2.clear();
            tmpGeometry2.addPoint((byte) 10, tmp_bb.x, tmp_bb.y);
            tmpGeometry2.addPoint((byte) 10, tmp_bb.dx, tmp_bb.dy);

            // The offset is the larger side of the draw area; for example, a 24 by 16 area gives
            // 24, which a generalMagnification of 2 turns into 12.
            if (tmp_bb.dx > tmp_bb.dy)
                size = tmp_bb.dx;
            else
                size = tmp_bb.dy;
        }
        else {
            // Without a painter the anchor is the bare position and the offset stays 0.
            tmpGeometry2.clear();
            tmpGeometry2.newPoint(tmp_p.x, tmp_p.y);
        }

        label_generator.startLabeling(rc, engine, transform, tmpGeometry2, text, size / transform.generalMagnification);

        return matcher.addFirstMatching(label_generator);
    }

    /**
     * Returns the first feature whose symbol contains (x, y) within hitTolerance. The result is
     * null if the style is not initialised, nothing is hit, or the enumeration is null.
     */
    public Feature getFeatureAt(RenderContext rc, RenderEngine engine, DrawPointTransformation transform,
            double x, double y, double distance) {
        if (!styleInitialized) return null;

        synchronized (feature_database) {
            FeatureEnumeration fe = null;
            if (!symbols_as_labels) {
                fe = getFeatures(transform);
                if (fe == null) return null;
            }

            int co = 0;
            Feature feature;
            Feature found_object = null;

            tmpGeometry1 = DoubleGeometry.allocate();

            // get the current perspective matrix
            PerspectiveMatrix matrix = engine.getMatrix();

            // with symbols as labels only the painted features are searched
            for ( ; (fe != null) || (co < paintedFeatures.size); ) {
                // In normal mode the loop runs until nextFeature returns null; with symbols as
                // labels fe stays null and the loop walks paintedFeatures by index.
                if (fe != null) {
                    feature = fe.nextFeature();
                    if (feature == null) break;
                }
                else {
                    feature = (Feature) paintedFeatures.obj[co];
                    ++co;
                }

                symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);

                if (symbol_style.symbol_painter == null)
                    continue;

                // get the position of the symbol
                if (!getSymbolPosition(engine, transform, matrix, feature, tmp_p))
                    continue;

                // The first hit wins, so when symbols overlap the iteration order decides which
                // feature is returned.
                if (symbol_style.symbol_painter.isInside(tmp_p.x, tmp_p.y,
                        symbol_style.symbol_scale, symbol_style.symbol_rotation, x, y, hitTolerance)) {
                    // found object
                    found_object = feature;
                    break;
                }
            }

            // The scratch geometry is recycled before returning, while the lock is still held.
            tmpGeometry1.recycle();
            tmpGeometry1 = null;

            return found_object;
        }
    }
}
