/*
 * Builds a street-map layer that picks features out of a feature database by type or pattern,
 * fetches them for each paint and keeps label generators for them. init creates one selector per
 * comma-separated type, or one from a pattern, and setFeatureSelectors pairs each selector with a
 * load request. preparePaint adjusts those shared selectors to the current transformation, fills
 * the features buffer and may cancel rendering by density. It then records z-levels and runs
 * initStyle once, using props saved by init. Properties to load are collected from init, labeling
 * and style, and cached as an array that is rebuilt after each addition.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Vector;

public class StreetMapLayerFeature
 extends MapLayer
 implements StreetMapLayerDatabase
{
 
/**
 * Parallel to feature_load_requests; both arrays are replaced together by setFeatureSelectors.
 */
protected FeatureSelector feature_selectors[] = null;
protected FeatureLoadRequest[] feature_load_requests = null;

// for labeling
protected LabelGeneratorMap label_generator_map = null;
protected Vector label_generators = new Vector();
protected String tooltip_generator_name = null;
protected String tooltip_key = null;

protected Vector properties_to_load = new Vector();
/**
 * Cached copy of properties_to_load; null means stale, and adjustFeatureLoadRequest rebuilds it on
 * demand.
 */
protected String[] properties_to_load_array = null;

protected FeatureDatabase feature_database = null;
protected ObjectBuffer features = new ObjectBuffer();

String label_order_property = null;
protected boolean sorted = false;
FeatureSorter sorter = null;
protected ObjectBuffer sorted_features = new ObjectBuffer();

/**
 * A value of zero turns the density check in preparePaint off.
 */
protected double featureDensity = 0;
protected boolean styleInitialized = false;

/**
 * Props and locator kept from init until checkInitStyle consumes them on the first paint that
 * finds features.
 */
private SDFNode storedProps = null;
private StreamLocator storedLocator = null;

public void init(SDFNode props, StreamLocator locator) throws Exception {
  super.init(props, locator);
  
  SDFNode features_props = props.getSDFNode("features", null);
  // With no features node, storedProps stays null, so checkInitStyle only sets the flag and
  // featureDensity keeps zero.
  if (features_props == null) {
    setFeatureSelectors(new FeatureSelector[0]);
  } else {
    String type_str = features_props.getString("type", null);

    FeatureSelector feature_selectors[];
    if (type_str != null) {
      // The pooled tokenizer serves both the type list and loadProperties, and is recycled once
      // both are read.
      SDFStringTokenizer st = SDFStringTokenizer.allocate();
      st.reset(type_str, ",");
      // For example "road,rail" gives two selectors with type_pattern "road" and "rail".
      int type_num = st.countTokens();
      feature_selectors = new FeatureSelector[type_num];
      for (int i = 0; i < type_num; i++) {
        feature_selectors[i] = new FeatureSelector();
        feature_selectors[i].type_pattern = st.nextToken();
      }

      // loadProperties is read only in the type branch, not in the pattern branch.
      String load_props = features_props.getString("loadProperties", null);
      if (load_props != null) {
        st.reset(load_props, ",");
        while (st.hasMoreTokens()) {
          addPropertyToLoad(st.nextToken());
        }
      }
      st.recycle();
    } else {
      String pattern_str = features_props.getString("pattern");
      feature_selectors = new FeatureSelector[1];
      feature_selectors[0] = new FeatureSelector();
      feature_selectors[0].setPattern(pattern_str);
    }

    setFeatureSelectors(feature_selectors);

    // style is initialized lazily on first paint
    storedProps = props;
    storedLocator = locator;

    featureDensity = props.getDouble("featureDensity", 0.0);
  }
}

public void setFeatureSelectors(FeatureSelector feature_selectors[]) {
  this.feature_selectors = feature_selectors;
  // Each load request wraps the selector at the same index, so the two arrays stay aligned.
  feature_load_requests = new FeatureLoadRequest[feature_selectors.length];
  for (int i = 0; i < feature_selectors.length; i++) {
    feature_load_requests[i] = new FeatureLoadRequest(feature_selectors[i]);
  }
}

/**
 * The prefix of labelOrderType picks the sort kind and an "up" suffix sets the sorter's direction
 * flag, so "integer_up" gives order type 1 with label_order_up true. Adding the order property
 * clears the cached array so later load requests fetch it.
 */
protected void initStyle(SDFNode props, StreamLocator locator) throws Exception {
  if (!styleInitialized) {
    label_order_property = props.getString("labelOrderProperty", null);
    if (label_order_property != null) {
      String label_order_type = props.getString("labelOrderType", null);
      int order_type = 0;
      if (label_order_type.startsWith("integer")) {
        order_type = 1;
      } else if (label_order_type.startsWith("float")) {
        order_type = 2;
      } else {
        props.throwException("unknown order type '" + label_order_type + "'");
      }

      boolean label_order_up = label_order_type.endsWith("up");
      sorter = new FeatureSorter(label_order_property, order_type, label_order_up);
      addPropertyToLoad(label_order_property);
    } else {
      sorter = null;
    }
  }
}

/**
 * Drops the fetched and sorted features by swapping in fresh buffers instead of clearing the old
 * ones.
 */
public void clearMemory(DrawPointTransformation transform) {
  features = new ObjectBuffer();
  sorted_features = new ObjectBuffer();
}

public void setFeatureDatabase(FeatureDatabase database) {
  feature_database = database;
}

/**
 * Mutates the shared selectors in place and returns the same array, so callers see the current
 * transformation's bounds.
 */
public FeatureSelector[] getFeatureSelectors(DrawPointTransformation transform) {
  for (int i = 0; i < feature_selectors.length; i++) {
    adjustFeatureSelector(transform, feature_selectors[i]);
  }
  return feature_selectors;
}

public boolean matches(Feature feature) {
  for (int i = 0; i < feature_selectors.length; i++) {
    FeatureSelector selector = feature_selectors[i];
    // Passing null strips the bounding boxes and minimum sizes from the shared selector, so
    // matching here has no spatial limit.
    adjustFeatureSelector(null, selector);
    if (selector.matches(feature)) return true;
  }
  return false;
}


public FeatureLoadRequest[] getFeatureLoadRequests(DrawPointTransformation transform) {
  for (int i = 0; i < feature_load_requests.length; i++) {
    adjustFeatureLoadRequest(transform, feature_load_requests[i]);
  }
  return feature_load_requests;
}

/**
 * With a transformation, the minimum box size is one pixel in source units: a ppu of 4 gives 1 / 4
 * = 0.25. Precision is ppu divided by the transformation's quality.
 */
protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector selector) {
  if (transform == null) {
    selector.bounding_boxes = null;
    selector.min_bb_width = 0;
    selector.min_bb_height = 0;
  } else {
    BoundingRegion bb = transform.getExtendedSourceBoundingBoxes();
    double ppu = transform.readonly_ppu;
    double min_bb = 1.0 / ppu;
    
    selector.setBoundingBoxes(bb);
    selector.pixel_per_unit = ppu;
    selector.precision = ppu / transform.quality;

    selector.min_bb_width = min_bb;
    selector.min_bb_height = min_bb;
  }
}

protected void updatePropertiesArray() {
  properties_to_load_array = new String[properties_to_load.size()];
  for (int j = 0; j < properties_to_load_array.length; j++) {
    properties_to_load_array[j] = (String)properties_to_load.elementAt(j);
  }
}

protected void adjustFeatureLoadRequest(DrawPointTransformation transform, FeatureLoadRequest request) {
  // A FeatureLoadRequest is itself a FeatureSelector, so it receives the same bounds before shape
  // and properties are requested.
  adjustFeatureSelector(transform, request);
  request.load_shape = true;
  if (properties_to_load_array == null) updatePropertiesArray();
  request.load_properties = properties_to_load_array;
}

public FeatureEnumeration getFeatures(DrawPointTransformation transform) {
  return feature_database.getFeatures(getFeatureSelectors(transform));
}

public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transform, double x, double y, double tolerance) {
  return null;
}

public void preparePaint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
  super.preparePaint(context, engine, transform);

  // skipRendering is the value left by super.preparePaint; when set, the previous frame's features
  // are dropped.
  if (skipRendering) {
    features.clear();
  } else {
    feature_database.getFeatures(getFeatureSelectors(transform), features);

    // skip the layer when too many features lie within the visible region
    if (featureDensity > 0) {
      BoundingBox bb = transform.getTargetBoundingBox();
      // The limit scales with the mean side of the target box: 800 by 600 with density 0.1 and
      // magnification 1 gives (1400) * 0.5 * 0.1 = 70.
      int maxFeatures = (int)((bb.dx + bb.dy) * 0.5 * featureDensity / transform.generalMagnification);
    
      DoubleGeometry geometry = null;
      BoundingRegion region = transform.getSourceBoundingBoxes();
      int count = 0;
      for (int i = 0; i < features.size; i++) {
        Feature feature = (Feature) features.obj[i];
        // Point buffers are tested directly; other shapes are copied into one geometry that is
        // allocated only when first needed and reused.
        if (feature.shape instanceof DoublePointBuffer) {
          if (region.containsPoint((DoublePointBuffer) feature.shape)) {
            count++;
          }
        } else {
          if (geometry == null) geometry = DoubleGeometry.allocate();
          feature.shape.getGeometry(geometry);
          if (region.containsPoint(geometry)) {
            count++;
          }
        }

        // Counting stops at the first feature over the limit; the geometry must be recycled before
        // this early return.
        if (count > maxFeatures) {
          skipRendering = true;
          features.clear();
          if (geometry != null) geometry.recycle();
          return;
        }
      }
      
      if (geometry != null) geometry.recycle();
    }
  
    // An empty result also skips rendering, so style initialization waits for a paint with
    // features.
    if (features.size == 0) {
      skipRendering = true;
    } else {
      // Z-levels are rebuilt from scratch from the level of each fetched feature.
      resetZLevel();
      for (int i = 0; i < features.size; i++) {
        Feature feature = (Feature) features.obj[i];
        addZLevel(feature.getLevel());
      }

      if (!styleInitialized) checkInitStyle();
    }
  }
}

/**
 * The flag is set even when initStyle fails, so a failure is logged once and never retried; stored
 * props are released only on success.
 */
protected void checkInitStyle() {
  if (!styleInitialized) {
    try {
      if (storedProps != null) {
        initStyle(storedProps, storedLocator);
        storedProps = null;
        storedLocator = null;
      }
    } catch (Exception e) {
      Debug.error("could not initialize style for layer " + this.name, e);
    }

    styleInitialized = true;
  }
}

/**
 * Both corners are transformed and reordered by min and max, which keeps width and height
 * non-negative whatever the orientation of the transformation; coordinates are truncated to int.
 */
public void paintBoundingBox(RenderEngine engine, DrawPointTransformation transform, BoundingBox bb) {
  DoublePoint p1 = new DoublePoint(bb.x, bb.y);
  DoublePoint p2 = new DoublePoint(bb.x + bb.dx, bb.y + bb.dy);

  transform.transform(p1); transform.transform(p2);
  int x1 = (int) (p1.x < p2.x ? p1.x : p2.x);
  int y1 = (int) (p1.y < p2.y ? p1.y : p2.y);
  int x2 = (int) (p1.x > p2.x ? p1.x : p2.x);
  int y2 = (int) (p1.y > p2.y ? p1.y : p2.y);

  engine.setColor(RenderColor.RED);
  engine.renderRectangle(x1, y1, x2 - x1, y2 - y1);
}

/**
 * The key becomes the label text pattern; the generator is given directly, so no name lookup
 * happens, with priority 0 and no visibility limit.
 */
public void addLabelGenerator(String key, LabelGenerator generator) {
  FeatureLabelGeneratorEntry entry = new FeatureLabelGeneratorEntry(key, generator);
  addFeatureLabelGeneratorEntry(entry);
}

protected int getNumOfLabelGenerators() {
  return label_generators.size();
}

/**
 * Returns null for a removed slot, for an entry invisible at this ppu or when no map is set.
 * Generators are resolved by name on first use and cached. An unknown name is warned about once
 * and its slot set to null, so indices stay stable.
 */
protected FeatureLabelGeneratorEntry getLabelGeneratorEntry(int index, double ppu) {
  FeatureLabelGeneratorEntry generator_item = (FeatureLabelGeneratorEntry)label_generators.elementAt(index);
  if (generator_item == null || !generator_item.isVisible(ppu)) {
    generator_item = null;
  } else if (generator_item.generator == null) {
    if (label_generator_map == null) {
      generator_item = null;
    } else {
      LabelGenerator generator = label_generator_map.getLabelGenerator(generator_item.generatorName);
      if (generator == null) {
        Debug.warning(" label generator " + generator_item.generatorName + " not found");
        label_generators.setElementAt(null, index);
        generator_item = null;
      } else {
        generator_item.generator = generator;
      }
    }
  }
	
  return generator_item;
}

/**
 * The map is stored even when the props have no labelGenerator node, so entries added later can
 * still be resolved.
 */
public void initLabeling(SDFNode props, LabelGeneratorMap labelGenerators) throws Exception {
  label_generator_map = labelGenerators;
	
  SDFNode label_props = props.getSDFNode("labelGenerator", null);
  if (label_props == null) {
    return;
  }

  FeatureLabelGeneratorEntry entry;
  for (Enumeration keys = label_props.getKeys(); keys.hasMoreElements();) {
    String key = (String)keys.nextElement();

    // Each child of labelGenerator becomes an entry, and the properties its text pattern uses are
    // added to the load list.
    entry = new FeatureLabelGeneratorEntry(label_props.getSDFNode(key));
    
    addFeatureLabelGeneratorEntry(entry);
    addPropertiesToLoad(entry.strFactory.getProperties());
  }
}

/**
 * Inserts before the first entry of lower priority, so the vector stays in descending priority
 * with ties in arrival order; with [5, 3, 0], a new 3 lands at index 2. Null slots are passed
 * over.
 */
protected void addFeatureLabelGeneratorEntry(FeatureLabelGeneratorEntry entry) {
  int size = label_generators.size();
  int index;
  for (index = 0; index < size; index++) {
    FeatureLabelGeneratorEntry e = (FeatureLabelGeneratorEntry)label_generators.elementAt(index);
    if (e != null && e.priority < entry.priority) break;
  }
  
  label_generators.insertElementAt(entry, index);
}

protected void addPropertiesToLoad(Enumeration properties) {
  while (properties.hasMoreElements()) {
    String property = (String)properties.nextElement();
    addPropertyToLoad(property);
  }
}

/**
 * Duplicates are ignored; a new property clears the cached array so the next load request includes
 * it.
 */
public void addPropertyToLoad(String property) {
  if (properties_to_load.indexOf(property) < 0) {
    properties_to_load.addElement(property);
    properties_to_load_array = null;
  }
}

/**
 * Pairs a text pattern with a label generator, resolved by name if not given, plus a ppu
 * visibility range and a priority.
 */
class FeatureLabelGeneratorEntry {
  FeatureStringFactory strFactory = null;
  String generatorName = null;
  LabelGenerator generator = null;

  Interval ppu_interval = null;
  int priority = 0;
	
	public FeatureLabelGeneratorEntry(SDFNode props) throws Exception {
		String key = props.getString("key", null);
    if (key != null) {
      // A key "name" becomes the pattern "${name}"; otherwise the text property is used as the
      // pattern.
      strFactory = new FeatureStringFactory("${" + key + "}");
    } else {
      String text_pattern = props.getString("text");
      strFactory = new FeatureStringFactory(text_pattern);
    }
		
		generatorName = props.getString("generator");

    // Absent visibility leaves the interval null, which isVisible treats as visible at every ppu.
    ppu_interval = SDFUtil.getInterval(props, "visibility", null);
    priority = props.getInteger("priority", 0);
	}

public FeatureLabelGeneratorEntry(String labelText, LabelGenerator generator) {
  strFactory = new FeatureStringFactory(labelText);
  this.generator = generator;
}

  public boolean isVisible(double ppu) {
    return ppu_interval == null ? true : ppu_interval.inside(ppu);
  }
	
}

}
