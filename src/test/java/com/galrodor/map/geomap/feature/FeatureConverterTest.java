/*
 * Builds a FeatureConverter from three SDF rules and checks that convert applies every matching
 * rule in list order, returning false when a rule drops the feature. The rules chain: the second
 * retypes road to street within the same call, so the third rule, which matches type=street, then
 * applies to that same feature. A converter built from an empty node returns true even for the
 * feature the rules would drop.
 */
package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import org.junit.Test;

public class FeatureConverterTest {

  @Test
  public void rulesDropRetypeSetAndRemoveInOrder() throws Exception {
    // Only a feature with both type=road and highway=footway is dropped. The label template is
    // filled before remove deletes ref: name Main and ref B1 give "Main (B1)", after which ref is
    // absent.
    SDFNode rules = new SDFParser().parseString(
        "convertFeatures [\n"
        + "  { pattern \"type=road highway=footway\" drop true }\n"
        + "  { pattern \"type=road\" type \"street\" set { label \"{name} ({ref})\" } remove [ \"ref\" ] }\n"
        + "  { pattern \"type=street\" set { kind \"street\" } }\n"
        + "]\n");
    FeatureConverter converter = new FeatureConverter();
    converter.init(rules, null);

    Feature path = new Feature(1, "road", new DoublePointShape(0, 0), new ArrayPropertySet(new String[] { "highway", "footway" }));
    assertFalse(converter.convert(path));

    Feature road = new Feature(2, "road", new DoublePointShape(0, 0),
        new ArrayPropertySet(new String[] { "name", "Main", "ref", "B1" }));
    assertTrue(converter.convert(road));
    assertEquals("street", road.type);
    assertEquals("Main (B1)", road.properties.getProperty("label"));
    assertNull(road.properties.getProperty("ref"));
    assertEquals("street", road.properties.getProperty("kind"));  // later rules see the new type

    // The feature has a null property set, yet convert still succeeds and the third rule sets kind
    // on it.
    Feature bare = new Feature(3, "road", new DoublePointShape(0, 0), null);
    assertTrue(converter.convert(bare));
    assertNull(bare.properties.getProperty("label"));  // missing parameters leave it unset
    assertEquals("street", bare.properties.getProperty("kind"));

    FeatureConverter none = new FeatureConverter();
    none.init(new SDFNode(), null);
    assertTrue(none.convert(path));
  }
}
