/*
 * Exact-match filter for features: an optional type string and a list of property name/value
 * pairs, parsed from a text pattern by setPattern or copied from another pattern. matches() passes
 * a feature only when its type equals the type pattern (if one is set) and every listed property
 * is present as a String equal to the pattern value. Only the first property_patterns_size entries
 * of property_patterns are live, which lets copyFrom reuse existing PropertyPattern objects
 * through setPropertyPatternsSize. getIdString and toString render the same state as a compact key
 * and as readable lines.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.PropertyPattern;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Vector;

public class FeaturePattern
{
    /**
     * Backing array, which may be longer than property_patterns_size; entries past that size are
     * leftovers and are ignored by every loop here.
     */
    public PropertyPattern [] property_patterns = null;
    public int property_patterns_size = 0;

    public String type_pattern = null;

    public int flag_pattern = 0;

    public FeaturePattern()
    {}

    public FeaturePattern(FeaturePattern p)
    { this.copyFrom(p); }

    public FeaturePattern(String pattern)
    { this.setPattern(pattern); }

    public void copyFrom(FeaturePattern p)
    {
        type_pattern = p.type_pattern;
        setPropertyPatternsSize(p.property_patterns_size);
        for(int i = 0; i < property_patterns_size; i++)
        { property_patterns[i].copyFrom(p.property_patterns[i]); }
    }

    /**
     * The array grows only when n exceeds its length, keeping old references and filling only new
     * slots; for example, length 2 and n=4 keeps slots 0 and 1 and creates slots 2 and 3.
     * Shrinking only lowers the size.
     */
    protected void setPropertyPatternsSize(int n)
    {
        if((property_patterns == null)
        || (n > property_patterns.length))
        {
            PropertyPattern [] pp = new PropertyPattern[n];
            if(property_patterns != null)
            { System.arraycopy(property_patterns, 0, pp, 0, property_patterns.length); }

            for(int i = (property_patterns == null) ? 0 : property_patterns.length; i < n; i++)
            { pp[i] = new PropertyPattern(); }

            property_patterns = pp;
        }
        property_patterns_size = n;
    }

    // pattern is a list of <property key> = <property value> elements
    // separated by tab or eol (whitespace)
    private static final String SEPTOK_PATTERN = " =,\r\t\n";
    public void setPattern(String pattern)
    {
        type_pattern = null;
        // Dropping the array makes setPropertyPatternsSize allocate a fresh one of exactly the
        // parsed count.
        property_patterns = null;
        property_patterns_size = 0;

        SDFStringTokenizer st = SDFStringTokenizer.allocate();
        st.reset(pattern, SEPTOK_PATTERN);

        Vector property_start_vec = new Vector();
        int n = st.countTokens();
        // Tokens are read in pairs, so "type=road,lanes=2" gives two pairs and an odd trailing
        // token is dropped; a later "type" key replaces an earlier one.
        for(int i = 0; i < n / 2; i++)
        {
            String property_name = st.nextToken();
            if(property_name.equals("type"))
            { type_pattern = st.nextToken(); }
            else
            {
                property_start_vec.addElement(property_name);
                property_start_vec.addElement(st.nextToken());
            }
        }
        st.recycle();

        // With no properties the array stays null and the size stays 0, which every loop here
        // tolerates.
        if(property_start_vec.size() == 0)
        { return; }

        setPropertyPatternsSize(property_start_vec.size() / 2);
        for(int i = 0; i < property_patterns_size; i++)
        {
            property_patterns[i] = new PropertyPattern();
            property_patterns[i].name = (String)property_start_vec.elementAt(2 * i);
            property_patterns[i].value = (String)property_start_vec.elementAt(2 * i + 1);
        }
    }

    /**
     * Returns the value of the first entry with that name, or null if no entry has it.
     */
    public String getPropertyPatternValue(String key)
    {
        for(int i = 0; i < property_patterns_size; i++)
        {
            if(property_patterns[i].name.equals(key))
            { return(property_patterns[i].value); }
        }
        return(null);
    }

    /**
     * A pattern with no type and no properties matches every feature.
     */
    public boolean matches(Feature f)
    {
        if(type_pattern != null)
        {
            if(!f.type.equals(type_pattern))
            { return(false); }
        }

        for(int i = 0; i < property_patterns_size; i++)
        {
            Object o = f.properties.getProperty(property_patterns[i].name);
            if(o == null)
            { return(false); }
            if(!(o instanceof String))
            { return(false); }
            if(!(property_patterns[i].value.equals((String)o)))
            { return(false); }
        }
        return(true);
    }

    public String getIdString()
    {
        // Example: type "road" with lanes=2 gives "road;lanes=2;", and with no type it gives
        // "null;lanes=2;".
        StringBuffer sb = new StringBuffer();
        if(type_pattern != null)
        {
            sb.append(type_pattern);
            sb.append(';');
        }
        else
        { sb.append("null;"); }
        for(int i = 0; i < property_patterns_size; i++)
        {
            sb.append(property_patterns[i].name);
            sb.append('=');
            sb.append(property_patterns[i].value);
            sb.append(';');
        }
        return(sb.toString());
    }

    public String toString()
    {
        String s = "";
        s += "type = " + type_pattern + "\n";
        for(int i = 0; i < property_patterns_size; i++)
        { s += property_patterns[i].name + " = " + property_patterns[i].value + "\n"; }
        return(s);
    }
}
