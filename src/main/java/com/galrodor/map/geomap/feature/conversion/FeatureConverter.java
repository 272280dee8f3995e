/*
 * Loads the rule list once in init from SDF properties; convert then runs each feature through the
 * rules, changing the feature's type and property set in place. convert only reads the shared
 * rules array and never changes it. Before init runs, the array is empty, so every feature passes
 * unchanged.
 */
package com.galrodor.map.geomap.feature.conversion;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Rewrites features by the rules of the "convertFeatures" vector, for example
 * <pre>
 * convertFeatures [
 *   { pattern "type=road highway=footway" drop true }
 *   { pattern "type=road" type "street" set { label "{name} ({ref})" } remove [ "ref" ] }
 * ]
 * </pre>
 * Every rule whose FeatureWildcardPattern "pattern" matches (no pattern matches all) is applied in
 * order: "drop" rejects the feature, "type" sets the typecode, "set" sets properties to
 * StringTemplate values (skipped when a template parameter is missing) and "remove" removes
 * properties. Later rules see the changes of earlier ones.
 */
public class FeatureConverter
{
    protected Rule[] rules = new Rule[0];

    static class Rule
    {
        FeatureWildcardPattern pattern;
        boolean drop;
        String type;
        String[] set_names;
        StringTemplate[] set_values;
        Vector remove;
    }

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        // A missing convertFeatures vector yields zero rules rather than an error.
        Vector vec = props.getVector("convertFeatures", null);
        if(vec == null)
        { vec = new Vector(); }
        rules = new Rule[vec.size()];
        for(int i = 0; i < rules.length; i++)
        {
            if(!(vec.elementAt(i) instanceof SDFNode))
            { props.throwException("rule " + i + " of convertFeatures is no node"); }
            SDFNode node = (SDFNode)vec.elementAt(i);
            Rule r = new Rule();
            String pattern = node.getString("pattern", null);
            // A rule without a pattern applies to every feature. caseSensitive defaults to true.
            r.pattern = (pattern == null) ? null : new FeatureWildcardPattern(pattern, node.getBoolean("caseSensitive", true));
            r.drop = node.getBoolean("drop", false);
            r.type = node.getString("type", null);
            SDFNode set = node.getSDFNode("set", null);
            Vector names = new Vector();
            if(set != null)
            {
                for(Enumeration keys = set.getKeys(); keys.hasMoreElements();)
                { names.addElement(keys.nextElement()); }
            }
            // Names and templates stay parallel by index. Without a set node both arrays are
            // empty, so the template loop never reads from set.
            r.set_names = new String[names.size()];
            names.copyInto(r.set_names);
            r.set_values = new StringTemplate[r.set_names.length];
            for(int j = 0; j < r.set_names.length; j++)
            { r.set_values[j] = new StringTemplate(set.getString(r.set_names[j])); }
            r.remove = node.getVector("remove", null);
            rules[i] = r;
        }
    }

    /** Changes the feature in place; returns false when a rule drops it. */
    public boolean convert(Feature feature)
    {
        for(int i = 0; i < rules.length; i++)
        {
            Rule r = rules[i];
            // A rule that does not match is skipped, and the later rules are still tried.
            if(r.pattern != null && !r.pattern.matches(feature))
            { continue; }
            // Dropping ends processing at once, so later rules never see the feature.
            if(r.drop)
            { return(false); }
            if(r.type != null)
            { feature.type = r.type; }
            // An EmptyPropertySet is swapped for a fresh ArrayPropertySet before any value is
            // written.
            if(r.set_names.length > 0 && feature.properties instanceof EmptyPropertySet)
            { feature.properties = new ArrayPropertySet(); }
            // All templates are applied before any value is stored. Within one rule, each template
            // therefore sees the properties as they were before that rule's sets. A template that
            // returns null leaves its property untouched.
            String[] values = new String[r.set_names.length];
            for(int j = 0; j < values.length; j++)
            { values[j] = r.set_values[j].apply(feature.properties); }
            for(int j = 0; j < values.length; j++)
            {
                if(values[j] != null)
                { feature.properties.setProperty(r.set_names[j], values[j]); }
            }
            // Removal runs after setting, so a name that one rule both sets and removes ends up
            // removed. Entries of the remove vector are cast to String.
            for(int j = 0; r.remove != null && j < r.remove.size(); j++)
            { feature.properties.removeProperty((String)r.remove.elementAt(j)); }
        }
        return(true);
    }
}
