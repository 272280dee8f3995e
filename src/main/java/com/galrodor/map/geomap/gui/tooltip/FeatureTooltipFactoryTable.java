/*
 * Builds a two-column tooltip of name and value pairs for a feature. Without restrictToPrefix it
 * starts with Id, Type, Source, Level and the names of the layers matching the feature. It then
 * adds each non-null property whose name does not start with a dot. With a prefix set, only
 * properties carrying that prefix are listed, with the prefix stripped. The pairs are flattened
 * into one string array for the table component.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.StreetMapLayerFeature;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureTooltipFactoryTable implements FeatureTooltipFactory 
{
  static final String  NO_ENTRIES_STRING = "<no entries>";
  
  RenderFont  type_font        = null;
  RenderFont  value_font       = null;
  RenderColor type_color       = RenderColor.BLACK;
  RenderColor value_color      = RenderColor.BLACK;
  RenderColor fill_color       = null;
  RenderColor border_color     = null;
  int         margin           = 0;
  
  String      restrict_to_prefix = null;
      
  public FeatureTooltipFactoryTable() {
  }

  public void init(SDFNode props,StreamLocator locator) throws Exception 
  {
    // Both fonts fall back to the same Arial size-10 font when their keys are absent.
    type_font = SDFUtil.getFont(props,"typeFont",new RenderFont("Arial",1,10));
    value_font = SDFUtil.getFont(props,"valueFont",new RenderFont("Arial",1,10));
    
    type_color = SDFUtil.getColor(props,"typeColor",RenderColor.BLACK);
    value_color = SDFUtil.getColor(props,"valueColor",RenderColor.BLACK);
    fill_color = SDFUtil.getColor(props,"fillColor",RenderColor.WHITE);
    border_color = SDFUtil.getColor(props,"borderColor",RenderColor.BLACK);
    
    // Spacing defaults to 3 when "margin" is not set.
    margin = props.getInteger("margin",3);
    
    // A non-null prefix both suppresses the header rows and filters the properties.
    restrict_to_prefix = props.getString("restrictToPrefix",null);
  }
  
  /**
   * Joins with ", " the names of each StreetMapLayerFeature in the map renderable whose matches
   * accepts the feature. Other layer types are skipped, and no match gives an empty string.
   */
  public String resolveLayers(MapComponent comp,Feature feat)
  {
    StringBuffer result = new StringBuffer();
    
    StreetMapRenderable renderable = comp.getMapRenderable();
    Enumeration lyr_enum = renderable.getMapLayers();
    while (lyr_enum.hasMoreElements())
    {
      Object l = lyr_enum.nextElement();
      
      if (l instanceof StreetMapLayerFeature)
      {
        StreetMapLayerFeature lyr = (StreetMapLayerFeature)l;
        if (lyr.matches(feat))
        {
          if (result.length() > 0) result.append(", ");
          result.append(lyr.getName());
        }
      }
    }
      
    return result.toString();
  }
  
  public TooltipComponent createTooltipComponent(MapComponent comp, Feature feat)
  {
    Enumeration prop_enum;
    Vector prop_vec = new Vector();
    
    String[] prop_array;
    String name,value;
    Object  propObj;
    
    // The fixed Id, Type, Source, Level and Layers rows appear only without a prefix filter.
    if (restrict_to_prefix == null)
    {
      prop_vec.addElement("Id");
      prop_vec.addElement(Long.toString(feat.id));
        
      prop_vec.addElement("Type");
      prop_vec.addElement(feat.type);
      
      prop_vec.addElement("Source");
      prop_vec.addElement(feat.source);
      
      prop_vec.addElement("Level");
      prop_vec.addElement(Integer.toString(feat.getLevel()));
      
      prop_vec.addElement("Layers");
      prop_vec.addElement(resolveLayers(comp,feat));
    }
    
    // The property walk and reads hold the feature database's lock, so code synchronizing on the
    // same database cannot change the properties mid-walk.
    synchronized (comp.getFeatureDatabase())
    {
      prop_enum = feat.properties.getPropertyNames();
      while (prop_enum.hasMoreElements())
      {
        name = (String)prop_enum.nextElement();
        propObj = feat.properties.getProperty(name);
        if (propObj != null)
        {
           value = propObj.toString();
           
           // Dot-prefixed names are hidden in both modes, before any prefix test.
           if (name.startsWith(".")) {
             continue;
           }
             
           if (restrict_to_prefix != null)
           {
             // With prefix "osm:", "osm:name" is listed as "name" and "ref" is dropped.
             if (name.startsWith(restrict_to_prefix)) {
               name = name.substring(restrict_to_prefix.length());
             }
             else continue;
           }
           
           prop_vec.addElement(name);
           prop_vec.addElement(value);
        }
      }
    }
        
    // Even indexes hold names and odd ones hold values, e.g. {"Id","42","Type","road",...}.
    prop_array = new String[prop_vec.size()];
    for (int i = 0;i < prop_array.length;i++) {  
      prop_array[i] = (String)prop_vec.elementAt(i);
    }
        
    return new TooltipComponentTable(this,prop_array);
  }
}
