/*
 * Shared state for StyleMatcher: pattern[i] and variation[i] describe the same variation,
 * matcherTable caches templates by match key, and locator is kept for templates built later.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.table.LOHashtable;
import com.galrodor.sdf.SDFNode;

public class VariationList
{
    StreamLocator locator = null;
    SDFNode[] variation = null;
    MatcherPattern[] pattern = null;
    LOHashtable  matcherTable = new LOHashtable(); // values are StyleTemplate
    ObjectBuffer property_names = new ObjectBuffer();
    Interval         ppu_interval = new Interval();
}
