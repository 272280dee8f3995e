/*
 * Chooses a tooltip sub-factory per feature by wildcard patterns read from configuration. init
 * fills two parallel vectors, in which pattern i belongs to factory i, and records an optional
 * default. createTooltipComponent walks the vectors in order and delegates to the first factory
 * whose pattern matches.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureTooltipFactoryComposite implements FeatureTooltipFactory 
{
  FeatureTooltipFactory   default_factory    = null;
  Vector                  feature_patterns   = new Vector();
  Vector                  tooltip_factories  = new Vector();
  
  public FeatureTooltipFactoryComposite() {
  }

  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    FeatureTooltipFactory factory;
    FeatureWildcardPattern pattern;
    Object o;
    SDFNode sub_props;
    String name,pattern_str;
    
    // Clearing the vectors lets init run again; default_factory is replaced only when a "default"
    // child is present.
    feature_patterns.removeAllElements();
    tooltip_factories.removeAllElements();
    
    // Each child SDF node becomes a factory, and entries that are not nodes are ignored. A child
    // named "default" becomes the fallback; every other child is appended in the order
    // props.getKeys yields them.
    for (Enumeration e = props.getKeys();e.hasMoreElements();)
    {
      name = (String)e.nextElement();
      
      o = props.getObject(name);
      if (o instanceof SDFNode)
      {
        sub_props = (SDFNode)o;
        
        factory = (FeatureTooltipFactory)SDFUtil.getInstance(sub_props,locator,FeatureTooltipFactory.class,TypeMappings.featureTooltipFactoryTypes);
        
        if (name.equals("default")) {
          default_factory = factory;
        } 
        else
        {
          pattern_str = sub_props.getString("features",null);
          // A missing "features" key stores null, which matches every feature, so entries after it
          // and the default are never reached.
          pattern = (pattern_str != null) ? new FeatureWildcardPattern(pattern_str) : null;
          
          feature_patterns.addElement(pattern);
          tooltip_factories.addElement(factory);
        }
      }
    }
  }

  public TooltipComponent createTooltipComponent(MapComponent comp, Feature feat)
  {
    FeatureTooltipFactory tooltip_factory;
    FeatureWildcardPattern pattern;
    
    // The first match wins: with patterns [p1, null] and a feature that p1 rejects, factory 2 is
    // used. The default is used only when nothing matches, and null is returned if there is no
    // default.
    for (int i = 0;i < feature_patterns.size();i++)
    {
      pattern = (FeatureWildcardPattern)feature_patterns.elementAt(i);
      if (pattern == null || pattern.matches(feat))
      {
        tooltip_factory = (FeatureTooltipFactory)tooltip_factories.elementAt(i);
        return tooltip_factory.createTooltipComponent(comp,feat);
      }
    }
    
    return (default_factory != null) ? default_factory.createTooltipComponent(comp,feat) : null;
  }
}
