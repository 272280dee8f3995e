/*
 * Converts ESRI Shape files and their matching dBase files into a temporary SMD file, then serves
 * features from that file. init builds the input list from the "files" or "file" properties, or
 * else by listing the configured directory. initializeFeatures runs load on each .shp file,
 * turning point, polyline and polygon records plus the next dBase row into features that pass the
 * converter before going to an SMDBuilder. An SMDLoader opened on the built file then answers
 * handleRequests, getBoundingBox and exportFeatures, so initializeFeatures must run first. dispose
 * closes that loader and deletes the temporary file unless a map cache directory is set.
 */
package com.galrodor.map.geomap.feature.shp;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.MapCacheHelper;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * This class has the ability to load ESRI Shape files.
 * The database file (*.dbf) has to be in the same directory as
 * the Shape file (*.shp).
 */

public class ESRIShapeFeatureLoader extends WorkerThreadFeatureLoader {
	/**
	 * Record type codes. Only types 1, 3 and 5 build a shape; any other record still consumes its
	 * dBase row but adds no feature.
	 */
	public static final int SHAPETYPE_NULL        = 0;
	public static final int SHAPETYPE_POINT       = 1;
	public static final int SHAPETYPE_POLYLINE    = 3;
	public static final int SHAPETYPE_POLYGON     = 5;

	public static final String SHAPE_SUFFIX       = ".shp";
	public static final String INDEX_SUFFIX       = ".shx";
	public static final String DATABASE_SUFFIX    = ".dbf";

	// configuration
	File directory = null;
	/**
	 * Holds File objects; initializeFeatures loads only those whose name ends with ".shp".
	 */
	ObjectBuffer files = new ObjectBuffer();
	FeatureConverter converter = null;

	// state
	File smd_file = null;
	/**
	 * Stays null until initializeFeatures has built the SMD file.
	 */
	SMDLoader smd_loader = null;

	public ESRIShapeFeatureLoader() {}

	public ESRIShapeFeatureLoader( final String name ) {
		super(name);
		export_possible = true;
	}

	public void init( final SDFNode props, final StreamLocator locator ) throws Exception {
		super.init(props, locator);

		// configuration
		// ~~~~~~~~~~~~~
		String dir = props.getString("directory", null);
		// The locator is cast to FileLocator, so init requires a file-based locator.
		directory = ((FileLocator)locator).getFile(dir);

		Vector file_vec = props.getVector("files", null);
		String file = props.getString("file", null);
		// A single "file" entry is appended to the "files" list, or becomes a one-element list.
		if(file != null) {
			if(file_vec == null) { file_vec = new Vector(); }
			file_vec.addElement(file);
		}
		if(file_vec != null) {
			for(int i=0; i<file_vec.size(); i++) {
				String filename = (String) file_vec.elementAt(i);
				// Names are resolved against the directory when one is configured, otherwise
				// through the locator.
				if(directory != null)
					files.addObject( new File(directory, filename) );
				else
					files.addObject( ((FileLocator)locator).getFile(filename) );
			}
		}
		else {
			// Without an explicit list, the directory is scanned, and descended into only when
			// "recursive" is true (default false).
			boolean recursive = props.getBoolean("recursive", false);
			appendSubFiles(directory, files, recursive);
		}

		converter = new FeatureConverter();
		converter.init(props, locator);
	}

	/**
	 * Adds every non-directory entry of dir, recursing into subdirectories only when asked. dir
	 * must be a readable directory, since listFiles returns null otherwise.
	 */
	protected void appendSubFiles( final File dir, final ObjectBuffer files, final boolean recursive ) {
		File[] subfiles = dir.listFiles();
		for(int i=0; i<subfiles.length; i++) {
			File subfile = subfiles[i];
			if(subfile.isDirectory()) {
				if(recursive) { appendSubFiles(subfile, files, recursive); }
			}
			else {
				files.addObject(subfile);
			}
		}
	}

	protected void initializeFeatures() throws Exception {
		smd_file = null;
		// The temporary file is named after the directory, else the first input file, else
		// "shapes".
		smd_file = MapCacheHelper.createTemporaryFile(directory != null ? directory.getName() : (files.size > 0 ? ((File) files.obj[0]).getName() : "shapes"));
		SMDBuilder smd_builder = SMDBuilder.createSMDBuilder();
		smd_builder.setPrecision(0.000001);
		smd_builder.setFile(smd_file);
		smd_builder.startBuildup();
		{
			if(smd_builder != null) {
				for(int i=0; i<files.size; i++) {
					File file = (File) files.obj[i];
					if(file.getName().endsWith(SHAPE_SUFFIX)) {
						NanoStopWatch.start();
						load(file, smd_builder);
						NanoStopWatch.stop("imported '" + file.getName() + "'");
					}
				}
				// Must follow every addFeature call; no status listener is passed.
				smd_builder.finishBuildup(null);
			}
		}

		// Reopens the built file for reading, with the loader's own collection as the default
		// target.
		smd_loader = new SMDLoader(smd_file.getCanonicalPath(), new FileDataReader(smd_file));
		smd_loader.setTargetCollection(getFeatureCollection());
		smd_loader.setWorkerThreadFeatureLoader(this);
	}

	/**
	 * Builds the SMD file on the first call, then points the loader at the given collection, or
	 * back at this loader's own when it is null. On an exception the stack trace is printed, false
	 * is returned and features_initialized stays false, so a later call retries.
	 */
	public boolean exportFeatures( final FeatureCollection collection ) {
		try {
			if(!features_initialized) {
				initializeFeatures();
				features_initialized = true;
			}
			if ( collection != null ) {
				smd_loader.setTargetCollection(collection);
			} else {
				smd_loader.setTargetCollection(getFeatureCollection());
			}
		} catch ( final Exception e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected void load( final File shape_file, final SMDBuilder builder ) throws Exception {
		String path = shape_file.getPath();
		// For "/maps/roads.shp" this gives file_base "/maps/roads", typecode "roads" and database
		// file "/maps/roads.dbf".
		String file_base = path.substring(0, path.length() - SHAPE_SUFFIX.length());
		String name = shape_file.getName();
		String typecode = name.substring(0, name.length() - SHAPE_SUFFIX.length());
		File database_file = new File(file_base + DATABASE_SUFFIX);
		RandomAccessFile shape_rafile = new RandomAccessFile(shape_file, "r");
		RandomAccessFile database_rafile = new RandomAccessFile(database_file, "r");

		DataBuffer buffer = new DataBuffer();

		// read shape file header
		FileTools.readFromFile(buffer, shape_rafile, 100);
		// The header must start with the big-endian file code 0x270A (9994).
		if(buffer.readIntBE() != 0x0000270A) {
			throw new Exception("invalid file code in '" + shape_file + "'");
		}
		buffer.readSkip(20);
		int file_length = buffer.readIntBE() * 2;

		buffer.readSkip(4); // version
		// The 100-byte read already consumed the rest of the header, so the file pointer now sits
		// on the first record.
		buffer.readInt(); // shape type

		// read database file header
		FileTools.readFromFile(buffer, database_rafile, 32);
		buffer.readByte(); // file type
		buffer.readSkip(3); // last update
		buffer.readShort();
		buffer.readShort();

		ObjectBuffer fields_buffer = new ObjectBuffer();
		// Starts at 1 for each row's delete flag byte; fields of length 10 and 4 give 15.
		int db_record_size = 1;

		// read the fields
		for(;;) {
			// Each field descriptor is 32 bytes. One byte is read first to test for the terminator
			// 13, and the other 31 are appended so the buffer holds the whole descriptor.
			FileTools.readFromFile(buffer, database_rafile, 1);
			if(buffer.data[0] == 13) { break; }
			FileTools.appendFromFile(buffer, database_rafile, 31);
			DBaseField field = new DBaseField(buffer.data);
			fields_buffer.addObject(field);
			db_record_size += field.length;
		}

		for(;;) {
			if(shape_rafile.getFilePointer() >= file_length) {
				break;
			}

			FileTools.readFromFile(buffer, shape_rafile, 8);
			buffer.readIntBE(); // record number
			// The content length is also in 16-bit words, and it is checked against the bytes left
			// in the file before reading.
			int record_size = buffer.readIntBE() * 2;
			if(record_size < 0 || record_size > shape_rafile.length() - shape_rafile.getFilePointer()) {
				throw new Exception("invalid record size in '" + shape_file + "'");
			}
			FileTools.readFromFile(buffer, shape_rafile, record_size);


			int shape_type = buffer.readInt();
			Shape shape = null;

			if(shape_type == SHAPETYPE_POINT) {
				DoublePointShape point_shape = new DoublePointShape();
				point_shape.x = buffer.readDouble();
				point_shape.y = buffer.readDouble();
				shape = point_shape;
			}
			else if(shape_type == SHAPETYPE_POLYLINE || shape_type == SHAPETYPE_POLYGON) {
				buffer.readSkip(32); // bounding box ... not used
				int num_parts = buffer.readInt();
				int num_points = buffer.readInt();
				// 44 bytes cover type, box and both counts. For 2 parts and 10 points the record
				// needs 44 + 8 + 160 = 212 bytes, and long arithmetic keeps large counts from
				// overflowing.
				if(num_parts < 0 || num_points < 0 || 44L + num_parts * 4L + num_points * 16L > record_size) {
					throw new Exception("invalid shape record in '" + shape_file + "'");
				}
				DoubleGeometryShape poly_shape = new DoubleGeometryShape(num_points);
				// The part index array precedes the points, so it is skipped to read the points
				// and revisited afterwards.
				int part_pos = buffer.position;
				buffer.position+=num_parts*4;
				for(int i=0; i<num_points; i++) {
					poly_shape.x[i] = buffer.readDouble();
					poly_shape.y[i] = buffer.readDouble();
					// Type 5 marks an ordinary point; part starts are overwritten below with 2 for
					// polyline parts, 3 for the first polygon ring and 4 for later rings.
					poly_shape.types[i] = 5;
				}

				// read parts and mark their first points
				buffer.position = part_pos;
				for(int i=0; i<num_parts; i++) {
					int index = buffer.readInt();
					if(index < 0 || index >= num_points) {
						throw new Exception("invalid part index in '" + shape_file + "'");
					}
					int type;
					if(shape_type == SHAPETYPE_POLYLINE) {
						type = 2;
					}
					else {
						if(i == 0) {
							type = 3;
						}
						else {
							type = 4;
						}
					}
					poly_shape.types[index] = (byte) type;
				}
				shape = poly_shape;
			}

			ArrayPropertySet properties = new ArrayPropertySet();
			// One dBase row is read for every shape record, null shapes included, which keeps the
			// two files paired by order.
			FileTools.readFromFile(buffer, database_rafile, db_record_size);
			buffer.readSkip(1); // delete flag ... not used
			for(int i=0; i<fields_buffer.size; i++) {
				DBaseField field = (DBaseField) fields_buffer.obj[i];
				// Every field value is stored as a string under the field's name.
				String value = field.readValue(buffer);
				properties.setProperty(field.name, value);
			}

			if(shape != null) {
				// we have to add a feature
				Feature feature = new Feature();
				feature.type = typecode;
				feature.shape = shape;
				feature.properties = properties;

				// With a converter, only features for which convert returns true are added.
				if(converter != null) {
					if(converter.convert(feature)) {
						builder.addFeature(feature);
					}
				}
				else {
					builder.addFeature(feature);
				}
			}
		}
		shape_rafile.close();
		database_rafile.close();
	}

	public void dispose() {
		if(smd_loader != null) {
			smd_loader.dispose();
		}
		// map_cache_dir is inherited; the temporary file is kept when it is set.
		if(map_cache_dir == null) {
			if(smd_file != null) {
				smd_file.delete();
			}
		}
		super.dispose();
	}

	protected void handleRequests( final FeatureLoadBlock block ) throws Exception {
		smd_loader.loadFeatures(block);
	}

	public boolean getBoundingBox( final BoundingBox bb ) {
		// No box is available until the SMD file has been built.
		if(!features_initialized) return false;
		smd_loader.getBoundingBox(bb);
		return true;
	}
}
