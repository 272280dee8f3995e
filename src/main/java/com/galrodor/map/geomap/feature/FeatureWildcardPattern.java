/*
 * Feature filter with the same pattern syntax as the exact-match pattern, except that the type and
 * each property value become WildcardMatcher objects built with the case-sensitivity flag cs.
 * property_names and property_matcher are parallel arrays, both null when the pattern names no
 * properties. An empty pattern, which the no-argument constructor uses, leaves everything null and
 * so matches every feature.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureWildcardPattern
{
    /**
     * Parallel with property_matcher: the name at index i is tested by the matcher at index i.
     */
    protected String [] property_names = null;
    protected WildcardMatcher [] property_matcher = null;

    protected WildcardMatcher type_pattern = null;

    public FeatureWildcardPattern()
    { this(""); }

    /**
     * Case-sensitive matching is the default.
     */
    public FeatureWildcardPattern(String pattern)
    { this(pattern, true); }

    public FeatureWildcardPattern(String pattern, boolean cs)
    { this.setPattern(pattern, cs); }

    // pattern is a list of <property key> = <property value> elements
    // separated by tab or eol (whitespace)
    private static final String SEPTOK_PATTERN = " =,\r\t\n";
    public void setPattern(String pattern, boolean cs)
    {
        type_pattern = null;
        property_names = null;
        property_matcher = null;

        // Only the empty string returns here; a whitespace-only pattern goes on to yield zero
        // tokens and gives the same all-null result.
        if(pattern.length() == 0)
        { return; }

        SDFStringTokenizer st = SDFStringTokenizer.allocate();
        st.reset(pattern, SEPTOK_PATTERN);

        Vector property_start_vec = new Vector();
        int n = st.countTokens();
        // Pairs are taken n/2 times, so an odd trailing token is ignored, and a "type" key becomes
        // the type matcher instead of a property.
        for(int i = 0; i < n / 2; i++)
        {
            String property_name = st.nextToken();
            if(property_name.equals("type"))
            { type_pattern = new WildcardMatcher(st.nextToken(), cs); }
            else
            {
                property_start_vec.addElement(property_name);
                property_start_vec.addElement(st.nextToken());
            }
        }
        st.recycle();

        if(property_start_vec.size() == 0)
        { return; }

        property_names = new String[property_start_vec.size() / 2];
        property_matcher = new WildcardMatcher[property_start_vec.size() / 2];
        for(int i = 0; i < property_names.length; i++)
        {
            property_names[i] = (String)property_start_vec.elementAt(2 * i);
            property_matcher[i] = new WildcardMatcher((String)property_start_vec.elementAt(2 * i + 1), cs);
        }
    }

    /**
     * Tests the type alone; a pattern without a type accepts any type.
     */
    public boolean typeMatches(String type)
    {
        if(type_pattern == null)
        { return(true); }

        return(type_pattern.matches(type));
    }

    public boolean matches(Feature f)
    {
        if(type_pattern != null)
        {
            if(!type_pattern.matches(f.type))
            { return(false); }
        }

        // With no property matchers, passing the type test is enough.
        if(property_names == null)
        { return(true); }

        for(int i = 0; i < property_names.length; i++)
        {
            Object o = f.properties.getProperty(property_names[i]);
            if(o == null)
            { return(false); }
            // Properties whose values are not Strings never match, even for a pattern that would
            // accept anything.
            if(!(o instanceof String))
            { return(false); }
            if(!(property_matcher[i].matches((String)o)))
            { return(false); }
        }
        return(true);
    }

    public Enumeration getPropertyNames()
    { return(new PropertyNameEnumeration(this)); }
}
