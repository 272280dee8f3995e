/*
 * Stores one source's features by id in a hash table, and with edit grants also keeps two more
 * tables: updated maps ids to edited features, and removed marks deleted ids. addFeature checks
 * those tables first, so reloading from the source cannot revive a removed feature or overwrite an
 * edit. The database reads through the selector form of getFeatures, which also applies the
 * visible pixel-per-unit interval. clear and dispose forget the edits as well, while clearUpTo
 * keeps them.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.table.LOHashtable;

import java.util.Enumeration;

/**
 * Features in memory, keyed by id: adding a feature with an id already present replaces the older
 * one, so a loader may load the same features again. With edit grants set, the collection also
 * remembers removed ids and changed features until clear().
 */
public class FeatureCollection
{
    /** Property holding the theme variation as an Integer (MatcherPattern.VARIATION_PROPNAME). */
    static final String VARIATION_PROPNAME = ".variation";

    protected String name;
    /**
     * The features currently in memory, one per id.
     */
    protected LOHashtable features = new LOHashtable();

    protected EditGrantVector edit_grants = null;
    /**
     * Edited features by id. They are kept here apart from features, so they outlive clearUpTo and
     * the reloads that follow it.
     */
    protected LOHashtable updated = new LOHashtable();
    protected LOHashtable removed = new LOHashtable();

    /**
     * -1 means no variation is stored in the features.
     */
    protected int theme_variation = -1;
    /**
     * The defaults let every pixel_per_unit through.
     */
    protected double min_ppu = -Double.MAX_VALUE;
    protected double max_ppu = Double.MAX_VALUE;
    protected FeatureTypeModel type_model = null;
    /** Set by the database: keep the feature already present instead of replacing it. */
    boolean skip_added = false;

    public FeatureCollection(String name)
    { this.name = name; }

    public String getName()
    { return(name); }

    public void setEditGrants(EditGrantVector grants)
    { edit_grants = grants; }

    /** A variation of 0 or more is stored in every feature added later. */
    public void setThemeVariation(int variation)
    { theme_variation = variation; }

    /** The pixel-per-unit range in which the database hands out these features. */
    public void setVisibleInterval(double min_ppu, double max_ppu)
    {
        this.min_ppu = min_ppu;
        this.max_ppu = max_ppu;
    }

    public void setFeatureTypeModel(FeatureTypeModel model)
    { type_model = model; }

    /**
     * Features of removed ids are dropped. A changed feature (Feature.changed()) counts as an
     * update when updates are granted, and an unchanged reload of an updated id keeps the update.
     */
    public synchronized void addFeature(Feature feature)
    {
        long id = feature.id;
        if(removed.get(id) != null)
        { return; }
        // Checked after the removed test, so with skipping on, the first loaded copy stays and
        // later copies are ignored.
        if(skip_added && features.get(id) != null)
        { return; }
        if(feature.changed())
        {
            // Without an update grant, a changed feature is still stored in features but is not
            // remembered as an edit. It can therefore be lost on the next clearUpTo and reload.
            if(edit_grants != null && edit_grants.isGranted(EditGrantVector.GRANT_UPDATE))
            { updated.put(id, feature); }
        }
        else if(updated.get(id) != null)
        { feature = (Feature)updated.get(id); }
        if(theme_variation >= 0)
        {
            // Property sets of the empty kind are replaced, because setProperty would not keep the
            // value in them.
            if(feature.properties == null || feature.properties instanceof EmptyPropertySet)
            { feature.properties = new ArrayPropertySet(); }
            feature.properties.setProperty(VARIATION_PROPNAME, Integer.valueOf(theme_variation));
        }
        features.put(id, feature);
    }

    /** An updated feature is found even after it was cleared from memory. */
    public synchronized Feature getFeature(long id)
    {
        Feature f = (Feature)updated.get(id);
        // The updated table is consulted first, so an edit wins even while the loaded copy is
        // still present.
        return((f != null) ? f : (Feature)features.get(id));
    }

    public synchronized void removeFeature(long id)
    {
        features.remove(id);
        updated.remove(id);
        // Without a remove grant the id is not remembered, and the next load of it adds the
        // feature back.
        if(edit_grants != null && edit_grants.isGranted(EditGrantVector.GRANT_REMOVE))
        { removed.put(id, Boolean.TRUE); }
    }

    public synchronized boolean isRemoved(long id)
    { return(removed.get(id) != null); }

    public synchronized boolean isUpdated(long id)
    { return(updated.get(id) != null); }

    public synchronized int getSize()
    { return(features.size()); }

    /** Enumerates a snapshot, so the collection may change meanwhile. */
    public synchronized FeatureEnumeration getFeatures()
    {
        // The elements are copied under the lock; the enumeration then reads only the buffer.
        ObjectBuffer buffer = new ObjectBuffer();
        for(Enumeration e = features.elements(); e.hasMoreElements();)
        { buffer.addObject(e.nextElement()); }
        return(enumerate(buffer));
    }

    /**
     * Appends the features matching any selector whose pixel_per_unit lies in the visible
     * interval; each feature is appended once.
     */
    synchronized void getFeatures(FeatureSelector[] selectors, ObjectBuffer result)
    {
        int n = 0;
        // First keeps only the selectors whose scale lies in the interval. For example, with the
        // interval 10 to 100, selectors at 5 and 50 leave only the one at 50. If none remain, the
        // features are not scanned at all.
        FeatureSelector[] visible = new FeatureSelector[selectors.length];
        for(int i = 0; i < selectors.length; i++)
        {
            double ppu = selectors[i].pixel_per_unit;
            if(ppu >= min_ppu && ppu <= max_ppu)
            { visible[n++] = selectors[i]; }
        }
        if(n == 0)
        { return; }
        for(Enumeration e = features.elements(); e.hasMoreElements();)
        {
            Feature f = (Feature)e.nextElement();
            for(int i = 0; i < n; i++)
            {
                if(visible[i].matches(f))
                {
                    result.addObject(f);
                    // The break makes a feature that matches several selectors go into result only
                    // once.
                    break;
                }
            }
        }
    }

    /** Removes all features and forgets the edits. */
    public synchronized void clear()
    {
        features.clear();
        updated.clear();
        removed.clear();
    }

    /**
     * Keeps only the features that match at least one selector; edits are kept.
     */
    public synchronized void clearUpTo(FeatureSelector[] selectors)
    {
        for(Enumeration e = features.elements(); e.hasMoreElements();)
        {
            Feature f = (Feature)e.nextElement();
            for(int i = 0; i < selectors.length; i++)
            {
                if(selectors[i].matches(f))
                {
                    // Marking happens in one pass and the filter runs in a second, so the table is
                    // not changed while it is being enumerated.
                    f.setFlags(Feature.FLAG_MARKED);
                    break;
                }
            }
        }
        features.filter(MarkedFeatureFilter.INSTANCE);
        // The marks are cleared again so the next clearUpTo starts from unmarked features.
        for(Enumeration e = features.elements(); e.hasMoreElements();)
        { ((Feature)e.nextElement()).removeFlags(Feature.FLAG_MARKED); }
    }

    public void dispose()
    { clear(); }

    public String toString()
    { return(name + ": " + getSize() + " features"); }

    /**
     * The enumeration reads buffer.size on each call and owns the buffer, which nothing else
     * changes afterwards.
     */
    static FeatureEnumeration enumerate(final ObjectBuffer buffer)
    {
        return(new FeatureEnumeration()
        {
            int pos = 0;
            public Feature nextFeature()
            { return((pos < buffer.size) ? (Feature)buffer.obj[pos++] : null); }
        });
    }
}
