/*
 * Reads map features from the Android content provider URI named in the loader's properties and
 * fills the inherited feature collection in one pass during init. Each cursor row becomes one
 * feature: the type column gives its type, the geometry column is parsed into a shape whose extent
 * grows the loader's bounding box, and every other column becomes a name/value property.
 * getBoundingBox later reports that accumulated extent.
 */
package com.galrodor.android.geomap.feature;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class ContentFeatureLoader extends FeatureLoader {
	
	private static final String LOGTAG = ContentFeatureLoader.class.getSimpleName();
	
	Context context = null;
	
	String contentURI = null;
	
	public ContentFeatureLoader(Context context) {
		this.context = context;
	}
	
	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		// The URI has to be stored before load runs. Exceptions from load are only printed, so
		// init returns normally even when no features were added.
		contentURI = props.getString("contentURI");
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void load() throws Exception {
		ContentResolver  contentResolver = context.getContentResolver();
		Log.i(LOGTAG, "load features from content uri "+contentURI);
		Uri       sUri  = Uri.parse(contentURI);
		Cursor    cursor = contentResolver.query(sUri, null, null, null, null);
		
		// A null cursor means the resolver could not serve this URI, so loading stops before the
		// collection is touched.
		if (cursor==null) {
			throw new Exception("cound not resolve content for uri "+contentURI);
		}
		
		FeatureCollection col = getFeatureCollection();
		int col_id = 0;
		int idx_type = cursor.getColumnIndex("type");
		if (idx_type<0) throw new Exception("missing type collumn");
		int idx_geom = cursor.getColumnIndex("geometry");
		if (idx_geom<0) throw new Exception("missing geometry collumn");
		
		// Column names are read once here and reused as property names for every row.
		int att_size = cursor.getColumnCount();
		String atts[] = new String[att_size];
		for (int i=0;i<att_size;i++) {
			atts[i] = cursor.getColumnName(i);
		}
		
		while(cursor.moveToNext()) {
			DoubleGeometryShape geom = new DoubleGeometryShape();
			geom.fromString(cursor.getString(idx_geom));
			geom.addToBoundingBox(bb);
			int j = 0;
			// Two slots per column other than type and geometry, name then value. With the columns
			// type, geometry, name and height, this gives ["name", v1, "height", v2].
			String[] props = new String[(att_size-2)*2]; 
			for (int i=0;i<att_size;i++) {
				if (i==idx_type) continue;
				if (i==idx_geom) continue;
				props[j++] = atts[i];
				props[j++] = cursor.getString(i);
			}
			// The pre-increment makes ids start at 1 and go up by one per row.
			Feature feat = new Feature(++col_id, cursor.getString(idx_type), geom, new ArrayPropertySet(props));
			col.addFeature(feat);
		}
		Log.i(LOGTAG, "loaded "+col.getSize()+" features");
		cursor.close();
	}
	
	/**
	 * Starts as a fresh box and only grows as load adds each geometry. getBoundingBox reads it.
	 */
	BoundingBox bb = new BoundingBox();
	
	
	@Override
	public boolean getBoundingBox(BoundingBox bb) {
		// Copies the four fields into the caller's box rather than handing out this one, so
		// callers cannot change the loader's extent. It reports success even when no rows were
		// read.
		bb.x = this.bb.x;
		bb.y = this.bb.y;
		bb.dx = this.bb.dx;
		bb.dy = this.bb.dy;
		return true;
	}

	@Override
	public void clear() {
	}

	@Override
	public void clearUpTo(FeatureSelector[] argSelectors) {
	}

	@Override
	public void abortRequests(FeatureLoadBlock block) {
	}

	@Override
	public void getLoadStatus(LoadStatus status) {
	}

	@Override
	public void load(FeatureLoadBlock block) throws Exception {
	}

	@Override
	public void requestLoading(FeatureLoadBlock request_block,
			RequestListener listener) {
	}
	
	@Override
	public void abortAllRequests() {
	}

}
