/*
 * Base type for the styles StyleMatcher builds; its default hooks load nothing, ignore the
 * listener and report a clip extension of 0 until a subclass overrides them.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.sdf.Initializable;

public abstract class StyleTemplate
    implements Initializable
{
    protected void loadResources()
    { }

    public void setResourcesLoadedListener(ResourcesLoadedListener listener)
    { }

    public double getClipExtension(DrawPointTransformation transform)
    { return 0.0; }
}
