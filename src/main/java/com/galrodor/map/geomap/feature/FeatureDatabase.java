/*
 * Ties a map's feature loaders and feature collections together and runs their loading on one
 * worker thread. Methods that iterate over loaders work on a snapshot from getLoaderArray, so
 * loaders may be added or removed meanwhile. Background requests are split: loaders of the
 * worker-thread kind take the request themselves, and all the others share one LoadTask per block,
 * remembered in load_tasks so abort can find it. The database listens to each loader it holds and
 * passes events on to its own listeners. Reads combine all collections, while clears and saves go
 * through the loaders.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderEvent;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderListener;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.map.geomap.util.thread.WorkerThread;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All feature sources of a map: the named FeatureLoaders, in the order they were added, and the
 * FeatureCollections that hold their features in memory (plus collections of other owners). Loading
 * runs on the database's worker thread. A WorkerThreadFeatureLoader queues its own tasks there;
 * the other loaders of a requested block are loaded by one database task.
 */
public class FeatureDatabase implements FeatureLoaderListener
{
    /**
     * The order of addition matters: getNavigationFeatureLoader returns the first match, and
     * loading, saving, names and statistics follow this order.
     */
    protected Vector loaders = new Vector();
    protected Vector collections = new Vector();
    protected Vector listeners = new Vector();
    protected WorkerThread worker_thread = new WorkerThread("FeatureDatabase");
    /**
     * Maps a FeatureLoadBlock to its pending LoadTask. A second request for the same block
     * replaces the entry, so abort reaches only the latest task.
     */
    protected Hashtable load_tasks = new Hashtable();
    protected FeatureTypeModel type_model = null;
    protected boolean editable = false;
    /**
     * Kept here so that addFeatureCollection passes it on to collections added later.
     */
    protected boolean skip_added = false;

    /**
     * Reads the optional "typeModel" node and the loaders of the optional "featureSources" node,
     * where each key names a loader node with a "type" or "class" entry.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        SDFNode model_node = props.getSDFNode("typeModel", null);
        if(model_node != null)
        {
            type_model = new FeatureTypeModel();
            // The type model is read before the loaders are created.
            type_model.init(model_node, locator);
        }
        SDFNode sources = props.getSDFNode("featureSources", null);
        if(sources != null)
        { replaceFeatureLoaders(sources, locator); }
    }

    public WorkerThread getWorkerThread()
    { return(worker_thread); }

    public void runOnWorkerThread(Runnable runnable)
    { worker_thread.addRunnable(runnable); }

    // loaders

    public void addFeatureLoader(FeatureLoader loader) throws Exception
    {
        loaders.addElement(loader);
        // The listener and the database link are set up before event 7 is fired, so listeners of
        // that event find the loader already wired.
        loader.addFeatureLoaderListener(this);
        loader.setFeatureDatabase(this);
        fireFeatureDatabaseEvent(new FeatureDatabaseEvent(7, loader));
    }

    /** A loader of the same name is removed and disposed first. MapDroyd calls this unguarded. */
    public void replaceFeatureLoader(FeatureLoader loader)
    {
        FeatureLoader old = removeFeatureLoader(loader.getName());
        if(old != null)
        { old.dispose(); }
        // A failure to add is only printed, so the old loader may be gone while the new one is not
        // present.
        try
        { addFeatureLoader(loader); }
        catch(Exception e)
        { e.printStackTrace(); }
    }

    /** Disposes all loaders, then adds one per entry of props. */
    public void replaceFeatureLoaders(SDFNode props, StreamLocator locator) throws Exception
    {
        // All current loaders are removed and disposed before any new one is created. An exception
        // from one entry stops the loop and leaves only the loaders added before it.
        disposeAllFeatureLoaders();
        for(Enumeration keys = props.getKeys(); keys.hasMoreElements();)
        {
            SDFNode node = props.getSDFNode((String)keys.nextElement());
            addFeatureLoader((FeatureLoader)SDFUtil.getInstance(node, locator, FeatureLoader.class, TypeMappings.featureLoaderTypes));
        }
    }

    /**
     * Aborts the loader's requests and takes its collections out of the database. The loader is
     * not disposed. Returns null when no loader has this name.
     */
    public FeatureLoader removeFeatureLoader(String name)
    {
        FeatureLoader loader = getFeatureLoader(name);
        if(loader == null)
        { return(null); }
        // Aborted before it is detached, so no request of this loader goes on loading for this
        // database.
        loader.abortAllRequests();
        loaders.removeElement(loader);
        loader.removeFeatureLoaderListener(this);
        try
        { loader.setFeatureDatabase(null); }
        catch(Exception e)
        { e.printStackTrace(); }
        fireFeatureDatabaseEvent(new FeatureDatabaseEvent(8, loader));
        return(loader);
    }

    public void disposeAllFeatureLoaders()
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        {
            // Removing before disposing stops the database from listening before the loader shuts
            // down.
            removeFeatureLoader(all[i].getName());
            all[i].dispose();
        }
    }

    public FeatureLoader getFeatureLoader(String name)
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        {
            // A null name matches only a loader whose name is null.
            if(name == null ? all[i].getName() == null : name.equals(all[i].getName()))
            { return(all[i]); }
        }
        return(null);
    }

    /** The first loader that can locate and route, or null. */
    public NavigationFeatureLoader getNavigationFeatureLoader()
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        {
            if(all[i] instanceof NavigationFeatureLoader)
            { return((NavigationFeatureLoader)all[i]); }
        }
        return(null);
    }

    public ObjectEnumeration getFeatureLoaders()
    { return(ThreadSafeEnumeration.vectorElements(loaders)); }

    public ObjectEnumeration getFeatureLoaderNames()
    {
        FeatureLoader[] all = getLoaderArray();
        String[] names = new String[all.length];
        for(int i = 0; i < all.length; i++)
        { names[i] = all[i].getName(); }
        return(new ThreadSafeEnumeration(names));
    }

    protected FeatureLoader[] getLoaderArray()
    {
        // Vector synchronizes on itself, so the copy is consistent. Callers then iterate the copy
        // without holding the lock.
        synchronized(loaders)
        {
            FeatureLoader[] all = new FeatureLoader[loaders.size()];
            loaders.copyInto(all);
            return(all);
        }
    }

    /** Switches tile filtering of all present loaders on or off. */
    public void enableTiledLoading(boolean value)
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { all[i].enableTiledRequests(value); }
    }

    // collections

    /** A collection of the same name is replaced. */
    public void addFeatureCollection(FeatureCollection collection)
    {
        synchronized(collections)
        {
            // The synchronized block can be re-entered, so the removal and the add form one step
            // under the same lock.
            removeFeatureCollection(collection.getName());
            // New collections take the current setting, so enableSkipAddedFeatures also applies to
            // collections added later.
            collection.skip_added = skip_added;
            collections.addElement(collection);
        }
    }

    public void removeFeatureCollection(String name)
    {
        synchronized(collections)
        {
            for(int i = 0; i < collections.size(); i++)
            {
                String n = ((FeatureCollection)collections.elementAt(i)).getName();
                if(name == null ? n == null : name.equals(n))
                {
                    collections.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public ObjectEnumeration getFeatureCollections()
    { return(ThreadSafeEnumeration.vectorElements(collections)); }

    /** While set, a feature whose id is already in its collection is not replaced. */
    public void enableSkipAddedFeatures(boolean value)
    {
        synchronized(collections)
        {
            skip_added = value;
            for(int i = 0; i < collections.size(); i++)
            { ((FeatureCollection)collections.elementAt(i)).skip_added = value; }
        }
    }

    // features

    public FeatureEnumeration getFeatures(FeatureSelector[] selectors)
    {
        ObjectBuffer result = new ObjectBuffer();
        getFeatures(selectors, result);
        return(FeatureCollection.enumerate(result));
    }

    /**
     * Replaces the content of result by the features that match any selector, from every
     * collection visible at that selector's pixel_per_unit.
     */
    public void getFeatures(FeatureSelector[] selectors, ObjectBuffer result)
    {
        // The caller's buffer is reused, so anything in it before the call is lost.
        result.clear();
        ObjectEnumeration e = getFeatureCollections();
        FeatureCollection c;
        while((c = (FeatureCollection)e.nextObject()) != null)
        { c.getFeatures(selectors, result); }
    }

    public int getSize()
    {
        int size = 0;
        ObjectEnumeration e = getFeatureCollections();
        FeatureCollection c;
        while((c = (FeatureCollection)e.nextObject()) != null)
        { size += c.getSize(); }
        return(size);
    }

    /** Clears what the loaders loaded; collections of other owners stay. */
    public void clearFeatures()
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { all[i].clear(); }
    }

    public void clearFeaturesUpTo(FeatureSelector[] selectors)
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { all[i].clearUpTo(selectors); }
    }

    // loading

    /**
     * Loads the block from every enabled loader on the calling thread. A failing loader does not
     * stop the others; the first exception is thrown at the end.
     */
    public void load(FeatureLoadBlock block) throws Exception
    { loadAll(getLoaderArray(), block, null, null); }

    protected void loadAll(FeatureLoader[] all, FeatureLoadBlock block, Task task, RequestListener listener)
    throws Exception
    {
        Exception first = null;
        // task.abort is checked before each loader, so an abort takes effect between loaders, not
        // during one.
        for(int i = 0; i < all.length && (task == null || !task.abort); i++)
        {
            // A disabled loader is skipped without a type 2 event.
            if(!all[i].isLoadingEnabled())
            { continue; }
            try
            { all[i].load(block); }
            catch(Exception e)
            {
                if(first == null)
                { first = e; }
            }
            if(listener != null)
            { listener.handleRequestEvent(new RequestEvent(block, 2)); }
        }
        if(first != null)
        { throw first; }
    }

    /**
     * Loads the block in the background. The listener hears of each loader's request: 1 started,
     * 2 loading step, 3 finished, 4 aborted, 5 failed.
     */
    public void requestLoading(FeatureLoadBlock block, RequestListener listener)
    {
        FeatureLoader[] all = getLoaderArray();
        Vector others = new Vector();
        for(int i = 0; i < all.length; i++)
        {
            // Such loaders queue and report their own requests; the database only forwards the
            // block and the listener.
            if(all[i] instanceof WorkerThreadFeatureLoader)
            { all[i].requestLoading(block, listener); }
            else
            { others.addElement(all[i]); }
        }
        // When every loader is of the worker-thread kind, no database task exists, and abort only
        // reaches the loaders.
        if(others.size() > 0)
        {
            LoadTask task = new LoadTask();
            task.block = block;
            task.listener = listener;
            task.loaders = new FeatureLoader[others.size()];
            others.copyInto(task.loaders);
            load_tasks.put(block, task);
            // The task is also its own task listener, so handleTaskEvent sees its start and end.
            worker_thread.addTask(task, task);
        }
    }

    public void abort(FeatureLoadBlock block)
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { all[i].abortRequests(block); }
        Task task = (Task)load_tasks.get(block);
        if(task != null)
        { worker_thread.abortTask(task); }
    }

    class LoadTask extends Task implements TaskListener
    {
        FeatureLoadBlock block;
        RequestListener listener;
        FeatureLoader[] loaders;

        public void execute() throws Exception
        { loadAll(loaders, block, this, listener); }

        public void handleTaskEvent(TaskEvent event)
        {
            // Any event other than 1 ends the task's entry, so a later abort of the block no
            // longer finds it.
            if(event.type != 1)
            { load_tasks.remove(block); }
            if(listener == null)
            { return; }
            // Task event 4 carries an exception and becomes a failure event. Task event 1 becomes
            // request event 1, task event 2 becomes 3, and any other type becomes 4.
            if(event.type == 4)
            { listener.handleRequestEvent(new RequestEvent(block, event.exception)); }
            else
            { listener.handleRequestEvent(new RequestEvent(block, (event.type == 1) ? 1 : (event.type == 2) ? 3 : 4)); }
        }
    }

    // bounds

    /**
     * The union of the bounds of the loaders that know theirs and of the features in memory, so
     * loaders that cannot tell their bounds count once they loaded. False when bb stays empty.
     */
    public boolean getBoundingBox(BoundingBox bb)
    {
        // bb is cleared first, so the result depends only on the current loaders and collections.
        bb.clear();
        BoundingBox tmp = new BoundingBox();
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        {
            if(all[i].getBoundingBox(tmp))
            { bb.addBoundingBox(tmp); }
        }
        ObjectEnumeration e = getFeatureCollections();
        FeatureCollection c;
        while((c = (FeatureCollection)e.nextObject()) != null)
        {
            FeatureEnumeration fe = c.getFeatures();
            Feature f;
            while((f = fe.nextFeature()) != null)
            {
                // tmp is reused for each shape. Every feature in memory widens the box, including
                // features that are also inside a loader's own bounds.
                f.shape.getBoundingBox(tmp);
                bb.addBoundingBox(tmp);
            }
        }
        // Returns false when nothing at all contributed.
        return(!bb.isEmpty());
    }

    /** The bounds of the named loader; false when it is unknown. */
    public boolean getBoundingBox(String name, BoundingBox bb)
    {
        FeatureLoader loader = getFeatureLoader(name);
        return(loader != null && loader.getBoundingBox(bb));
    }

    // names and vicinity

    /** The names of all NameFeatureLoaders, one loader after the other, until task.abort. */
    public NameEnumeration getNameElements(final NameTask task)
    {
        // The snapshot is taken when the enumeration is made. Loaders added later are not
        // included, and the names are only fetched while nextName runs.
        final FeatureLoader[] all = getLoaderArray();
        return(new NameEnumeration()
        {
            int index = -1;
            NameEnumeration current = null;

            public boolean nextName(Name name)
            {
                // Loops until a name is found or the loaders run out. For the loaders [X names, Y
                // not, Z names], the names of X come first, Y is skipped by the do-while, and then
                // Z follows.
                while(!task.abort)
                {
                    if(current != null && current.nextName(name))
                    { return(true); }
                    do
                    { index++; }
                    while(index < all.length && !(all[index] instanceof NameFeatureLoader));
                    // Returns false once all loaders have been used; task.abort ends the
                    // enumeration early in the same way.
                    if(index >= all.length)
                    { return(false); }
                    // The names of the next loader are requested only when the previous loader has
                    // no more.
                    current = ((NameFeatureLoader)all[index]).getNames(task);
                }
                return(false);
            }
        });
    }

    /** Merges the results of all VicinityFeatureLoaders by increasing distance. */
    public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure)
    {
        Vector vec = new Vector();
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        {
            if(all[i] instanceof VicinityFeatureLoader)
            { vec.addElement(((VicinityFeatureLoader)all[i]).loadFeaturesInVicinity(typecodes, measure)); }
        }
        final VicinityFeatureEnumeration[] enums = new VicinityFeatureEnumeration[vec.size()];
        vec.copyInto(enums);
        final Feature[] next = new Feature[enums.length];
        final DoubleHolder[] dist = new DoubleHolder[enums.length];
        // Reads one feature ahead from every source, with its distance stored in the matching
        // DoubleHolder.
        for(int i = 0; i < enums.length; i++)
        {
            dist[i] = new DoubleHolder();
            next[i] = enums[i].nextFeature(dist[i]);
        }
        return(new VicinityFeatureEnumeration()
        {
            public Feature nextFeature(DoubleHolder distance)
            {
                int best = -1;
                for(int i = 0; i < next.length; i++)
                {
                    // Takes the smallest look-ahead distance. The strict < gives ties to the lower
                    // index. If source A yields 5 then 9 and B yields 7, the merged order is 5, 7,
                    // 9; the output is sorted only when every source already returns increasing
                    // distances.
                    if(next[i] != null && (best < 0 || dist[i].value < dist[best].value))
                    { best = i; }
                }
                if(best < 0)
                { return(null); }
                Feature result = next[best];
                // A null holder is accepted when the caller does not need the distance.
                if(distance != null)
                { distance.value = dist[best].value; }
                // Only the source just used is read again, so each source stays exactly one
                // feature ahead.
                next[best] = enums[best].nextFeature(dist[best]);
                return(result);
            }
        });
    }

    // editing

    public FeatureTypeModel getTypeModel()
    { return(type_model); }

    public boolean isEditable()
    { return(editable); }

    public void setEditable(boolean value)
    { editable = value; }

    public void editSave() throws Exception
    {
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { all[i].editSave(); }
    }

    // events

    public void addFeatureDatabaseListener(FeatureDatabaseListener listener)
    {
        // A listener that is already registered is not added a second time.
        if(!listeners.contains(listener))
        { listeners.addElement(listener); }
    }

    public void removeFeatureDatabaseListener(FeatureDatabaseListener listener)
    { listeners.removeElement(listener); }

    protected void fireFeatureDatabaseEvent(FeatureDatabaseEvent event)
    {
        // Dispatch runs over a snapshot of the listeners, so a listener may remove itself during
        // an event.
        ObjectEnumeration e = ThreadSafeEnumeration.vectorElements(listeners);
        FeatureDatabaseListener l;
        while((l = (FeatureDatabaseListener)e.nextObject()) != null)
        { l.handleFeatureDatabaseEvent(event); }
    }

    /** A loader whose features got initialized is announced as type 4. */
    public void handleFeatureLoaderEvent(FeatureLoaderEvent event)
    {
        if(event.type == 2)
        { fireFeatureDatabaseEvent(new FeatureDatabaseEvent(4, event.loader)); }
    }

    public String getStatistics()
    {
        String s = "";
        FeatureLoader[] all = getLoaderArray();
        for(int i = 0; i < all.length; i++)
        { s += all[i].getName() + ": " + all[i].getSize() + " features\n"; }
        // The total counts all collections, not just those of loaders, so it can exceed the sum of
        // the lines above.
        return(s + "total: " + getSize() + " features\n");
    }

    /** Disposes the loaders and stops the worker thread; the database is not usable afterwards. */
    public void dispose()
    {
        // The loaders go first so they stop before the worker thread that may be running their
        // tasks is disposed.
        disposeAllFeatureLoaders();
        collections.removeAllElements();
        listeners.removeAllElements();
        worker_thread.dispose();
    }
}
