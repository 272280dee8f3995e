/*
 * Holds the registries that map configuration type keys to fully qualified class names for render
 * engines, feature loaders, map layers, tooltip factories, label generators, transformations,
 * symbol painters, tile loaders and elevation sources. The static initializer fills every registry
 * with defaults when the class is initialized, and init rebuilds them: it restores the defaults,
 * then applies the matching subsection of a configuration node to each registry. The registries
 * are static and shared, so every caller in the same class loader sees the same mappings.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.sdf.SDFNode;

public class TypeMappings {
	/**
	 * The fields are final, but their contents change on each resetToDefault or init call.
	 */
	public final static TypeToClassMapping featureLoaderTypes = new TypeToClassMapping();
	public final static TypeToClassMapping renderEngineTypes = new TypeToClassMapping();
	public final static TypeToClassMapping mapLayerTypes = new TypeToClassMapping();
	public final static TypeToClassMapping featureTooltipFactoryTypes = new TypeToClassMapping();
	public final static TypeToClassMapping labelGeneratorTypes = new TypeToClassMapping();
	public final static TypeToClassMapping transformTypes = new TypeToClassMapping();
	public final static TypeToClassMapping symbolPainterTypes = new TypeToClassMapping();
	public final static TypeToClassMapping tileLoaderTypes = new TypeToClassMapping();
	public final static TypeToClassMapping elevationTypes = new TypeToClassMapping();
	
	/**
	 * Clears each registry before adding its defaults, so calling it again drops every mapping
	 * added by an earlier init; it also runs once from the static initializer.
	 */
	public static void resetToDefault() {
		renderEngineTypes.clear();
		// Class names are kept as strings, so this class compiles without any of the listed
		// engines or loaders present.
		renderEngineTypes.addType("debug","com.galrodor.map.geomap.render.debug.RenderEngineDebug");
		renderEngineTypes.addType("empty","com.galrodor.map.geomap.render.debug.RenderEngineEmpty");
		renderEngineTypes.addType("render2D","com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D");
		renderEngineTypes.addType("render2DFast","com.galrodor.map.geomap.render.awt.RenderEngineGraphics");
		renderEngineTypes.addType("render3D","com.galrodor.map.geomap.render.jogl.RenderEngineJOGL");

		featureLoaderTypes.clear();
		// Two keys map to the same loader class, so a configuration may use either.
		featureLoaderTypes.addType("ebmdFile","com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader");
		featureLoaderTypes.addType("microMapFile","com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader");
		featureLoaderTypes.addType("umdb","com.galrodor.map.geomap.feature.umdb.UMDBFeatureLoader");
		featureLoaderTypes.addType("gdfFile","com.galrodor.map.geomap.feature.gdf.GDFFeatureLoader");
		featureLoaderTypes.addType("osmFile","com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderFile");
		featureLoaderTypes.addType("gpxFile","com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader");
		featureLoaderTypes.addType("osmServer","com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderServer");
		featureLoaderTypes.addType("http","com.galrodor.map.geomap.feature.http.MosaicServerLoaderHTTP");
		featureLoaderTypes.addType("droydServer","com.galrodor.map.geomap.feature.http.DroydServerLoaderHTTP");
		featureLoaderTypes.addType("smdFile","com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile");
		featureLoaderTypes.addType("sdf","com.galrodor.map.geomap.feature.sdf.SDFFeatureLoader");
		featureLoaderTypes.addType("shpFile","com.galrodor.map.geomap.feature.shp.ESRIShapeFeatureLoader");
		featureLoaderTypes.addType("mifFile","com.galrodor.map.geomap.feature.mapinfo.MifFeatureLoader");

		mapLayerTypes.clear();
		mapLayerTypes.addType("line","com.galrodor.map.geomap.layout.street.StreetMapLayerLine");
		mapLayerTypes.addType("area","com.galrodor.map.geomap.layout.street.StreetMapLayerArea");
		mapLayerTypes.addType("symbol","com.galrodor.map.geomap.layout.street.StreetMapLayerSymbol");
		mapLayerTypes.addType("tiles","com.galrodor.map.geomap.layout.street.tiles.StreetMapLayerTiles");
		mapLayerTypes.addType("terrain","com.galrodor.map.geomap.layout.street.terrain.StreetMapLayerTerrainAWT");
		mapLayerTypes.addType("background","com.galrodor.map.geomap.layout.street.top.MapBackground");
		mapLayerTypes.addType("dayNight","com.galrodor.map.geomap.layout.street.top.skylayer.DayNightLayer");
		mapLayerTypes.addType("grid","com.galrodor.map.geomap.layout.street.top.GridLayer");
		mapLayerTypes.addType("icon","com.galrodor.map.geomap.layout.street.top.IconLayer");
		mapLayerTypes.addType("loadStatus","com.galrodor.map.geomap.layout.street.top.LoadStatusLayer");
		mapLayerTypes.addType("scaleBar","com.galrodor.map.geomap.layout.street.top.ScaleBarLayer");
		mapLayerTypes.addType("compass","com.galrodor.map.geomap.layout.street.top.CompassLayer");
		mapLayerTypes.addType("position","com.galrodor.map.geomap.layout.street.top.PositionLayer");
		mapLayerTypes.addType("sky","com.galrodor.map.geomap.layout.street.top.skylayer.SkyLayer");
		mapLayerTypes.addType("statistics","com.galrodor.map.geomap.layout.street.top.StatisticsLayer");
		mapLayerTypes.addType("coordinate","com.galrodor.map.geomap.layout.street.top.CoordinateLayer");
		mapLayerTypes.addType("text","com.galrodor.map.geomap.layout.street.top.TextLayer");

		featureTooltipFactoryTypes.clear();
		// The key text also appears in mapLayerTypes; each registry is separate, so the same key
		// selects different classes.
		featureTooltipFactoryTypes.addType("text","com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryText");
		featureTooltipFactoryTypes.addType("table","com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryTable");
		featureTooltipFactoryTypes.addType("image","com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageURL");
		featureTooltipFactoryTypes.addType("wikipedia-image","com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageWikipedia");

		labelGeneratorTypes.clear();
		labelGeneratorTypes.addType("sign","com.galrodor.map.geomap.layout.labeling.sign.LabelGeneratorSign");
		labelGeneratorTypes.addType("float","com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorFloat");
		labelGeneratorTypes.addType("block","com.galrodor.map.geomap.layout.labeling.floatline.LineLabelGeneratorBlock");

		transformTypes.clear();
		transformTypes.addType("linear","com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation");
		transformTypes.addType("robinson","com.galrodor.map.geomap.layout.street.transform.RobinsonPointTransformation");
		transformTypes.addType("sphere","com.galrodor.map.geomap.layout.street.transform.SpherePointTransformation");
		transformTypes.addType("mercator","com.galrodor.map.geomap.layout.street.transform.MercatorTransformation");

		symbolPainterTypes.clear();
		// Three keys share one painter class; only svg selects another.
		symbolPainterTypes.addType("image","com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
		symbolPainterTypes.addType("circle","com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
		symbolPainterTypes.addType("rect","com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
		symbolPainterTypes.addType("svg","com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG");

		tileLoaderTypes.clear();
		tileLoaderTypes.addType("mosaicServer","com.galrodor.map.geomap.layout.street.tiles.MosaicLoader");
		// osmServer is also a feature loader key; in this registry it selects a tile loader class.
		tileLoaderTypes.addType("osmServer","com.galrodor.map.geomap.layout.street.tiles.OSMLoader");
		tileLoaderTypes.addType("generic","com.galrodor.map.geomap.layout.street.tiles.GenericLoader");
		// sqlite appears both here and in elevationTypes, each registry resolving it separately.
		tileLoaderTypes.addType("sqlite","com.galrodor.map.geomap.layout.street.tiles.SQLiteLoader");
		
		elevationTypes.clear();
		elevationTypes.addType("gtopo30","com.galrodor.map.geomap.terrain.GTOPO30Elevation");
		elevationTypes.addType("srtm","com.galrodor.map.geomap.terrain.SRTMElevation");
		elevationTypes.addType("mosaic","com.galrodor.map.geomap.terrain.MosaicElevationHttpAWT");
		elevationTypes.addType("sqlite","com.galrodor.map.geomap.terrain.MosaicElevationSQLite");
		elevationTypes.addType("composite","com.galrodor.map.geomap.terrain.MosaicElevationComposite");
	
	}
	
	static { resetToDefault(); }

	/**
	 * Rebuilds all registries from the defaults, then passes each named subsection of the node to
	 * its registry's init, with null as the fallback for a missing section.
	 */
	public static void init(SDFNode node) throws Exception {
		resetToDefault();

		// An exception from any registry's init propagates and leaves the registries after it at
		// their defaults.
		renderEngineTypes.init(node.getSDFNode("renderEngineTypes",null));
		// Feature loaders are configured from the section named featureCollectionTypes, not
		// featureLoaderTypes.
		featureLoaderTypes.init(node.getSDFNode("featureCollectionTypes",null));
		featureTooltipFactoryTypes.init(node.getSDFNode("featureTooltipFactoryTypes",null));
		labelGeneratorTypes.init(node.getSDFNode("labelGeneratorTypes",null));
		mapLayerTypes.init(node.getSDFNode("mapLayerTypes",null));
		transformTypes.init(node.getSDFNode("transformTypes",null));
		symbolPainterTypes.init(node.getSDFNode("symbolPainterTypes",null));
		tileLoaderTypes.init(node.getSDFNode("tileLoaderTypes",null));
		elevationTypes.init(node.getSDFNode("elevationTypes",null));
	}

}
