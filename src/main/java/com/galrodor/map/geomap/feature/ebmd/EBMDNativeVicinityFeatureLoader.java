/*
 * Runs nearest-first vicinity searches against the inherited native map database through
 * MicroMapAPI, merging separate area, line and point searches into one stream of features. The
 * constructor allocates native filter, search and point handles, and dispose frees them.
 * loadFeaturesInVicinity builds an EBMDVicinityEnumeration, which restarts all three searches with
 * one shared filter. Its nextFeature then picks which search to read from by comparing their
 * current distances. Because the handles belong to the loader, starting a new enumeration stops
 * and restarts the searches that any earlier enumeration was reading.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.UMAP_Filter;
import com.galrodor.jni.MicroMap.UMAP_Point;
import com.galrodor.jni.MicroMap.UMAP_Search;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class EBMDNativeVicinityFeatureLoader extends EBMDNativeMapFeatureLoader implements VicinityFeatureLoader
	{
	private UMAP_Filter umapFilter;
	private UMAP_Search umapAreaSearch = null;
	private UMAP_Search umapLineSearch = null;
	private UMAP_Search umapPointSearch = null;
	private UMAP_Point umapP1 = null;
	private UMAP_Point umapP2 = null;

	private boolean vicinityEnabled = true;

	/**
	 * Leaves every native handle null, so dispose frees none of them.
	 */
	public EBMDNativeVicinityFeatureLoader()
		{
		super();
		}

	public EBMDNativeVicinityFeatureLoader(String name, int cacheSize)
		{
		super(name, cacheSize);

		// The three searches are bound to the inherited umapDatabase, so they are created only
		// after the superclass constructor has run.
		umapFilter = MicroMapAPI.filterNew();
		umapAreaSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_POLYGON());
		umapLineSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_MULTI_POLYLINE());
		umapPointSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_POINT());
		// Scratch points reused by every nextFeature call for bounding-box corners and the nearest
		// point.
		umapP1 = MicroMapAPI.pointNew();
		umapP2 = MicroMapAPI.pointNew();
		}

	/**
	 * Frees the handles in reverse order of allocation and nulls each field, so a repeated call
	 * skips them before delegating to the superclass.
	 */
	public void dispose()
		{
		if (umapP1 != null)
			{
			MicroMapAPI.pointFree(umapP1);
			umapP1 = null;
			}
		if (umapP2 != null)
			{
			MicroMapAPI.pointFree(umapP2);
			umapP2 = null;
			}
		if (umapPointSearch != null)
			{
			MicroMapAPI.searchFree(umapPointSearch);
			umapPointSearch = null;
			}
		if (umapLineSearch != null)
			{
			MicroMapAPI.searchFree(umapLineSearch);
			umapLineSearch = null;
			}
		if (umapAreaSearch != null)
			{
			MicroMapAPI.searchFree(umapAreaSearch);
			umapAreaSearch = null;
			}
		if (umapFilter != null)
			{
			MicroMapAPI.filterFree(umapFilter);
			umapFilter = null;
			}

		super.dispose();
		}

	public void enableVicinity(boolean value)
		{
		vicinityEnabled = value;
		}

	public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure)
		{
		// Uses the whole array and a fixed maximum distance of 10000 in the native search's units.
		return loadFeaturesInVicinity(typecodes, typecodes.length, measure, 10000);
		}
	/**
	 * Disabled vicinity and any measure other than WGS84 both yield the shared empty enumeration;
	 * the WGS84 x and y are passed on as longitude and latitude.
	 */
	public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, int typecodes_len, VicinityMeasure measure, double max_distance)
		{
		VicinityFeatureEnumeration enumeration;
		if (!vicinityEnabled)
			enumeration = EmptyVicinityFeatureEnumeration.INSTANCE;
		else
			if (!(measure instanceof WGS84VicinityMeasure))
				{
				Debug.warning("unknown measurement for vicinity search");
				enumeration = EmptyVicinityFeatureEnumeration.INSTANCE;
				}
			else
				{
				WGS84VicinityMeasure wgs84_measure = (WGS84VicinityMeasure)measure;
				enumeration = new EBMDVicinityEnumeration(typecodes, typecodes_len, wgs84_measure.x, wgs84_measure.y, max_distance);
				}
		return enumeration;
		}

	class EBMDVicinityEnumeration implements VicinityFeatureEnumeration
		{
		/**
		 * Distance of the search's current result, or -1 once that search has no result left.
		 */
		private double areaDistance = -1;
		private double lineDistance = -1;
		private double pointDistance = -1;

		/**
		 * Location, on the last returned feature, nearest to the query position; for point results
		 * it is the point itself.
		 */
		private DoublePoint nearestPoint = new DoublePoint();

		private double longitude;
		private double latitude;

		public EBMDVicinityEnumeration(String[] typecodes, int typecodes_len, double longitude, double latitude, double max_distance)
			{
			this.longitude = longitude;
			this.latitude = latitude;

			// set typecodes for searches
			MicroMapAPI.filterClear(umapFilter);
			int len;
			// Takes the smaller of the two lengths, so typecodes of length 5 with typecodes_len 3
			// adds 3 codes, and with typecodes_len 8 adds 5; null entries are skipped.
			if (typecodes.length < typecodes_len) len = typecodes.length; else len = typecodes_len;
			for(int co = 0; co < len; co++)
				if (typecodes[co] != null) MicroMapAPI.filterAddTypeCode(umapFilter, typecodes[co]);

			// Area
			MicroMapAPI.searchStop(umapAreaSearch);
			// searchStop resets state left by an earlier enumeration; when the search finds
			// nothing, areaDistance stays -1.
			if (MicroMapAPI.searchBeginOrderedByDistanceA(umapAreaSearch, umapFilter, longitude, latitude, max_distance))
				areaDistance = MicroMapAPI.searchGetDistance(umapAreaSearch);

			// Line
			MicroMapAPI.searchStop(umapLineSearch);
			if (MicroMapAPI.searchBeginOrderedByDistanceA(umapLineSearch, umapFilter, longitude, latitude, max_distance))
				lineDistance = MicroMapAPI.searchGetDistance(umapLineSearch);

			// Point
			MicroMapAPI.searchStop(umapPointSearch);
			if (MicroMapAPI.searchBeginOrderedByDistanceA(umapPointSearch, umapFilter, longitude, latitude, max_distance))
				pointDistance = MicroMapAPI.searchGetDistance(umapPointSearch);
			}

		public Feature nextFeature(DoubleHolder measure)
			{
			Feature ret = null;

			if (areaDistance < 0 && lineDistance < 0 && pointDistance < 0 )
				{
				/*
				** End of Enumeration
				*/
				}
			else
				if (areaDistance >= 0 && lineDistance < 0 && pointDistance < 0)
					{
				/*
				** Area
				*/
					if (measure != null) measure.value = areaDistance;

					// The feature's shape is the result's bounding box as a closed rectangle that
					// repeats its first corner, not the real geometry.
					MicroMapAPI.searchGetBoundingBox(umapAreaSearch, umapP1, umapP2);
					DoubleGeometryShape shape = new DoubleGeometryShape();
					double lng1 = MicroMapAPI.pointLongitude(umapP1);
					double lat1 = MicroMapAPI.pointLatitude(umapP1);
					double lng2 = MicroMapAPI.pointLongitude(umapP2);
					double lat2 = MicroMapAPI.pointLatitude(umapP2);
					shape.addLinearCurve(lng1, lat1);
					shape.addPoint(lng1, lat2);
					shape.addPoint(lng2, lat2);
					shape.addPoint(lng2, lat1);
					shape.addPoint(lng1, lat1);
					ret = getVicinityFeature(umapAreaSearch, shape);

					// Must run before searchNext, which moves the search to its next result;
					// umapP1 is safe to overwrite here because the box corners were already
					// copied.
					MicroMapAPI.searchGetNearestPoint(umapAreaSearch, longitude, latitude, umapP1);
					nearestPoint.x = MicroMapAPI.pointLongitude(umapP1);
					nearestPoint.y = MicroMapAPI.pointLatitude(umapP1);

					// Advancing loads the next candidate's distance so the following call can
					// compare it again, or marks the area search exhausted.
					if (MicroMapAPI.searchNext(umapAreaSearch))
						areaDistance = MicroMapAPI.searchGetDistance(umapAreaSearch);
					else
						areaDistance = -1;
					}
				else
					if (lineDistance >= 0 && ((pointDistance < 0) || (pointDistance >= lineDistance)))
						{
				/*
				** Line
				*/
						if (measure != null) measure.value = lineDistance;

						MicroMapAPI.searchGetBoundingBox(umapLineSearch, umapP1, umapP2);
						DoubleGeometryShape shape = new DoubleGeometryShape();
						double lng1 = MicroMapAPI.pointLongitude(umapP1);
						double lat1 = MicroMapAPI.pointLatitude(umapP1);
						double lng2 = MicroMapAPI.pointLongitude(umapP2);
						double lat2 = MicroMapAPI.pointLatitude(umapP2);
						shape.addLinearCurve(lng1, lat1);
						shape.addPoint(lng1, lat2);
						shape.addPoint(lng2, lat2);
						shape.addPoint(lng2, lat1);
						shape.addPoint(lng1, lat1);
						ret = getVicinityFeature(umapLineSearch, shape);

						MicroMapAPI.searchGetNearestPoint(umapLineSearch, longitude, latitude, umapP1);
						nearestPoint.x = MicroMapAPI.pointLongitude(umapP1);
						nearestPoint.y = MicroMapAPI.pointLatitude(umapP1);

						if (MicroMapAPI.searchNext(umapLineSearch))
							lineDistance = MicroMapAPI.searchGetDistance(umapLineSearch);
						else
							lineDistance = -1;
						}
					else
						if (pointDistance >= 0 && ((lineDistance < 0) || (lineDistance > pointDistance)))
							{
				/*
				** Point
				*/
							if (measure != null) measure.value = pointDistance;

							// A point result needs no box: its own coordinates serve as both shape
							// and nearest point.
							MicroMapAPI.searchGetPoint(umapPointSearch, umapP1);
							double lng1 = MicroMapAPI.pointLongitude(umapP1);
							double lat1 = MicroMapAPI.pointLatitude(umapP1);
							DoublePointShape shape = new DoublePointShape(lng1, lat1);
							ret = getVicinityFeature(umapPointSearch, shape);

							nearestPoint.x = lng1;
							nearestPoint.y = lat1;

							if (MicroMapAPI.searchNext(umapPointSearch))
								pointDistance = MicroMapAPI.searchGetDistance(umapPointSearch);
							else
								pointDistance = -1;
							}
						else
							{
				/*
				** should never be reached
				*/
							Debug.error("vicinity: should never be reached");
							}

			return ret;
			}

		/**
		 * Builds the feature from whatever result the given search currently holds, so callers
		 * must call it before advancing that search.
		 */
		private Feature getVicinityFeature(UMAP_Search search, Shape shape)
			{
			Feature feature = new Feature();

			feature.shape = shape;

			// type code
			feature.type = MicroMapAPI.searchGetTypeCode(search);

			// properties
			feature.properties = new ArrayPropertySet();
			// Area names matching the filter are added to the result's name list before it is
			// read; names are indexed from 0 to size - 1, and each name type becomes the property
			// key for its value.
			MicroMapAPI.searchAddAreaNamesF(search, umapFilter);
			long size = MicroMapAPI.searchGetNameSize(search);
			for(long co = 0; co < size; co++)
				{
				String name_type = MicroMapAPI.searchGetNameType(search, co);
				String name_value = MicroMapAPI.searchGetNameValue(search, co);
				feature.properties.setProperty(name_type, name_value);
				}

			return feature;
			}
		}
	}
