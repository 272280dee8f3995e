package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	Map of label generators by name, creating each generator on first request
 */
public class LabelGeneratorMap implements Initializable {
	Hashtable label_generator_map = new Hashtable();
	
	SDFNode label_generator_props = null;
	StreamLocator resource_locator = null;
  
  /**
   * Generators that were already created are dropped without dispose.
   */
  public void init (SDFNode props,StreamLocator locator) throws Exception {
    label_generator_map.clear();
    label_generator_props = props.cloneSDFNode();
    resource_locator = locator;    
  }
  
  /**
   * Dispose all generators and clean up
   */
  public void dispose(){
    // Only generators whose names are keys of the stored props are disposed. Afterwards
    // getLabelGenerator returns null until init is called again.
    if (label_generator_props != null){
      for (Enumeration generators = label_generator_props.getKeys();generators.hasMoreElements();) {
        String genName = (String) generators.nextElement();
        LabelGenerator gen = (LabelGenerator) label_generator_map.get( genName );
        if (gen != null){
          gen.dispose();
        }
      }
      label_generator_props=null;
    }
    clear();
  }
  
  /**
   * removes all created label generators from the map
   */
	public void clear(){
		// Generators are removed without dispose.
		label_generator_map.clear();
	}
	
  /**
   * 1. check wether the Map contains the label-generator
   * 2. if YES: return
   * 3. if NO: create the label generator, put into the map. return
   */
  public LabelGenerator getLabelGenerator (String name) {
    if (label_generator_props == null) {
      Debug.error("no label generators defined");
      return null;
    }
    // Generators are created on first request and then reused. On failure nothing is stored, so
    // the next call tries again.
    try { 
      LabelGenerator existing_label_generator = (LabelGenerator) label_generator_map.get(name);
      if (existing_label_generator != null){
        return existing_label_generator;
      } else {
        LabelGenerator label_generator = (LabelGenerator) SDFUtil.getInstance(label_generator_props, name, resource_locator, LabelGenerator.class,
            TypeMappings.labelGeneratorTypes);
        label_generator_map.put(name, label_generator);
        return label_generator;
      }
    } catch (Exception e){
      e.printStackTrace();
    }
    return null;
  }	

  public void reset() {          
  }	
}
