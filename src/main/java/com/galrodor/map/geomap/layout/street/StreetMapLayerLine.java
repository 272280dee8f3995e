/*
 * Draws line features of a street map layer in separate passes for borders, fills, centers or
 * arrows, and labels, and also finds the line feature under a screen point. Each paint pass first
 * allocates pooled worker geometries into the shared _geometry fields. It then walks the loaded
 * features under the feature_database lock and projects each shape, or only its segments on level
 * z, into _geometry1. Next it writes the feature's style into the shared line_style and hands the
 * geometry to the render engine. The helpers read those shared fields, so they only work inside a
 * pass after fillGeometry has succeeded. Precision and minimum-size settings, given in pixels, are
 * converted to map units to narrow feature selection and loading at the current scale.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.PolylineSplitter;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.LineStyle;
import com.galrodor.map.geomap.layout.street.style.LineStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.LineStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.holder.IntHolder;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * This class represents the most common type of a street map layer.
 * It renders geometry feature sets using center, border, arrows and fill styles
 * depending on the feature type and the map scale. It uses label generators
 * to draw labels and has all other features of the StreetMapLayerFeature class
 */
public class StreetMapLayerLine extends StreetMapLayerFeature {

   // Style parameters
   protected            LineStyle                              line_style = new LineStyle();
   /**
    * Stays null until setLineStyleMatcher runs, directly or through initStyle or
    * setLineStyleTemplate; every paint, label and hit-test path dereferences it.
    */
   protected            LineStyleMatcher                       line_style_matcher = null;
   
   /**
    * Each *_at_motion flag decides whether its pass still runs while the context reports fast
    * rendering; all default to true and are overwritten from the properties in initStyle.
    */
   protected            boolean                                fill_at_motion = true;
   protected            boolean                                border_at_motion = true;
   protected            boolean                                center_at_motion = true;
   protected            boolean                                arrow_at_motion = true;

   protected            BoundingBox                            feature_bb = new BoundingBox();

   /**
    * Pixel size that adjustFeatureSelector divides by detail_ppu to get the selector's minimum
    * bounding-box width and height in map units.
    */
   protected            double                                 min_bounding_box = 1.0; // in px
   /**
    * Divides quality_ppu to give the precision for selection and loading, e.g. quality_ppu 4 with
    * draw_precision 2 gives 2; it is also handed to the transform before each pass.
    */
   protected            double                                 draw_precision = 1; // in px

   // Worker DoubleGeometries
   private                     DoubleGeometry                   _geometry1 = new DoubleGeometry();
   /**
    * _geometry2 holds level-filtered untransformed segments, the perspective-transformed label
    * input, or the dashed arrow pieces; _geometry3 holds one arrow outline at a time. Each pass
    * replaces these instances with pooled ones.
    */
   private                     DoubleGeometry                   _geometry2 = new DoubleGeometry();
   private                     DoubleGeometry                   _geometry3 = new DoubleGeometry();
   
   /**
    * Initialize the layer with the passed SDFNode and StreamLocator
    * @param   props Information about the layer
    * @param   locator A StreamLocator to find all relevant linked streams
    * @see com.galrodor.sdf.SDFNode
    * @see com.galrodor.map.geomap.util.locator.StreamLocator
    *
    */  
   public void init(SDFNode props, StreamLocator locator) throws Exception {
      // The base class is initialized first, then the pixel settings are read, defaulting to 1 px.
      super.init(props, locator);

      draw_precision = props.getDouble("drawPrecision", 1);
      min_bounding_box = props.getDouble("minWidth", 1);
   }
   
   protected void initStyle(SDFNode props, StreamLocator locator) throws Exception {
      
      super.initStyle(props, locator);
   
      border_at_motion = props.getBoolean("borderAtMotion", true);
      fill_at_motion = props.getBoolean("fillAtMotion", true);
      center_at_motion = props.getBoolean("centerAtMotion", true);
      arrow_at_motion = props.getBoolean("arrowAtMotion", true);

      draw_precision = props.getDouble("drawPrecision", 1);
      min_bounding_box = props.getDouble("minWidth", 1);
      
      // Prepare style matcher
      LineStyleMatcher matcher = new LineStyleMatcher();
      matcher.init(props, locator);
      setLineStyleMatcher(matcher);
   }
   
   public void setPrecision(double precision) {
      draw_precision = precision;
   }
   
   public void setMinBouningBoxSize(double size) {
      min_bounding_box = size;
   }
   
   public void setLineStyleMatcher(LineStyleMatcher matcher) {
      line_style_matcher = matcher;
      // For arrows the splitter uses two alternating lengths: an enabled piece for the arrow and a
      // disabled gap. Only the enabled flags are fixed here, because paintArrows fills in the
      // lengths from each feature's style.
      if (line_style_matcher.hasArrow()) {
         splitLengths = new double[2];
         splitEnabled = new boolean[2];
         splitEnabled[0] = true;
         splitEnabled[1] = false;
      }         
      // Requests loading of every property the matcher names, so getLineStyle can read them from
      // the loaded features.
      addPropertiesToLoad(line_style_matcher.getPropertyNames());
   }
   
   public void setLineStyleTemplate(LineStyleTemplate templateArg) {
      // Wraps a single template as the default of a fresh matcher, which gets no properties of its
      // own.
      LineStyleMatcher matcher = new LineStyleMatcher();
      matcher.setDefaultTemplate(templateArg);
      setLineStyleMatcher(matcher);
   }
   
   protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector selector) {
      super.adjustFeatureSelector(transform, selector);
      // With a null transform only the base class adjustments apply.
      if (transform != null) {

         // E.g. min_bounding_box 1 px at detail_ppu 10 gives 0.1 map units for both minimum width
         // and height.
         double min_bb = min_bounding_box / transform.detail_ppu;
         double draw_ppu = transform.quality_ppu / draw_precision;

         selector.min_bb_height = min_bb;
         selector.min_bb_width = min_bb;
         selector.precision = draw_ppu;

      }
   }
   
   protected void adjustFeatureLoadRequest(DrawPointTransformation transform, FeatureLoadRequest request) {
      super.adjustFeatureLoadRequest(transform, request);
      // Uses the same precision formula as adjustFeatureSelector, so loading and selection agree.
      request.precision = transform.quality_ppu / draw_precision;
   }
   
   protected void setupRenderEngine(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
      super.setupRenderEngine(context, engine, transform);
      // Join rule 0 is used during fast rendering unless high quality at motion is requested;
      // otherwise join rule 1.
      if (context.isFastRendering() && !high_quality_at_motion) {
         engine.setJoinRule(0);
      } else {
         engine.setJoinRule(1);
      }
   }
   
   public double getClipExtension(DrawPointTransformation transform) {
      // Before the style is initialized a fixed 50 is returned. The result is also stored in
      // clipExtension.
      clipExtension = styleInitialized ? line_style_matcher.getClipExtension(transform) : 50;
      return clipExtension;
   }
   
   public void paintBorders(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
      // The pass runs only if the matcher defines borders, it is not suppressed during motion, and
      // features are loaded.
      if (line_style_matcher.hasBorder() && (!context.isFastRendering() || border_at_motion) && features.size != 0) {
         setupRenderEngine(context, engine, transform);
         
         // For levels above zero, when not rendering fast, join and cap rules are set to 1 and 0.
         if (!context.isFastRendering() && z > 0) {
            engine.setJoinCapRule(1, 0);
         }

         // Fresh pooled workers for fillGeometry and filterGeometry, which write into these
         // fields.
         _geometry1 = DoubleGeometry.allocate();
         _geometry2 = DoubleGeometry.allocate();

         // Features are read under the feature_database lock, the same lock every pass and
         // getFeatureAt here holds.
         synchronized(feature_database) {

            transform.setDrawPrecision(draw_precision);
            for(int ci=0; ci < features.size; ci++) {
               Feature un_feature = (Feature) features.obj[ci];
               // At level 0 every feature is considered; at other levels only features with flag
               // bit 8, the only ones fillGeometry checks for a "level" property.
               if ((z == 0) || ((un_feature.flags & 8) != 0)) {
                  if (fillGeometry(transform, un_feature, z)) {
                     // The style goes into the shared line_style, which paintBorder reads.
                     line_style_matcher.getLineStyle(un_feature, transform, line_style);
                     if (line_style.border_color != null) {
                        paintBorder(context, engine, transform, z);
                     }
                  }
               }
            }

         }
         
         // The workers go back to the pool and the fields are cleared; the next pass allocates new
         // ones.
         _geometry1.recycle();
         _geometry1 = null;
         _geometry2.recycle();
         _geometry2 = null;
      }
   }

   /**
    * Draws _geometry1 at the line width with the style's border width. Dashed borders scale the
    * dash distance by border width, e.g. 3 × 2 px gives 6 px segments. Afterwards polyline style
    * and join rule go back to 0 and 1, and border width to 0 so later passes draw without a
    * border.
    */
   public void paintBorder(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
      engine.setPolylineWidth(line_style.width);
      engine.setBorderWidth(line_style.border_width);
      engine.setColor(line_style.border_color);
      if (line_style.border_dash_distance > 0) {
         engine.setPolylineStyle(1);
         engine.setPolylineSegmentLength(line_style.border_dash_distance * line_style.border_width);
         engine.setJoinCapRule(0, 0);
         engine.renderGeometry(_geometry1);
         engine.setPolylineStyle(0);
         engine.setJoinRule(1);
      } else {
         engine.renderGeometry(_geometry1);
      }
      engine.setBorderWidth(0);
   }
   
   public void paintFills(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
      if (line_style_matcher.hasFill() && (!context.isFastRendering() || fill_at_motion) && features.size != 0) {
         setupRenderEngine(context, engine, transform);
         _geometry1 = DoubleGeometry.allocate();
         _geometry2 = DoubleGeometry.allocate();

         synchronized(feature_database) {

            transform.setDrawPrecision(draw_precision);
            for(int ci=0; ci < features.size; ci++) {
               Feature un_feature = (Feature) features.obj[ci];
               if ((z == 0) || ((un_feature.flags & 8) != 0)) {
                  if (fillGeometry(transform, un_feature, z)) {
                     line_style_matcher.getLineStyle(un_feature, transform, line_style);
                     if (line_style.fill_color != null) {
                        // paintFill does not set the width itself, so it is set here from the
                        // style just fetched.
                        engine.setPolylineWidth(line_style.width);
                        paintFill(context, engine);
                     }
                  }
               }
            }

         }
         
         _geometry1.recycle();
         _geometry1 = null;
         _geometry2.recycle();
         _geometry2 = null;
      }
   }

   /**
    * Collects into _geometry2 the untransformed segments whose level equals z and reports whether
    * any point was collected. A DoubleGeometryShape is read directly; other shapes are first
    * copied into _geometry1, which fillGeometry overwrites only after this returns.
    */
   boolean filterGeometry(Feature un_feature, int defLevel, int z)
   {
      DoubleGeometry src = null;
      if (un_feature.shape instanceof DoubleGeometryShape) {
         DoubleGeometryShape dgShape = (DoubleGeometryShape) un_feature.shape;
         src = dgShape;
      } else {
         un_feature.shape.getGeometry(_geometry1);
         src = _geometry1;
      }
      _geometry2.setSize(0);
      int ptNumOld = 0;
      // Collect the segments lying on level z
      for(int i=0; i<un_feature.segmentProperties.length && ptNumOld < src.size; i++) {
         // The returned index ends the segment starting at ptNumOld, as the copy length ptNum -
         // ptNumOld shows.
         int ptNum = src.nextSegment(ptNumOld + 1);
         // A segment without its own "level" takes the feature's level, e.g. levels [0, none, 1]
         // with default 0 and z 0 keep the first two segments.
         int level = defLevel;
         IntHolder holder = (IntHolder) un_feature.segmentProperties[i].getProperty("level");
         if (holder != null) {
            level = holder.value;
         }
         if (level == z) {
            _geometry2.copyFrom(src, ptNumOld, (ptNum - ptNumOld));
         }
         ptNumOld = ptNum;
      }
      return _geometry2.size > 0;
   }
   
   /**
    * Projects into _geometry1 what belongs on level z and returns false when nothing does or the
    * projection is empty. Features without flag bit 8 appear only on level 0. Flagged features
    * take their "level" property, default 0, for the whole shape, or filter per segment when
    * segment properties exist.
    */
   boolean fillGeometry(DrawPointTransformation transform, Feature un_feature, int z)
   {
      int flags = un_feature.flags;
      if ((flags & 8) == 0) {
         if (z == 0) {
            transform.transformShape(un_feature.shape, _geometry1);
            return _geometry1.size > 0;
         } else { 
            return false;
         }
      } else {
         int defLevel = 0;
         IntHolder holder = (IntHolder) un_feature.properties.getProperty("level");
         if (holder != null) {
            defLevel = holder.value;
         }
         if (un_feature.segmentProperties == null) {
            if (defLevel == z) {
               transform.transformShape(un_feature.shape, _geometry1);
               return _geometry1.size > 0;
            } else {
               return false;
            }
         } else {
            if (filterGeometry(un_feature, defLevel, z)) {
               // Only the segments kept in _geometry2 are transformed, not the whole shape.
               transform.transformGeometry(_geometry2, _geometry1);
               return _geometry1.size > 0;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Draws _geometry1 in the fill color at the width set by the caller. Dashes are scaled by the
    * line width, e.g. 2 × 8 px gives 16 px segments. The dashed branch restores polyline style 0
    * and join rule 1 afterwards.
    */
   void paintFill(RenderContext context, RenderEngine engine) {
      if (line_style.fill_dash_distance > 0) {
         engine.setPolylineStyle(1);
         engine.setPolylineSegmentLength(line_style.fill_dash_distance * line_style.width);
         engine.setJoinCapRule(0, 0);
         engine.setColor(line_style.fill_color);
         engine.renderGeometry(_geometry1);
         engine.setPolylineStyle(0);
         engine.setJoinRule(1);
      } else {
         engine.setColor(line_style.fill_color);
         engine.renderGeometry(_geometry1);
      }
   }

   
   public void paintCenters(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
      // Centers and arrows share one pass, gated by center_at_motion and run when the matcher has
      // either.
      if ((!context.isFastRendering() || center_at_motion) && (line_style_matcher.hasCenter() || line_style_matcher.hasArrow()) && features.size != 0) {
         setupRenderEngine(context, engine, transform);
         transform.setDrawPrecision(draw_precision);

         _geometry1 = DoubleGeometry.allocate();
         _geometry2 = DoubleGeometry.allocate();
         _geometry3 = DoubleGeometry.allocate();

         synchronized(feature_database) {

            for(int ci=0; ci < features.size; ci++) {
               Feature un_feature = (Feature) features.obj[ci];
               if ((z == 0) || ((un_feature.flags & 8) != 0)) {
                  if (fillGeometry(transform, un_feature, z)) {
                     line_style_matcher.getLineStyle(un_feature, transform, line_style);
                     // A feature with a center color gets only its center; arrows are drawn only
                     // when the center color is null.
                     if (!((line_style.center_color == null) && (line_style.arrow_color == null))) {
                        if (line_style.center_color != null) {
                           paintCenter(context, engine);
                        } else {
                           paintArrows(context, engine);
                        }
                    }
                  }
               }
            }

         }
         
         _geometry1.recycle();
         _geometry1 = null;
         _geometry2.recycle();
         _geometry2 = null;
         _geometry3.recycle();
         _geometry3 = null;
      }
   }
   
   /**
    * Created in setLineStyleMatcher only when the matcher has arrows; paintArrows writes the
    * lengths per feature.
    */
   double[] splitLengths = null;
   boolean[] splitEnabled = null;

   /**
    * Dashes _geometry1 into _geometry2 as enabled pieces of full_length separated by gaps of
    * arrow_dist, then draws one arrowhead outline on each piece. The join and cap rules are saved
    * first so that the shaft settings can be undone.
    */
   void paintArrows(RenderContext context, RenderEngine engine) {

      int joinRule = engine.getJoinRule();
      int capRule = engine.getCapRule();

      engine.setColor(line_style.arrow_color);
      boolean hasShaft = (line_style.arrow_shaft_length > 0) && (line_style.arrow_shaft_width > 0);
      if (hasShaft) {
         engine.setJoinCapRule(0, 0);
         engine.setPolylineWidth(line_style.arrow_shaft_width);
      }

      double arrow_width = line_style.arrow_width;
      double arrow_length = line_style.arrow_length;
      double arrow_shaft_length = hasShaft ? line_style.arrow_shaft_length : 0;
      double full_length = arrow_length + arrow_shaft_length;

      splitLengths[0] = full_length;
      splitLengths[1] = line_style.arrow_dist;

      // Each enabled piece ends up as a pair of consecutive points in _geometry2, which the loop
      // below reads two at a time.
      PolylineSplitter.dashPolylines(
         _geometry1, _geometry2, 
         line_style.arrow_dist / 3.0,
         false,
         splitLengths,
         splitEnabled,
         false
      );

      // The type codes stay the same for every arrow, so the loop changes only coordinates.
      _geometry3.setSize(hasShaft ? 6 : 4);
      _geometry3.types[0] = 3;
      _geometry3.types[1] = 5;
      _geometry3.types[2] = 5;
      _geometry3.types[3] = 5;
      if (hasShaft) {
         _geometry3.types[4] = 2;
         _geometry3.types[5] = 5;
      }

      // Fraction of a piece taken by the shaft, e.g. shaft 6 and head 4 give full 10 and midScale
      // 0.6, so the head base lies 60% of the way from x1.
      double midScale = arrow_shaft_length / full_length;
      for(int i=0; i<_geometry2.size; i+=2) {
         double x1 = _geometry2.x[i];
         double y1 = _geometry2.y[i];
         double x2 = _geometry2.x[i + 1];
         double y2 = _geometry2.y[i + 1];
         double dx = x2 - x1;
         double dy = y2 - y1;
         double len = Math.sqrt(dx * dx + dy * dy);
         // Pieces no longer than half the full length are skipped, e.g. 5 px or less when
         // full_length is 10.
         if (len <= 0.5 * full_length) {
            continue;
         }
         double mx = (1.0 - midScale) * x1 + x2 * midScale;
         double my = (1.0 - midScale) * y1 + y2 * midScale;
         // s scales the direction to half the arrow width; (-wdy, wdx) is perpendicular to it, so
         // points 0 and 2 are the base corners on either side of (mx, my).
         double s = 0.5 * arrow_width / len;
         double wdx= dx * s, wdy= dy * s;
         _geometry3.x[0] = mx - wdy;
         _geometry3.y[0] = my + wdx;
         // Point 1 sits 20% of the way from the base toward the tip at x2, y2.
         _geometry3.x[1] = 0.8 * mx + 0.2 * x2;
         _geometry3.y[1] = 0.8 * my + 0.2 * y2;
         _geometry3.x[2] = mx + wdy;
         _geometry3.y[2] = my - wdx;
         _geometry3.x[3] = x2;
         _geometry3.y[3] = y2;
         if (hasShaft) {
            // The shaft runs from the piece start to halfway between the head base and the tip.
            _geometry3.x[4] = x1;
            _geometry3.y[4] = y1;
            _geometry3.x[5] = (mx + x2) * 0.5;
            _geometry3.y[5] = (my + y2) * 0.5;
         }

         engine.renderGeometry(_geometry3);
      }

      // The saved join and cap rules are restored only when the shaft changed them.
      if (hasShaft) {
         engine.setJoinCapRule(joinRule, capRule);
      }
   }

   void paintCenter(RenderContext context, RenderEngine engine) {
      engine.setPolylineWidth(line_style.center_width);
      engine.setColor(line_style.center_color);
      if (line_style.center_dash_distance > 0) {
         engine.setPolylineStyle(1);
         engine.setPolylineSegmentLength(line_style.center_dash_distance * line_style.center_width);
         engine.setJoinCapRule(0, 0);
         engine.renderGeometry(_geometry1);
         engine.setPolylineStyle(0);
         engine.setJoinRule(1);
      } else {
         engine.renderGeometry(_geometry1);
      }
   }
   
   public void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher) {
      // Returns before allocating workers when no label generator exists, so nothing needs
      // recycling.
      if ((!context.isFastRendering() || label_at_motion) && features.size != 0) {
         int co;
         int numLabelGenerators = getNumOfLabelGenerators();
         if (numLabelGenerators == 0) {
            return;
         }
         transform.setDrawPrecision(draw_precision);
         _geometry1 = DoubleGeometry.allocate();
         _geometry2 = DoubleGeometry.allocate();
         for(co = 0; co < numLabelGenerators; co++)
            {
            // The entry is chosen for the current detail_ppu and may be null, in which case the
            // generator is skipped.
            StreetMapLayerFeature.FeatureLabelGeneratorEntry generator_entry = getLabelGeneratorEntry(co, transform.detail_ppu);
            if (generator_entry != null) {
               FeatureStringFactory str_fac = generator_entry.strFactory;
               LabelGenerator generator = generator_entry.generator;
               synchronized(feature_database) {

                  // Unlike the paint passes, every feature is offered here with no level
                  // filtering; features whose factory yields null text are skipped.
                  for(int ci=0; ci < features.size; ci++) {
                     Feature un_feature = (Feature) features.obj[ci];
                     String txt = str_fac.getString(un_feature);
                     if (txt != null) {
                        createLabels(context, engine, transform, matcher, generator, un_feature, txt);
                     }
                  }
               }
            }
         }

         _geometry1.recycle();
         _geometry1 = null;
         _geometry2.recycle();
         _geometry2 = null;
      }
   }

   /**
    * Does nothing for empty text or text the generator rejects. With a perspective matrix, the
    * shape is transformed into _geometry2, the matrix is applied, and the result is clipped into
    * _geometry1; otherwise it is transformed straight into _geometry1. The line width is passed
    * divided by generalMagnification, and the generator is then registered with the matcher.
    */
   void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher, LabelGenerator label_generator, Feature un_feature, String label) {

      if ((label != null) && (label.length() != 0) && (label_generator.validLabel(label))) {

         line_style_matcher.getLineStyle(un_feature, transform, line_style);

         PerspectiveMatrix matrix = engine.getMatrix();
         if (matrix != null) 
         {
            transform.transformShape(un_feature.shape, _geometry2);
            matrix.apply(_geometry2);
            transform.getClippingEngine().clip(_geometry2, _geometry1);
         }
         else
         {
            transform.transformShape(un_feature.shape, _geometry1);
         }

         label_generator.startLabeling(context, engine, transform, _geometry1, label, line_style.width / transform.generalMagnification);
         matcher.addFirstMatching(label_generator);        

      }
   }
   
   /**
    * Returns null before the style is initialized. Otherwise it searches a square of side 2 ×
    * min_dist around (x, y), e.g. clip extension 5 and tolerance 3 give a 16 × 16 box from x - 8,
    * y - 8. This box is inverse-transformed into map space and clips every selector.
    */
   public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transform, double x, double y, double tolerance) {
      if (!styleInitialized) {
         return null;
      }

      transform.setDrawPrecision(draw_precision);

      double min_dist = line_style_matcher.getClipExtension(transform) + tolerance;
      BoundingRegion bb = new BoundingRegion();
      transform.inverseTransformBoundingBox(new BoundingBox(x - min_dist, y - min_dist, 2.0 * min_dist, 2.0 * min_dist), bb);

      FeatureSelector[] selectors = getFeatureSelectors(transform);

      for(int i=0; i<selectors.length; i++) {
         selectors[i].bounding_boxes.clip(bb);
      }

      DoubleGeometry tmpGeo = DoubleGeometry.allocate();
      synchronized(feature_database) {
         FeatureEnumeration features = feature_database.getFeatures(selectors);
   
         // With no enumeration the worker is recycled before returning null.
         if (features == null) {
            tmpGeo.recycle();
            return null;
         }
   
         // The local enumeration hides the features field. The first feature within half its line
         // width plus tolerance wins, e.g. width 6 and tolerance 3 accept distances up to 6;
         // Double.MAX_VALUE means no distance was found.
         for(Feature feature=features.nextFeature(); feature != null; feature=features.nextFeature()) {
   
            line_style_matcher.getLineStyle(feature, transform, line_style);
   
            double distance = getDistance(context, transform, feature.shape, x, y, tmpGeo);
            if ((distance == Double.MAX_VALUE) || (distance > line_style.width / 2 + tolerance)) {
               continue; 
            }
            tmpGeo.recycle();
            return feature;
         }

      }

      tmpGeo.recycle();
      return null;
   }
   
   /**
    * Projects the shape into the caller's tmpGeo and measures the distance from (x, y) in draw
    * coordinates; the caller owns and recycles tmpGeo.
    */
   protected double getDistance(RenderContext context, DrawPointTransformation transform, Shape shape, double x, double y, DoubleGeometry tmpGeo) {
      transform.transformShape(shape, tmpGeo);
      double distance = GeometryUtils.getGeometryDistance(tmpGeo, false, true, false, x, y);
      return distance;
   }
}
