/*
 * Reads a text polygon file whose first line is a type code and whose body is a series of named
 * rings, each a list of coordinate lines closed by "END". Every ring is appended to one shared
 * DoubleGeometryShape, and the result is added as a single feature with id 0 and no properties to
 * the loader's feature collection. Only load produces data: the request, abort and status methods
 * do nothing, and getBoundingBox always reports false.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class OsmosisPFFFeatureLoader extends FeatureLoader {
	File file = null;

	public OsmosisPFFFeatureLoader( final File file ) {
		super(file.getPath());
		this.file = file;
		// Inherited flag, set so this loader counts as exportable.
		export_possible = true;
	}

	@Override
	public void abortAllRequests() { }

	@Override
	public void abortRequests( final FeatureLoadBlock block ) { }

	@Override
	public boolean getBoundingBox( final BoundingBox bb ) { return false; }

	@Override
	public void getLoadStatus( final LoadStatus status ) { }

	@Override
	public void load( final FeatureLoadBlock load_block ) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
		FeatureCollection collection = getFeatureCollection();
		DoubleGeometryShape shape = new DoubleGeometryShape();

		String typecode = in.readLine();
		SDFStringTokenizer tokenizer = new SDFStringTokenizer();
		for (;;) {
			// Reading ring name
			String polyname = in.readLine();
			// Input ends at end of stream, at an empty name line or at an "END" that comes where a
			// ring name is expected.
			if (polyname == null || polyname.length() == 0 || polyname.equals("END")) {
				break;
			}
			boolean first = true;
			while(true) {
				String coord = in.readLine();
				if(coord.equals("END")) { break; }
				// Tokens are split on spaces and tabs, and only the first two are read, so a line
				// "7.5 50.1 x" yields x=7.5 and y=50.1.
				tokenizer.reset(coord, " \t");
				double x = Double.parseDouble(tokenizer.nextToken());
				double y = Double.parseDouble(tokenizer.nextToken());
				// A ring's first point opens it, with newAreaPart when its name starts with '!'
				// and newArea otherwise; each later point extends it with addLinearCurve.
				if(first) {
					if(polyname.charAt(0) == '!')
						shape.newAreaPart(x,y);
					else
						shape.newArea(x,y);
					first = false;
				}
				else
					shape.addLinearCurve(x,y);
			}
		}
		Feature feature = new Feature();
		feature.id = 0;
		feature.type = typecode;
		feature.shape = shape;
		feature.properties = EmptyPropertySet.INSTANCE;
		collection.addFeature(feature);
		} finally {
			// Closing in finally releases the file even when a coordinate fails to parse.
			in.close();
		}
	}

	@Override
	public void requestLoading( final FeatureLoadBlock request_block, final RequestListener listener ) { }
}
