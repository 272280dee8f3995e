/*
 * Chooses a StyleTemplate per feature from a default style and a list of variations read from SDF
 * properties. init builds the default template and one template per variation. getStyleTemplate
 * then tests each variation's MatcherPattern against the feature and packs the matching indices
 * into a long key. The first time a key appears, it builds and caches a template merged from the
 * default node and those variations. The shared VariationList holds the patterns, the raw nodes
 * and that cache, which later listener, resource and clip-extension calls walk; subclasses supply
 * the template type and may pick a different default node.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public abstract class StyleMatcher
{
    /**
     * Returned when no variation matches, and stored in place of any template that fails to build;
     * null when getDefaultNode yields null.
     */
    protected StyleTemplate defaultTemplate = null;

    protected VariationList variationList = null;

    /**
     * Kept so templates created later in createStyleTemplate, including lazily built combinations,
     * receive the listener too.
     */
    protected ResourcesLoadedListener resourceListener = null;

    protected WidthFunction  clipWidth = null;

    /**
     * Each variation template starts from a clone of this node, so merging never alters it; when
     * null, an empty SDFNode is used instead.
     */
    protected SDFNode defaultNode = null;

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        defaultNode = getDefaultNode(props);
        if ( defaultNode != null )
        {
            setDefaultTemplate(createStyleTemplate(defaultNode, locator));
        }
        else
            setDefaultTemplate(null);
        
        // Variations may be a Vector or an SDFNode of SDFNode entries; anything else, including
        // absence, leaves variationList null, so getStyleTemplate always returns the default
        // template.
        Object variations = props.getObject("variations", null);
        int variationNum;
        Enumeration variationEnum;
        if ( variations instanceof Vector )
        {
            Vector vec = (Vector)variations;
            variationNum = vec.size();
            variationEnum = vec.elements();
        }
        else if ( variations instanceof SDFNode )
        {
            SDFNode node = (SDFNode)variations;
            variationNum = node.getSize();
            variationEnum = node.getElements();
        }
        else
        {
            variationList = null;
            return;
        }

        variationList = new VariationList();
        variationList.locator = locator;
        variationList.pattern = new MatcherPattern[variationNum];
        variationList.variation = new SDFNode[variationNum];
        int variationMax = 0;
        int i;
        for ( i = 0 ; i < variationNum ; i++ )
        {
            SDFNode variationNode = (SDFNode)variationEnum.nextElement();
            MatcherPattern pattern = new MatcherPattern(variationNode);
            variationList.pattern[i] = pattern;
            variationList.variation[i] = variationNode;
            
            for ( Enumeration propNames = pattern.getPropertyNames() ; propNames.hasMoreElements() ; )
                variationList.property_names.addObject(propNames.nextElement());

            if ( variationMax < pattern.theme_variation )
                variationMax = pattern.theme_variation;
            
            // Caches the template for this variation alone under key i, which is also the key
            // getStyleTemplate computes when only pattern i matches.
            setupSingleVariationTemplate(i);
        }
        // variation_max is one more than the maximum over all patterns, so it can only be set after
        // the first pass.
        for ( i = 0 ; i < variationNum ; i++ )
            variationList.pattern[i].variation_max = variationMax + 1;
    }

    protected SDFNode getDefaultNode(SDFNode props)
    {
        return props;
    }

    protected StyleTemplate createDefaultTemplate(SDFNode props, StreamLocator locator)
        throws Exception
    {
        return createStyleTemplate(props, locator);
    }

    protected StyleTemplate createStyleTemplate(SDFNode props, StreamLocator locator)
        throws Exception
    {
        StyleTemplate result = allocStyleTemplate();
        result.init(props, locator);

	if ( resourceListener != null )
	    result.setResourcesLoadedListener(resourceListener);

        return result;
    }

    public StyleTemplate getStyleTemplate(Feature feature, DrawPointTransformation transform)
    {
        if ( variationList != null )
        {
            // Matching indices become digits of a base pattern.length number, highest index first.
            // With 3 patterns where 0 and 2 match, i=2 gives key 2, then i=0 gives 3*2+0 = 6. Any
            // combination yields a key of at least pattern.length, so keys 0 to length-1 belong to
            // single variations.
            long key = -1l;
            MatcherPattern[] pattern = variationList.pattern;
            for ( int i = pattern.length-1 ; i >= 0 ; i-- )
            {
                if ( pattern[i].match(feature, transform) )
                {
                    if ( key >= 0 )
                        key = pattern.length * key + i;
                    else
                        key = i;
                }
            }

            // no style matched
            if ( key < 0 )
                return defaultTemplate;

            StyleTemplate styleTemplate = (StyleTemplate)variationList.matcherTable.get(key);
            if ( styleTemplate != null )
                return styleTemplate;
            
            
            SDFNode node;
            
            if ( defaultNode != null )
                node = defaultNode.cloneSDFNode();
            else
                node = new SDFNode();
            long tmpKey = key;
            // Unpacks the key from its lowest digit up, so variations merge in ascending index
            // order: key 6 with 3 patterns merges variation 0, then 2. The body runs at least
            // once, which covers key 0.
            while ( true )
            {
                int index = (int)(tmpKey%pattern.length);
                
                node.merge(variationList.variation[index]);
        
                tmpKey /= pattern.length;
                if ( tmpKey == 0 )
                    break;
            }

            try
            {
                styleTemplate = createStyleTemplate(node, variationList.locator);
            }
            catch ( Exception e )
            {
                // The fallback is cached under this key as well, so a failing combination is not
                // rebuilt on later calls.
                Debug.warning("Could not create style", e);
                styleTemplate = defaultTemplate;
            }

            variationList.matcherTable.put(key, styleTemplate);
            
            return styleTemplate;
        }
        else
            return defaultTemplate;
    }

    protected void setupSingleVariationTemplate(int index)
    {
        SDFNode node;
            
        if ( defaultNode != null )
            node = defaultNode.cloneSDFNode();
        else
            node = new SDFNode();
        
        node.merge(variationList.variation[index]);

        StyleTemplate styleTemplate;
        try
        {
            styleTemplate = createStyleTemplate(node, variationList.locator);
        }
        catch ( Exception e )
        {
            Debug.warning("Could not create style", e);
            styleTemplate = defaultTemplate;
        }
        
        // Nothing is stored when the build fails and there is no default template either.
        if ( styleTemplate != null )
            variationList.matcherTable.put(index, styleTemplate);
    }

    protected abstract StyleTemplate allocStyleTemplate();

    // ---------------------------------------------------------------------------------------

    public void setDefaultTemplate(StyleTemplate styleTemplate)
    {
        this.defaultTemplate = styleTemplate;
    }


    public Enumeration getPropertyNames()
    {
        return variationList == null ? EmptyEnumeration.INSTANCE : variationList.property_names.getJavaEnumeration();
    }

    public Enumeration getStyleTemplates()
    {
        return variationList == null ? EmptyEnumeration.INSTANCE : variationList.matcherTable.elements();
    }

    /**
     * Updates templates already in the cache; ones built later get the listener through
     * createStyleTemplate.
     */
    public void setResourcesLoadedListener(ResourcesLoadedListener listener)
    {
        resourceListener = listener;
        for ( Enumeration templateEnum = getStyleTemplates() ; templateEnum.hasMoreElements() ; )
        {
            StyleTemplate tmpl = (StyleTemplate)templateEnum.nextElement();
            tmpl.setResourcesLoadedListener(listener);
        }
    }

    public void loadResources()
    {
        StyleTemplate styleTemplate;
        
        if ( defaultTemplate != null )
            defaultTemplate.loadResources();

        if ( variationList != null )
        {
            // Keys 0 to length-1 are exactly the single-variation templates; combination templates
            // built by getStyleTemplate are not loaded here.
            int variationNum = variationList.pattern.length;
            for ( int i = 0 ; i < variationNum ; i++ )
            {
                styleTemplate = (StyleTemplate)variationList.matcherTable.get(i);
                if ( styleTemplate != null )
                    styleTemplate.loadResources();
            }
        }
    }

    public double getClipExtension(DrawPointTransformation transform)
    {
        if ( clipWidth != null )
        {
            return transform.perspMagnification * clipWidth.getWidth(transform.mag_ppu);
        }
        // Without clipWidth, the result is the largest extension among the default and
        // single-variation templates, and 0 when there are none.
        double maxExt = 0;
        if ( defaultTemplate != null )
            maxExt = defaultTemplate.getClipExtension(transform);

        if ( variationList != null )
        {
            StyleTemplate styleTemplate;
            int variationNum = variationList.pattern.length;
            for ( int i = 0 ; i < variationNum ; i++ )
            {
                styleTemplate = (StyleTemplate)variationList.matcherTable.get(i);
                if ( styleTemplate != null )
                {
                    double curExt = styleTemplate.getClipExtension(transform);
                    if ( curExt > maxExt )
                        maxExt = curExt;
                }
            }
        }
        return maxExt;
    }
}
