/*
 * Test helpers that drive feature loaders and print what they return. loadFeatures builds a load
 * block over a bounding region, attaches the receiving collection with exportFeatures, runs the
 * load, detaches it and prints every feature. writeFeatures follows the same path with an SMD
 * builder as the receiver, so the features are written to a file. searchNames runs a name query
 * and prints each match with its feature ids. The two tests set up an SMD file loader and an EBMD
 * loader from data under ../GeoMapData and run only the name search.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.util.Vector;

import junit.framework.TestCase;

public class CaseFeatureLoader extends TestCase {

    public void writeFeatures(FeatureLoader loader, String filename)
    throws Exception
    {
        writeFeatures(loader, filename, null, null);
    }

    /**
     * startBuildup must come before the load and finishBuildup after it. The builder itself
     * receives the features, with coordinate precision 1e-6.
     */
    public void writeFeatures(FeatureLoader loader, String filename, BoundingRegion bb, String[] type_patterns)
    throws Exception
    {
        SMDBuilder builder = SMDBuilder.createSMDBuilder();
        builder.setPrecision(1e-6);
        builder.setFile(new File(filename));
        builder.startBuildup();

        loadFeatures(loader, builder, bb, type_patterns);
        
        builder.finishBuildup(null);
    }

    public void loadFeatures(FeatureLoader loader)
    throws Exception {
        loadFeatures(loader, null, null, null);
    }

    public void loadFeatures(FeatureLoader loader, FeatureCollection receiver)
    throws Exception
    {
        loadFeatures(loader, receiver, null, null);
    }

    /**
     * A null receiver falls back to a new collection named "test", and a null region to the whole
     * range from x -180 to 180 and y -90 to 90.
     */
    public void loadFeatures(FeatureLoader loader, FeatureCollection receiver, BoundingRegion bb, String[] type_patterns)
    throws Exception {     
        if (receiver == null) {
            receiver = new FeatureCollection("test");
        }
        
        if (bb == null) {
            bb = new BoundingRegion(-180, -90, 360, 180);
        }
        
        FeatureLoadRequest request = new FeatureLoadRequest();
        request.bounding_boxes = bb;
        request.min_bb_height = 0;
        request.min_bb_width = 0;


        FeatureLoadBlock block;

        // With type patterns, each request copies the base request and differs only in its
        // pattern, so three patterns give three requests in one block. Without patterns, the block
        // also restricts loading to one fixed object id.
        if (type_patterns != null) {
            FeatureLoadRequest[] requests = new FeatureLoadRequest[type_patterns.length];
            for (int i = 0; i < type_patterns.length; i++) {
                FeatureLoadRequest r = new FeatureLoadRequest(request);
                r.type_pattern = type_patterns[i];
                requests[i] = r;
            }
            block = new FeatureLoadBlock(requests);
        } else {
            block = new FeatureLoadBlock(request);
            block.object_ids = new long[] { 11834504 };
        }

        // The receiver is attached only around the load call, and exportFeatures(null) detaches it
        // afterwards.
        loader.exportFeatures(receiver);
        loader.load(block);
        loader.exportFeatures(null);


        // Iteration stops at the first null feature.
        FeatureEnumeration features = receiver.getFeatures();
        Feature          feature;

        while ((feature = features.nextFeature()) != null) {
            System.out.println(feature);
        }
    }

    /**
     * One Name instance is reused: each nextName call overwrites it, and only the first
     * featureIdsNum entries of featureIds belong to the current match. The query is capped at 100
     * names.
     */
    public void searchNames(NameFeatureLoader loader) throws Exception {
        String name = "/region=K";
        Name           result_name = new Name();
        NameTask         task = new NameTask();
        task.value = name;
        task.maxNames = 100;
        NameEnumeration names = loader.getNames(task);

        System.out.println("look for '" + name + "'");

        while (names.nextName(result_name)) {
            System.out.print(result_name.value);
            System.out.print(" : ");
            for (int i = 0; i < result_name.featureIdsNum; i++) {
                System.out.print(result_name.featureIds[i] + " ");
            }
            System.out.println();
        }
    }

    public void testSMDFeatureLoader() throws Exception {
        SMDFeatureLoaderFile loader = new SMDFeatureLoaderFile();
        FileResourceLocator locator = new FileResourceLocator("../GeoMapData");

        SDFNode props = new SDFNode();
        props.put("file", "smd/berlin.smd");

        loader.init(props, locator);

        searchNames(loader);

        loader.dispose();
    }

    public void testEBMDFeatureLoader() throws Exception {
        // The constructor argument evaluates to 5 * 1024 * 1024 = 5,242,880.
        EBMDNativeGuidanceFeatureLoader loader = new EBMDNativeGuidanceFeatureLoader(5 * 1024 * 1024);
        FileResourceLocator locator = new FileResourceLocator("../GeoMapData");

        SDFNode props = new SDFNode();
        // The names in "files" are taken relative to "directory" under the locator root.
        props.put("directory", "ebmd/0.6");

        // "files" holds a Vector of paths rather than a single string.
        Vector files = new Vector();
        files.addElement("Teleatlas/Admin/Admin.ebmd");
        props.put("files", files);

        loader.init(props, locator);

        searchNames(loader);

        loader.dispose();
    }

}
