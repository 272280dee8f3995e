/*
 * Presents one or more SMDLoader instances as a single feature loader served by a worker thread.
 * addSMDLoader copies the current compressed-shape and editable settings into each loader and
 * gives it a target collection. In single-collection mode that collection is named after this
 * loader; otherwise each loader gets its own, named after the loader. Load requests and cache
 * resets go to every loader in turn, while vicinity and name queries use only the first loader.
 * Settings read in init reach only loaders added after it. The combined bounding box is computed
 * on demand and invalidated whenever a loader is added.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class SMDFeatureLoader extends WorkerThreadFeatureLoader 
                              implements VicinityFeatureLoader, NameFeatureLoader {

    /**
     * SMDLoader instances; a loader's position matters in clearUpTo, where it is recovered from
     * feature ids.
     */
    ObjectBuffer loaders = null;

    boolean compress_shapes = false;
    /**
     * On by default; init turns it off for editable maps, so each loader then keeps its own
     * collection.
     */
    boolean single_collection = true;

    /**
     * Null means the combined bounds must be recomputed on the next getBoundingBox call.
     */
    BoundingBox data_bounding_box = null;

    boolean vicinityEnabled = true;

    public SMDFeatureLoader() {
        loaders = new ObjectBuffer();
        export_possible = true;
    }

    /**
     * The loader is added right away, so it receives the default settings rather than those from a
     * later init.
     */
    public SMDFeatureLoader(SMDLoader loader) {
        super(loader.getName());        
        loaders = new ObjectBuffer();
        export_possible = true;

        addSMDLoader(loader);
    }

    public SMDFeatureLoader(String name) {
        super(name);
        loaders = new ObjectBuffer();
        export_possible = true;
    }

    public SMDFeatureLoader(DataReader reader, String name) throws Exception {
        this(new SMDLoader(name, reader));
    }

    /**
     * compressShapes defaults to false and editable defaults to false when the properties are
     * absent.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);

        editable = props.getBoolean("editable", false);
        if (editable) {
            single_collection = false;
        }
        compress_shapes = props.getBoolean("compressShapes", false);
    }

    public void enableSingleCollection(boolean value) {
        single_collection = value;
    }

    /**
     * In single-collection mode the requested name is ignored and every loader shares the
     * collection named after this loader.
     */
    protected FeatureCollection getCreateCollection(String coll_name) throws Exception {
        return single_collection ? super.getCreateCollection(name) : super.getCreateCollection(coll_name);
    }

    public void addSMDLoader(SMDLoader loader) {
        loader.enableCompressedShapes(compress_shapes);
        loader.enableEditable(editable);
        
        loader.setWorkerThreadFeatureLoader(this);

        // If the collection cannot be created, the error is printed and the loader is still added,
        // without a new target collection.
        try {
            loader.setTargetCollection(getCreateCollection(loader.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        loaders.addObject(loader);
        data_bounding_box = null;
    }

    /**
     * Clears cached features in this loader and every SMDLoader before dropping the loaders
     * themselves.
     */
    public void unloadMaps() {
        clear();
        loaders.clear();
    }

    public void unloadData() {
        unloadMaps();
    }

    /**
     * Whether or not collection is null, every loader receives it as its target; the result is
     * always true.
     */
    public boolean exportFeatures(FeatureCollection collection) {
        super.exportFeatures(collection);

        if (collection != null) {
            for (int i = 0; i < loaders.size; i++) {
                ((SMDLoader) loaders.obj[i]).setTargetCollection(collection);
            }
            return true;
        } else {
            for (int i = 0; i < loaders.size; i++) {
                ((SMDLoader) loaders.obj[i]).setTargetCollection(collection);
            }
            return true;
        }
    }

    protected void loadSkipped() {
         for (int i = 0; i < loaders.size; i++) {
             ((SMDLoader) loaders.obj[i]).resetNodeCache();
         }
    }

    /**
     * A failing loader is logged and the remaining loaders still run for the same block.
     */
    protected void handleRequests(FeatureLoadBlock block) throws Exception {
        SMDLoader loader;
        for (int i = 0; i < loaders.size; i++) {
            loader = (SMDLoader) loaders.obj[i];
            try {
                loader.loadFeatures(block);
            } catch (Exception e) {
                Debug.error("error when loading features from " + loader.getName(), e);
            }
        }
    }

    public void enableVicinity(boolean value) {
        vicinityEnabled = value;
    }

    /**
     * Returns the empty enumeration when vicinity is disabled or no loader is present.
     */
    public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure) {
        return vicinityEnabled && (loaders.size != 0) ? ((SMDLoader) loaders.obj[0]).loadFeaturesInVicinity(typecodes, measure) : EmptyVicinityFeatureEnumeration.INSTANCE;
    }

    public NameEnumeration getNames(NameTask task) {
        return loaders.size == 0 ? EmptyNameEnumeration.INSTANCE : ((SMDLoader) loaders.obj[0]).getNames(task);
    }

    /**
     * With no loaders, bb is set to a newly created, never-extended BoundingBox. The result is
     * always true.
     */
    public boolean getBoundingBox(BoundingBox bb) {
        if (data_bounding_box == null) {
            data_bounding_box = new BoundingBox();

            BoundingBox tmp_bb = new BoundingBox();
            for (int i = 0; i < loaders.size; i++) {
                ((SMDLoader) loaders.obj[i]).getBoundingBox(tmp_bb);
                data_bounding_box.addBoundingBox(tmp_bb);
            }
        }

        bb.setTo(data_bounding_box);

        return true;
    }

    public boolean calculateRoute(RoutingTask task) {
        return false;
    }

    public void clear() {
        super.clear();

        for (int i = 0; i < loaders.size; i++) {
            ((SMDLoader) loaders.obj[i]).clear();
        }
    }

    /**
     * After the superclass drops features, each loader's feature cache is rebuilt from what
     * remains in the collections. For example, a feature id of 0x0000000200000005 is returned to
     * the loader at index 2.
     */
    public void clearUpTo(FeatureSelector[] selectors) {
        super.clearUpTo(selectors);

        try {
            SMDLoader loader;
            FeatureCollection collection;
            FeatureEnumeration featureEnum;
            Feature feature;
            int loaderIndex;

            if (single_collection) {
                for (int i = 0; i < loaders.size; i++) {
                    ((SMDLoader) loaders.obj[i]).clearCachedFeatures();
                }

                collection = getCreateCollection(name);
                featureEnum = collection.getFeatures();
                while (true) {
                    feature = featureEnum.nextFeature();
                    if (feature == null) {
                        break;
                    }
                    
                    // the upper 32 bits of the feature id hold the loader index
                    loaderIndex = (int) (feature.id >>> 32);
                    ((SMDLoader) loaders.obj[loaderIndex]).addCachedFeature(feature);
                }
            } else {
                // In per-loader mode each loader refills its cache only from its own target
                // collection.
                for (int i = 0; i < loaders.size; i++) {
                    loader = ((SMDLoader) loaders.obj[i]);
                    collection = loader.getTargetCollection();
                    loader.clearCachedFeatures();
                    featureEnum = collection.getFeatures();
                    while (true) {
                        feature = featureEnum.nextFeature();
                        if (feature == null) {
                            break;
                        }
                        loader.addCachedFeature(feature);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loaders are disposed before the superclass so they are released while this loader's state
     * still exists.
     */
    public void dispose() {
        for (int i = 0; i < loaders.size; i++) {
            ((SMDLoader) loaders.obj[i]).dispose();
        }

        super.dispose();
    }
}
