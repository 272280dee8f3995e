/*
 * Builds an SMD map file from a stream of features and writes it to a temporary file beside the
 * target. Each feature passed to addFeature may be clipped or dropped by a shape filter, a
 * typecode filter and a converter, and may be cut down to selected properties. It is then handed
 * to an R-tree block builder chosen by its typecode, while the overall bounding box grows. Calls
 * must run in order: setFile and the setters, then startBuildup, then addFeature repeatedly, then
 * finishBuildup. finishBuildup writes the header and one data section per builder, adds an
 * optional name index, and replaces the target file with the temporary one.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SMDBuilder03 extends SMDBuilder {
    File file = null;
    /**
     * Maps each typecode seen so far to its builder; several typecodes share one builder when they
     * match the same spatial partition pattern.
     */
    Hashtable rtree_block_builders = new Hashtable();
    Hashtable partition_builders = new Hashtable();
    /**
     * Typecodes in order of first appearance; an entry's index is the typecode ID written into the
     * file.
     */
    Vector typecode_vec = new Vector();
    /**
     * Property names in order of first registration through getPropertyNameID; the index is the
     * name's ID.
     */
    Vector propname_vec = new Vector();
    File rtree_file = null;
    File rtree_file_tmp = null;
    RandomAccessFile rtree_rafile = null;
    BoundingBox data_bounding_box = new BoundingBox();
    BoundingBox tmp_bb = new BoundingBox();
    /**
     * Scratch buffer reused for section headers, the header payload and typecode lists, so each
     * use clears it first.
     */
    DataBuffer data_buffer = new DataBuffer();

    /**
     * Coordinate unit: bounds are divided by this before being stored as integers.
     */
    double precision = 0.000001;

    WildcardMatcher[] spatial_partition = null;
    WildcardMatcher[] property_partition = null;
    WildcardMatcher[] property_names = null;
    
    DoubleGeometry geometry = new DoubleGeometry();

    Object receiver_lock = new Object();

    ShapeFilter shapeFilter = null;
    String[] typecode_filter = null;
    String[] property_filter = null;
    FeatureConverter featureConverter = null;

    /**
     * File offset of the open section's length placeholder; startSMDSection and finishSMDSection
     * must alternate with no nesting, because only one offset is kept.
     */
    int block_start = 0;

    ShapeSplitter shape_splitter = null;
    /**
     * One buffer per index 0 to 12 while shape splitting is on, otherwise null.
     */
    ObjectBuffer[] shape_parts = null;
    int shape_id_counter = 0;

    boolean compressed_encoding = false;

    SMDNameIndexBuilder name_builder = null;

    int feature_counter = 0;

    public SMDBuilder03() {
        enableShapeSplitting(true);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    /**
     * Turning splitting on allocates a fresh splitter and 13 empty part buffers; turning it off
     * drops both.
     */
    public void enableShapeSplitting(boolean value) {
        if (value) {
            shape_splitter = new ShapeSplitter();

            shape_parts = new ObjectBuffer[13];
            for (int i = 0; i <= 12; i++) {
                shape_parts[i] = new ObjectBuffer();
            }
        } else {
            shape_splitter = null;
            shape_parts = null;
        }
    }

    /**
     * Replaces any filter set through setShapeFilter, and the reverse also holds: the last call
     * wins.
     */
    public void setClippingArea(BoundingBox bb) {
        shapeFilter = new ClippingBBFilter(bb);
    }

    public void setShapeFilter(ShapeFilter filter) {
        shapeFilter = filter;
    }

    /**
     * A null array turns partitioning off. The matchers take effect only in startBuildup, which
     * creates one shared builder per pattern.
     */
    public void setSpatialPartition(String[] type_patterns) {
        if (type_patterns == null) {
            spatial_partition = null;
        } else {
            spatial_partition = new WildcardMatcher[type_patterns.length];
            for (int i = 0; i < type_patterns.length; i++) {
                spatial_partition[i] = new WildcardMatcher(type_patterns[i]);
            }
        }
    }
    
    public void setTypecodeFilter(String[] typecodes) {
        typecode_filter = typecodes;
    }
    
    public void setPropertyFilter(String[] properties) {
        property_filter = properties;
    }

    public void setPropertyPartition(String[] type_patterns, String[] property_patterns) {

    }

    public void setFeatureConverter(FeatureConverter converter) {
        this.featureConverter = converter;
    }

    /**
     * The index builder made here runs at the end of finishBuildup and writes into the same
     * temporary file.
     */
    public void setNameIndexConfig(SDFNode config) {
        name_builder = new SMDNameIndexBuilder(this);
        name_builder.setConfig(config);
    }

    public void getBoundingBox(BoundingBox bb) {
        bb.setTo(data_bounding_box);
    }

    /**
     * Looks the typecode up with a linear search and appends it when it is absent, so an ID never
     * changes once assigned. For example, with [a, b] stored, "b" gives 1 and "c" is appended and
     * gives 2.
     */
    int getTypecodeID(String typecode) {
        int index = typecode_vec.indexOf(typecode);
        if (index < 0) {
            typecode_vec.addElement(typecode);
            index = typecode_vec.size() - 1;
        }

        return index;
    }

    int getPropertyNameID(String name) {
        int index = propname_vec.indexOf(name);
        if (index < 0) {
            propname_vec.addElement(name);
            index = propname_vec.size() - 1;
        }

        return index;
    }

    /**
     * setFile must have been called first, because the temporary path is derived from the target
     * file's path. Any leftover temporary file is deleted so the build starts from an empty file.
     */
    public void startBuildup() throws Exception {
        rtree_block_builders.clear();
        partition_builders.clear();
        typecode_vec.clear();

        data_bounding_box.clear();


        if (spatial_partition != null) {
            for (int i = 0; i < spatial_partition.length; i++) {
                WildcardMatcher matcher = spatial_partition[i];
                SMDRTreeBlockBuilder builder = new SMDRTreeBlockBuilder(this);
                partition_builders.put(matcher.getExpression(), builder);
                // A pattern without wildcards matches exactly one typecode, so its builder can
                // skip storing typecodes just like a dedicated per-type builder.
                if (!matcher.hasWildcards()) {
                    builder.enableSkipTypecode(true);
                }
            }
        }

        rtree_file = file;
        rtree_file_tmp = new File(file.getPath() + ".tmp");
        if (rtree_file_tmp.exists()) {
            rtree_file_tmp.delete();
        }
        rtree_rafile = new RandomAccessFile(rtree_file_tmp, "rw");
    }

    /**
     * A feature is dropped by the first step that rejects it: shape filter, typecode filter, then
     * converter. The shape and property replacements happen on the passed feature object itself.
     */
    public void addFeature(Feature feature) {
        if (shapeFilter != null) {
            feature.shape = shapeFilter.filter(feature.shape);
            // A filter returning null means the shape lies entirely outside the kept area.
            if (feature.shape == null) {
                return;
            }
        }

        int i;
        if (typecode_filter != null) {
            for (i = 0; i < typecode_filter.length; i++) {
                if (typecode_filter[i].equals(feature.type)) {
                    break;
                }
            }
            // The loop reaches the end only when no entry equals the feature's type, so the
            // feature is skipped.
            if (i == typecode_filter.length) {
                return;
            }
        }

        if (property_filter != null) {
            // Keeps only the filtered names whose values are non-null; a feature with none of them
            // ends up with an empty property set.
            ArrayPropertySet props = new ArrayPropertySet();
            for (i = 0; i < property_filter.length; i++) {
                Object value = feature.properties.getProperty(property_filter[i]);
                if (value != null) {
                    props.setProperty(property_filter[i], value);
                }
            }

            feature.properties = props;
        }

        if ((featureConverter != null) && !featureConverter.convert(feature)) {
            return;
        }

        try {
            SMDRTreeBlockBuilder builder = (SMDRTreeBlockBuilder) rtree_block_builders.get(feature.type);
            // The first feature of a typecode picks its builder: the builder of the first matching
            // partition pattern, otherwise a new dedicated one. Later features of that type reuse
            // the mapping, so each typecode is appended to typecode_vec exactly once.
            if (builder == null) {
                if (spatial_partition != null) {
                    for (i = 0; i < spatial_partition.length; i++) {
                        if (spatial_partition[i].matches(feature.type)) {
                            builder = (SMDRTreeBlockBuilder) partition_builders.get(spatial_partition[i].getExpression());
                            break;
                        }
                    }
                }

                if (builder == null) {
                    builder = new SMDRTreeBlockBuilder(this);
                    builder.enableSkipTypecode(true);
                }

                rtree_block_builders.put(feature.type, builder);

                typecode_vec.addElement(feature.type);
            }

            feature.shape.getBoundingBox(tmp_bb);
            // The bounds grow before the builder call, so a feature whose insertion throws still
            // widens the header bounds but is not counted.
            data_bounding_box.addBoundingBox(tmp_bb);

            builder.addFeature(feature);

            feature_counter++;
        } catch (Exception e) {
            // Errors are printed and the feature is skipped; the build continues.
            e.printStackTrace();
        }
    }

    public void finishBuildup() throws Exception {
        finishBuildup(null);
    }

    /**
     * Writes a zero 4-byte placeholder for the section end offset, then the section type byte;
     * finishSMDSection later overwrites the placeholder.
     */
    protected void startSMDSection(int block_type) throws Exception {
        block_start = (int) rtree_rafile.getFilePointer();

        data_buffer.clear();
        data_buffer.writeInt(0);
        data_buffer.writeByte(block_type);
        FileTools.writeToFile(data_buffer, rtree_rafile);
    }

    protected void finishSMDSection() throws Exception {
        // patch the placeholder at the section start with the section end offset
        int block_end = (int) rtree_rafile.getFilePointer();
        data_buffer.clear();
        data_buffer.writeInt(block_end);
        rtree_rafile.seek(block_start);
        FileTools.writeToFile(data_buffer, rtree_rafile);
        // Returning to the section end makes later writes append instead of overwriting section
        // data.
        rtree_rafile.seek(block_end);
    }

    protected void appendHeaderProp(DataBuffer buffer, String name, String value) {
        NumberCompressorV2.writeCompressedString(buffer, name);
        NumberCompressorV2.writeCompressedString(buffer, value);
    }

    /**
     * The value is stored as a compressed length followed by its raw bytes, so a buffer property
     * of any content can be delimited.
     */
    protected void appendHeaderProp(DataBuffer buffer, String name, DataBuffer value) {
        NumberCompressorV2.writeCompressedString(buffer, name);
        NumberCompressorV2.writeCompressedUInt(buffer, value.size);
        buffer.writeBytes(value.data, 0, value.size);
    }

    /**
     * File layout: the "SMD" marker, a type-1 header section, one type-2 section per distinct
     * builder, then an optional name index. After writing, the temporary file replaces the target
     * file.
     */
    public void finishBuildup(LoadStatusListener listener) throws Exception {
        DataBuffer tmp_buffer = new DataBuffer();

        rtree_rafile.writeBytes("SMD");

        startSMDSection(1);

        data_buffer.clear();

        // The header always claims the newest version listed in SMDLoader.VALID_VERSIONS.
        int latest_version = SMDLoader.VALID_VERSIONS[SMDLoader.VALID_VERSIONS.length - 1];
        appendHeaderProp(data_buffer, "version", SMDLoader.versionIntToString(latest_version));
        
        tmp_buffer.clear();
        tmp_buffer.writeDouble(precision);
        appendHeaderProp(data_buffer, "precision", tmp_buffer);
        tmp_buffer.clear();
        // Bounds are stored in precision units, truncated toward zero, with one extra unit added
        // to each extent. For example, with precision 0.000001, x = 8.5 gives 8500000 and dx =
        // 0.25 gives 250000 + 1 = 250001.
        NumberCompressorV2.writeCompressedSLong(tmp_buffer, (long) (data_bounding_box.x / this.precision));
        NumberCompressorV2.writeCompressedSLong(tmp_buffer, (long) (data_bounding_box.y / this.precision));
        NumberCompressorV2.writeCompressedULong(tmp_buffer, (long) (data_bounding_box.dx / this.precision) + 1);
        NumberCompressorV2.writeCompressedULong(tmp_buffer, (long) (data_bounding_box.dy / this.precision) + 1);

        appendHeaderProp(data_buffer, "bounds", tmp_buffer);

        tmp_buffer.clear();
        int i;
        for (i = 0; i < typecode_vec.size(); i++) {
            String typecode = (String) typecode_vec.elementAt(i);
            NumberCompressorV2.writeCompressedString(tmp_buffer, typecode);
        }
        appendHeaderProp(data_buffer, "typecodes", tmp_buffer);

        tmp_buffer.clear();
        for (i = 0; i < propname_vec.size(); i++) {
            String propname = (String) propname_vec.elementAt(i);
            NumberCompressorV2.writeCompressedString(tmp_buffer, propname);
        }
        appendHeaderProp(data_buffer, "propertyNames", tmp_buffer);

        FileTools.writeToFile(data_buffer, rtree_rafile);

        finishSMDSection();

        SMDRTreeBlockBuilder smallest_builder;
        Enumeration builder_enum;
        // Each pass writes the builder with the smallest getSize and removes every typecode mapped
        // to it, so the loop ends once the map is empty. Ties go to whichever builder the
        // Hashtable enumerates first.
        while (true) {
            smallest_builder = null;
            builder_enum = rtree_block_builders.elements();
            while (builder_enum.hasMoreElements()) {
                SMDRTreeBlockBuilder builder = (SMDRTreeBlockBuilder) builder_enum.nextElement();
                if ((smallest_builder == null) || (smallest_builder.getSize() > builder.getSize())) {
                    smallest_builder = builder;
                }
            }
            
            if (smallest_builder == null) {
                break;
            }

            // A partition builder may serve several typecodes, so every key pointing at it is
            // collected and written together.
            Vector typecodes = new Vector();
            builder_enum = rtree_block_builders.keys();
            while (builder_enum.hasMoreElements()) {
                String typecode = (String) builder_enum.nextElement();
                Object builder = rtree_block_builders.get(typecode);
                if (builder == smallest_builder) {
                    typecodes.addElement(typecode);
                }
            }

            for (i = 0; i < typecodes.size(); i++) {
                rtree_block_builders.remove(typecodes.elementAt(i));
            }

            startSMDSection(2);

            data_buffer.clear();
            NumberCompressorV2.writeCompressedUInt(data_buffer, typecodes.size());
            for (i = 0; i < typecodes.size(); i++) {
                int typecode_id = getTypecodeID((String) typecodes.elementAt(i));
                NumberCompressorV2.writeCompressedUInt(data_buffer, typecode_id);
            }
            // The typecode list is preceded by its byte length as a plain 4-byte int, and the
            // builder's tree data follows.
            rtree_rafile.writeInt(data_buffer.getSize());
            FileTools.writeToFile(data_buffer, rtree_rafile);

            smallest_builder.finishBuildup(rtree_rafile);

            finishSMDSection();
        }

        Debug.output("Wrote " + feature_counter + " features");

        // The name index is appended after the data sections, while the temporary file is still
        // open.
        if (name_builder != null) {
            name_builder.setFile(rtree_file_tmp, rtree_rafile);
            name_builder.startBuildup();
        }

        rtree_rafile.close();

        // The old target is deleted before the rename so the temporary file can take its name.
        if (rtree_file.exists()) {
            rtree_file.delete();
        }
        rtree_file_tmp.renameTo(rtree_file);
    }
}
