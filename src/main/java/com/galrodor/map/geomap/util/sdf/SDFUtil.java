package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.geo.OffsetDouble;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * Static helpers that read typed values from SDFNode properties. Most getters come in pairs: one
 * takes a default that is returned when the property is absent, and one without a default that
 * reports an error through the node instead.
 */
public class SDFUtil
{


    //////////////////////////////////////////////////////////////



   /** return the RenderColor associated with an SDFNode for a given rule prop
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @exception Exception raised if the color cannot be extracted
    * @return the color
    */
    static public RenderColor getColor(SDFNode rule_props, String rule_prop)
                                  throws Exception {
        Object color_ref = rule_props.get(rule_prop);
        if (color_ref==null) throw new Exception("property \'" + rule_prop + "\" not found");
        return ParseUtil.parseColor(rule_props,color_ref);
    }




    //////////////////////////////////////////////////////////////



   /** return the RenderColor associated with an SDFNode for a given rule prop
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @param default_value default property, if not found
    * @exception Exception raised if the color cannot be extracted
    * @return the color
    */
    static public RenderColor getColor(SDFNode rule_props, String rule_prop, RenderColor default_value)
                                  throws Exception {
        Object color_ref = rule_props.get(rule_prop);
        // The default replaces only a missing property. Any value that is present is always passed
        // to ParseUtil.parseColor.
        return (color_ref==null) ? default_value : ParseUtil.parseColor(rule_props,color_ref);
    }





    //////////////////////////////////////////////////////////////



    private static RenderFont parseFont(SDFNode font_props)
                throws Exception {
        // Example: bold and italics both true give style 3. Neither gives 0.
        String family = font_props.getString("family");
        int    style  = 0;

        // style bits: 1 = bold, 2 = italics
        if (font_props.getBoolean("bold",false))     style |= 1;
        if (font_props.getBoolean("italics",false))  style |= 2;
        int    size  = font_props.getInteger("size");
        return new RenderFont(family,style,size);
    }



   /** return the RenderFont associated with an SDFNode for a given rule prop
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @exception Exception raised if the font cannot be extracted
    * @return the font
    */
    static public RenderFont getFont(SDFNode rule_props, String rule_prop)
                                  throws Exception {
        // A null default means null comes back only when neither a font string nor a font node is
        // given, and that case is reported as an error.
        RenderFont font = getFont(rule_props,rule_prop,null);
        if (font==null) {
            rule_props.throwException("no valid font description in >"+rule_prop+"<");
        }
        return font;
    }




    //////////////////////////////////////////////////////////////



   /** return the RenderFont associated with an SDFNode for a given rule prop
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @param default_value default property, if not found
    * @exception Exception raised if the font cannot be extracted
    * @return the font
    */
    static public RenderFont getFont(SDFNode rule_props, String rule_prop, RenderFont default_value)
                                  throws Exception
    {
        RenderFont font;

        // The string form is checked first. The property is read as a nested font node only when
        // it is not a string.
        String s = rule_props.getString(rule_prop,null);
        if (s!=null) {
            font = ParseUtil.parseFont(rule_props,s);
        }
        else {
            SDFNode font_props = rule_props.getSDFNode(rule_prop,null);
            font = (font_props==null) ? default_value : parseFont(font_props);
        }
        return font;
    }





    //////////////////////////////////////////////////////////////



   /** return an Interval object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @return the interval
    */
    public static Interval getInterval(SDFNode rule_props, String rule_prop)
                throws Exception
    {
        String s = rule_props.getString(rule_prop);
        return ParseUtil.parseInterval(rule_props,s);
    }




   /** return an Interval object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @param default_value default property, if not found
    * @return the interval
    */
    public static Interval getInterval(SDFNode rule_props, String rule_prop, Interval default_value)
                throws Exception
    {
        Interval interval;

        // As with colors, the default is used only when the property is absent.
        String s = rule_props.getString(rule_prop,null);
        interval = (s==null) ? default_value : ParseUtil.parseInterval(rule_props,s);
        return interval;
    }



    //////////////////////////////////////////////////////////////


   /** return an OffsetInt object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @return the offset
    */
    public static OffsetInt getOffsetInt(SDFNode rule_props, String rule_prop)
                throws Exception
    {
        // Passing null as the default turns "no offset in any form" into a null result, which is
        // reported here as an error.
        OffsetInt offset = getOffsetInt(rule_props,rule_prop,null);
        if (offset==null) {
            rule_props.throwException("no offset >"+rule_prop+"< given");
        }
        return offset;
    }




   /** return an OffsetInt object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @param default_value default property, if not found
    * @return the offset
    */
    public static OffsetInt getOffsetInt(SDFNode rule_props, String rule_prop, OffsetInt default_value)
                throws Exception
    {
        OffsetInt offset;

        // Two forms are accepted: one string parsed by ParseUtil, or separate properties named
        // rule_prop+"X" and rule_prop+"Y". Example: rule_prop "shift" reads "shiftX" and "shiftY".
        String s = rule_props.getString(rule_prop,null);
        if (s==null) {
            // With a default, each missing component falls back on its own. Example: only shiftX=4
            // with default (0,5) gives (4,5).
            if (default_value!=null)
                offset = new OffsetInt(rule_props.getInteger(rule_prop+"X",default_value.dx),
                                       rule_props.getInteger(rule_prop+"Y",default_value.dy));
            else {
                // Without a default, both components must be read. Any exception here, including a
                // missing component, yields null instead of propagating.
                try {
                    offset = new OffsetInt(rule_props.getInteger(rule_prop+"X"),
                                           rule_props.getInteger(rule_prop+"Y"));
                } catch (Exception ex) {
                    offset = default_value;
                }
            }
        }
        else offset = ParseUtil.parseOffsetInt(rule_props,s);
        return offset;
    }




    //////////////////////////////////////////////////////////////


   /** return an OffsetDouble object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @return the offset
    */
    public static OffsetDouble getOffsetDouble(SDFNode rule_props, String rule_prop)
                throws Exception
    {
        OffsetDouble offset = getOffsetDouble(rule_props,rule_prop,null);
        if (offset==null) {
            rule_props.throwException("no offset >"+rule_prop+"< given");
        }
        return offset;
    }




   /** return an OffsetDouble object from a string in a given SDFNode
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @param default_value default property, if not found
    * @return the offset
    */
    public static OffsetDouble getOffsetDouble(SDFNode rule_props, String rule_prop, OffsetDouble default_value)
                throws Exception
    {
        OffsetDouble offset;

        // Same two forms and fallback rules as getOffsetInt, using double components.
        String s = rule_props.getString(rule_prop,null);
        if (s==null) {
            if (default_value!=null)
                offset = new OffsetDouble(rule_props.getDouble(rule_prop+"X",default_value.dx),
                                          rule_props.getDouble(rule_prop+"Y",default_value.dy));
            else {
                try {
                    offset = new OffsetDouble(rule_props.getDouble(rule_prop+"X"),
                                              rule_props.getDouble(rule_prop+"Y"));
                } catch (Exception ex) {
                    offset = default_value;
                }
            }
        }
        else offset = ParseUtil.parseOffsetDouble(rule_props,s);
        return offset;
    }




    //////////////////////////////////////////////////////////////


   /** create an instance of a class described in the sdf node with
    * props. The class is described by it's class name or a
    * type name with a type-to-class mapping
    * @param rule_props SDFNode with the properties
    * @param rule_prop property name
    * @return the instance
    */
    public static Object getInstance(SDFNode rule_props, String rule_prop, StreamLocator locator)
                throws Exception
    {
        return getInstance(rule_props,rule_prop,locator,null,null);
    }




   /**
    * @see #getInstance(SDFNode,String,StreamLocator)
    */
    public static Object getInstance(SDFNode rule_props, String rule_prop, StreamLocator locator, Class i_class)
                throws Exception
    {
        return getInstance(rule_props,rule_prop,locator,i_class,null);
    }





    /**
     * The property may be a nested node that carries its own "class" or "type" entry, or a plain
     * string. When a mapping is given, the string is treated as a type name and translated before
     * it is loaded as a class.
     */
    public static Object getInstance(SDFNode rule_props, String rule_prop, StreamLocator locator, Class i_class, TypeToClassMapping name_mapping)
                throws Exception
    {
        Object instance;
        Object o = rule_props.getObject(rule_prop);
        if (o instanceof SDFNode) {
            instance = getInstance((SDFNode)o,locator,i_class,name_mapping);
        }
        else {
            String class_name = null;
            if (o instanceof String) {
                class_name = (String) o;
                if (name_mapping!=null) {
                    class_name = name_mapping.getClassName(class_name);
                }
            }
            else {
                rule_props.throwException("cannot create instance from property '"+rule_prop+"'");
            }
            instance = getInstanceByClassName(rule_props,locator,i_class,class_name);
        }
        return instance;
    }




   /** create an instance of a class described in the sdf node.
    * The class is described by a class or type propertie with the
    * the fully qualified class name or a type name
    * A type name requires a type-to-class mapping, which has to be
    * provided by an additional parameter.
    * @param rule_props SDFNode with the properties
    * @return the instance
    */
    public static Object getInstance(SDFNode rule_props, StreamLocator locator)
                throws Exception
    {
        return getInstance(rule_props,locator,null,null);
    }




   /**
    * @see #getInstance(SDFNode,StreamLocator)
    */
    public static Object getInstance(SDFNode rule_props, StreamLocator locator, Class i_class)
                throws Exception
    {
        return getInstance(rule_props,locator,i_class,null);
    }





    /**
     * "class" takes precedence over "type". When only "type" is present, name_mapping must be
     * non-null, because getInstanceByTypeName calls it directly.
     */
    public static Object getInstance(SDFNode rule_props, StreamLocator locator, Class i_class, TypeToClassMapping name_mapping)
                throws Exception
    {
        Object instance;
        String class_name = rule_props.getString("class",null);
        if (class_name!=null) {
            instance = getInstanceByClassName(rule_props,locator,i_class,class_name);
        }
        else {
            String type_name = rule_props.getString("type",null);
            if (type_name!=null) {
                instance = getInstanceByTypeName(rule_props,locator,i_class,name_mapping,type_name);
            }
            else {
                rule_props.throwException("no class or type name given");
                // Keeps Java's definite-assignment rule satisfied. throwException is relied on not
                // to return normally.
                instance = null;
            }
        }
        return instance;
    }




    public static Object getInstanceByTypeName(SDFNode rule_props, StreamLocator locator, Class i_class, TypeToClassMapping name_mapping, String type_name)
                throws Exception
    {
        String class_name = name_mapping.getClassName(type_name);
        if (class_name==null) {
            rule_props.throwException("unknown type \""+type_name+"\"");
        }
        return getInstanceByClassName(rule_props,locator,i_class,class_name);
    }




    /**
     * The class is loaded by name and created through its no-argument constructor.
     */
    public static Object getInstanceByClassName(SDFNode rule_props, StreamLocator locator, Class i_class, String class_name)
                throws Exception
    {
        Class c = Class.forName(class_name);
        Object result = c.newInstance();
        if (result==null) rule_props.throwException("cannot load class "+class_name);
        // The type check comes before init, so a wrong class is reported before it is initialised.
        if (i_class!=null) {
            if (!i_class.isInstance(result))
                rule_props.throwException("node is no instance of class "+i_class.getName());
        }
        // init receives the same node that named the class, so the class's own settings live next
        // to its "class" or "type" entry.
        if (result instanceof Initializable)
            ((Initializable) result).init(rule_props,locator);
        return result;
    }



}
