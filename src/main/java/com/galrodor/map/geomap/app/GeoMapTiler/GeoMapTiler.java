/*
 * Renders a map into a grid of tiles for each zoom level and stores each tile either as an image
 * file or as a blob in one or more SQLite databases; it can also render single tiles or tile packs
 * on request. init reads command-line options and an SDF configuration, with options overriding
 * config keys, and setupMapTiler then loads the theme, builds the map component and chains
 * base_transform into tile_transform. writeAllTileLayers walks the levels; each level is cut into
 * load packs that load map data once, then into render packs drawn into pack_image, whose pieces
 * are copied into tile images, encoded by writeImage and stored. Tile ids number every level in
 * one sequence through getTileIndex and getTileCoordinates. The transformations, render engine and
 * images are shared by all these steps, and each step reconfigures them before it renders.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.debug.Debug;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.tiles.TileCoords;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.TilePointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.map.geomap.util.thread.FifoBuffer;
import com.galrodor.map.geomap.util.thread.Scheduler;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.operator.ColorQuantizerDescriptor;

public class GeoMapTiler {

	static String usage =
		"Usage: GeoMapTiler [OPTIONS]\n"+
		"  Creates map tiles.\n\n"+ 
		"Tile options:\n"+
		"  --config <config>      Sets configuration file controlling the tiling process.\n"+ 
		"  --resourcedir <dir>    Adds lookup directory for finding themes and resources.\n"+
		"  --partial <n>:<m>      Generates only each n-th of m tiles.\n"+
		"  --convert              Converts an existing database to the given configuration.\n"+
		"  --clean                Overwrite existing map tiles.\n" +
		"\n"+
		"Target options:\n"+ 
		"  --header < file>        Writes header file to < file>.\n"+
		"  --outputdb <db1,db2,...> Writes generated tiles to databases db1,db2,... .\n"+ 
		"  --outputfile <pattern> Writes generated tiles to files. \n"+ 
		"  --nooutput             Skips storing of tiles for debugging and monitoring purposes \n"+
		"Browse options:"+
		"  --browse-files <header>       Browses the tiled map described in the header file < file>\n"+
		"  --browse-sqlite < file>        Browses tiles from a sqlite database.\n"+
		"  --browse-scgi [host:]<port>   Browses tiles from a GeoMapServer via its SCGI interface.\n"+
		"  --browse-http-geomap <url>    Browses tiles from a GeoMapServer via its HTTP interface.\n"+
		"  --config < file>               GeoMapTiler configuration file that is sent to GeoMapServer\n"+ 
		"  --map-position <lon,lat,level>  Zoom to given position\n"+
		"  --show-tile <id>              Zoom to given tile id\n"+
		"\n"+		
		"Misc options:\n"+
		"  --help                 print this help screen";

	// configuration values
	int level_max, level_min;
	/**
	 * Created in initMapComponent; map_renderable and render_engine are taken from it there, so
	 * all three stay null until setupMapTiler runs.
	 */
	MapComponentAWTGraphics map_component = null;
	StreetMapRenderable map_renderable = null;
	RenderEngineGraphics render_engine = null;
	/**
	 * Fully transparent white, used to clear tile_image before a piece of pack_image is copied in;
	 * without alpha in the image format it clears to white.
	 */
	Color clear_color = new Color(255,255,255,0);
	String theme_file = null;
	String header_file = null;
	int tile_width = 0, tile_height = 0;
	String tile_pattern = null;
	String tile_format = null;
	boolean tile_include_alpha = false;
	/**
	 * Set by parseConfig to 4-byte ABGR when tileIncludeAlpha is true and to 3-byte BGR otherwise;
	 * tile_image, pack_image and per-task images all use it.
	 */
	int tile_buffered_image_format = BufferedImage.TYPE_CUSTOM;
	/**
	 * Passed to the image writer as quality 1 - compression, so the default 1.0 asks for quality
	 * 0.0.
	 */
	float compression = 1.0f;
	boolean indexed = false;
	/**
	 * Number of tiles per axis grows by this factor per level: base 2 gives 1, 2, 4, 8 tiles per
	 * axis at levels 0 to 3.
	 */
	int tile_num_base = 2;
	/**
	 * Tiles per axis in one render pack and one load pack; parseConfig rejects a load pack size
	 * that is not a multiple of the render pack size.
	 */
	int render_pack_num = 1,load_pack_num = 1;
	/**
	 * Zero-based index and count for splitting work across runs: a load pack is processed only
	 * when its pack index modulo partial_num equals partial_index.
	 */
	int partial_index = 0, partial_num = 1;
	boolean no_output = false;
	boolean clean = false;
	BoundingBox map_bb = null;
	/**
	 * Clipping boxes in map coordinates; a tile or pack is rendered only if its source area
	 * intersects at least one of them.
	 */
	BoundingBox tiles_bb[] = null;
	boolean render_tile_border = false;

	// values for converting tile databases
	boolean convert = false;
	String database_str = null;

	// output databases
	DatabaseInfo[] databases = null;

	/**
	 * Maps map coordinates to pixels of the whole level, sized tile_width*tile_num by
	 * tile_height*tile_num in writeTileLayer.
	 */
	DrawPointTransformation base_transform = null;
	/**
	 * Wraps base_transform and selects a pixel window of the level via setTile;
	 * inTilesBoundingBoxes also calls setTile, so the window must be set again after such a check.
	 */
	TilePointTransformation tile_transform = new TilePointTransformation();
	
	/**
	 * Render target for a whole render pack, render_pack_num tiles square; single tiles are cut
	 * out of it by drawing it at a negative offset into tile_image.
	 */
	BufferedImage pack_image = null;
	BufferedImage tile_image = null;

	Scheduler scheduler = null;
	
	/**
	 * Statistics updated by writeTile and writeTileDatabase; the extreme start values are replaced
	 * by the first real id or size.
	 */
	long min_id = Long.MAX_VALUE, max_id = Long.MIN_VALUE, tile_count = 0;
	long all_tiles_size = 0; 
	int min_tile_size = Integer.MAX_VALUE, max_tile_size = Integer.MIN_VALUE; 
	

	/** initialize map component **/
	protected void initMapComponent(SDFNode props,StreamLocator resource_locator) throws Exception {
		// Creating the component and then calling init with the theme node and locator is the
		// order the later getters rely on.
		map_component = new MapComponentAWTGraphics();		
		map_component.init(props, resource_locator);
		map_renderable = map_component.getMapRenderable();

		// set maximum memory usage for map renderable
		map_renderable.setMaximumMemoryUsage(Runtime.getRuntime().maxMemory());
		
		// The cast holds only for a Graphics-based engine; setGraphics on it is how every later
		// step chooses the image to render into.
		render_engine = (RenderEngineGraphics)(map_component.getRenderEngine());
	}

	/** returns bounding box of map **/
	protected BoundingBox getMapBoundingBox(String area) throws Exception {
		BoundingBox bb = new BoundingBox();
		// Null or "all" reads the bounds of the whole feature database; any other string names one
		// area whose bounds are copied into bb.
		if(area != null && !area.equals("all"))
			map_component.getFeatureDatabase().getBoundingBox(area, bb);
		else
			map_component.getFeatureDatabase().getBoundingBox(bb);
		return bb;
	}

	/** returns bounding boxes of the given areas **/
	protected BoundingBox[] getTilesBoundingBoxes(Vector area_list) throws Exception {
		// Each entry is either an area name looked up in the feature database or an SDF node with
		// minX, minY, maxX and maxY; any other type leaves an empty BoundingBox.
		BoundingBox bb[] = new BoundingBox[area_list.size()];
		for(int i=0;i<area_list.size();i++) {
			bb[i] = new BoundingBox();
			Object area = area_list.elementAt(i);
			if(area instanceof String) {
				map_component.getFeatureDatabase().getBoundingBox((String)area, bb[i]);
			} else if(area instanceof SDFNode) {
				// custom bounding box
				SDFNode tileNode = (SDFNode)area;
				bb[i].x = tileNode.getDouble("minX");
				bb[i].y = tileNode.getDouble("minY");
				// BoundingBox keeps origin plus extent, so the max values are turned into widths:
				// minX 2 and maxX 5 give dx 3.
				bb[i].dx = tileNode.getDouble("maxX") - bb[i].x;
				bb[i].dy = tileNode.getDouble("maxY") - bb[i].y;
			}
		}
		return bb;
	}


	/**
	 * Copies tile layout, level range, map area, pack sizes and border flag from the configuration
	 * into fields; the keys without defaults must be present.
	 */
	protected void parseConfig(SDFNode config_node) throws Exception {
		
		// tile layout
		tile_width = config_node.getInteger("tileWidth");
		tile_height = config_node.getInteger("tileHeight");
		tile_format = config_node.getString("tileFormat");
		tile_include_alpha = config_node.getBoolean("tileIncludeAlpha", false);
		compression = config_node.getFloat("tileCompression",1.0f);
		indexed = config_node.getBoolean("tileColorIndexed",false);
		// The alpha flag alone picks the pixel layout of every image created later, so parseConfig
		// must run before setupMapTiler creates tile_image and pack_image.
		tile_buffered_image_format = tile_include_alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
	
		tile_num_base = config_node.getInteger("tileNumBase", 2);
		level_min = config_node.getInteger("levelMin");
		level_max = config_node.getInteger("levelMax");
		
		// area
		map_bb = new BoundingBox();
		// Any corner key left undefined keeps the BoundingBox default; the max keys are read
		// relative to the min values set just before, so min must be parsed first.
		if(config_node.isDefined("mapMinX")) map_bb.x = config_node.getDouble("mapMinX");
		if(config_node.isDefined("mapMinY")) map_bb.y = config_node.getDouble("mapMinY");
		if(config_node.isDefined("mapMaxX")) map_bb.dx = config_node.getDouble("mapMaxX") - map_bb.x;
		if(config_node.isDefined("mapMaxY")) map_bb.dy = config_node.getDouble("mapMaxY") - map_bb.y;
		
		// Only one clipping box is built here, a copy of the map area, so later changes to map_bb
		// do not move the clipping box.
		tiles_bb = new BoundingBox[1];
		tiles_bb[0] = new BoundingBox(map_bb);
		
		// pack sizes
		render_pack_num = config_node.getInteger("renderPackTileNum",1);
		load_pack_num = config_node.getInteger("loadPackTileNum", 1);
		
		// check
		if(load_pack_num % render_pack_num != 0) {
			// Example: loadPackTileNum 4 with renderPackTileNum 2 passes, while 3 with 2 throws,
			// because a load pack is split into whole render packs.
			config_node.throwException("parameter \"loadPackTileNum\" has to be a multiple of \"renderPackTileNum\"");
		}
		
		render_tile_border = config_node.getBoolean("renderTileBorder", false);
		
	}


	/** initialize writing of tiles **/
	public void init(CommandLineArgs cmd_args) throws Exception {

		// check options
		header_file = cmd_args.getParamValue("header");
		// Databases are opened here, before the configuration is read, so a bad database path
		// fails before any theme is loaded.
		if(cmd_args.isParamSet("outputdb")) {
			database_str = cmd_args.getParamValue("outputdb");
			initDatabases(database_str);
		}
		if(cmd_args.isParamSet("outputfile")) {
			tile_pattern = cmd_args.getParamValue("outputfile");
		}
		no_output = cmd_args.isParamSet("nooutput");
		
		// load config
		String filename = cmd_args.getParamValue("config");

		// setup resource locator
		AWTSDFLoader resource_locator = new AWTSDFLoader();
		resource_locator.appendDefaultResourceLocators();		
		resource_locator.appendResourceLocator(new AWTHttpResourceLocator());
		
		// Each directory is put at the front of the search path, so a directory given later on the
		// command line is searched before earlier ones.
		Enumeration e_resourcedirs = cmd_args.getParamValues("resourcedir");
		while(e_resourcedirs.hasMoreElements()) {
			String resourcedir = (String)e_resourcedirs.nextElement();
			resource_locator.prependResourcePath(resourcedir);
		}

		// get the config properties
		SDFNode config_node = resource_locator.getSDFNode(filename);

		// add command line arguments that can replace config properties
		Enumeration params = cmd_args.getParamNames();
		// Every command-line option, including ones the tiler does not use, is written into the
		// config node, so an option such as levelMax replaces the value from the file.
		while(params.hasMoreElements()) {
			String name = (String)params.nextElement();
			String value = cmd_args.getParamValue(name);			
			config_node.put(name, value);
		}

		// parse settings
		parseConfig(config_node);

		convert = cmd_args.isParamSet("convert");

		// Conversion only re-encodes stored tiles, so it skips loading the theme and building
		// transformations and images.
		if(convert == false) {
			
			setupMapTiler(resource_locator,config_node);
			
			// check if we delete tiles that exist already
			clean = cmd_args.isParamSet("clean");
			
			// check if we should only partially create tiles
			String partial = cmd_args.getParamValue("partial");
			// Format "n:m" with n counted from 1: "2:3" gives partial_index 1 and partial_num 3,
			// and "4:3" or "0:3" is rejected.
			if(partial != null) {
				int delim_index = partial.indexOf(":");
				if(delim_index < 0) {
					throw new Exception("malformed partial option: "+partial);
				}
				try {
					partial_index = Integer.parseInt(partial.substring(0,delim_index)) - 1;
					partial_num = Integer.parseInt(partial.substring(delim_index+1, partial.length()));
				} catch (Exception e) {
					throw new Exception("malformed partial option: "+partial);
				}
				if(partial_num < 1 || partial_index < 0 || partial_index >= partial_num) {
					throw new Exception("malformed partial option: "+partial);					
				}
			}
	
			// set profile
			String profile = config_node.getString("profile", null);
			if(profile != null) resource_locator.setProfile(profile);
		}
	}
	
	
	/** create transformation hierarchy and set theme **/
	public void setupMapTiler(AWTSDFLoader resource_locator,SDFNode config_node) throws Exception {
		
		// load theme
		theme_file = config_node.getString("theme");
		// The theme itself is loaded through the SDF loader, while its resources are later
		// resolved through the default locator passed to the map component.
		StreamLocator theme_locator = resource_locator.getDefaultResourceLocator();
		SDFNode theme_node = resource_locator.getSDFNode(theme_file);

		// remove widget nodes, they are not needed for tiling
		theme_node.remove("widgets");

		// initialize map component 
		initMapComponent(theme_node,theme_locator);
		
		// parse settings again
		parseConfig(config_node);

		// setup transformations
		base_transform = map_renderable.getTransformation();
		// Initial setup for one tile at level 0; writeTileLayer and getTile later resize the
		// target to the whole level before rendering.
		base_transform.setTargetBoundingBox(0.0,0.0,tile_width,tile_height);
		base_transform.setDisplayArea(map_bb);
		tile_transform.setBaseTransform(base_transform);
		map_renderable.setTransformation(tile_transform);
		
		// create image for tiles
		tile_image = new BufferedImage(tile_width,tile_height,tile_buffered_image_format);
		
		// create image for packs of tiles
		pack_image = new BufferedImage(tile_width*render_pack_num,tile_height*render_pack_num,tile_buffered_image_format);
		
		// The render engine draws into pack_image at full pack size until a later step calls
		// setGraphics again.
		render_engine.setGraphics(pack_image.getGraphics(), tile_width*render_pack_num, tile_height*render_pack_num);
		
	}
	
	/** open or create the output databases **/
	public void initDatabases(String database_str) throws Exception {
		
		// try to load sqlite driver
		Class.forName("org.sqlite.JDBC");

		// try to open database and create table if does not exist
		StringTokenizer tok = new StringTokenizer(database_str, ", ");
		// Names may be split by commas or spaces, so "a.db,b.db" and "a.db b.db" both open two
		// databases.
		int num = tok.countTokens();
		databases = new DatabaseInfo[num];
		for(int i=0;i<num;i++) {
  		String filename = tok.nextToken();
  		
  		// create output directory
		  checkDirectory(filename);

  		databases[i] = new DatabaseInfo();
  		// The sqlite driver creates a missing file; checkDirectory has made its parent directory
  		// first.
  		databases[i].connection =  DriverManager.getConnection("jdbc:sqlite:"+filename);
  		Statement statement =  databases[i].connection.createStatement();
  		// map holds one encoded image per tile id, and mapinfo holds key-value metadata written by
  		// writeDatabaseMapInfo.
  		statement.executeUpdate("CREATE TABLE IF NOT EXISTS map(id integer primary key, tile blob);");
  		statement.executeUpdate("CREATE TABLE IF NOT EXISTS mapinfo(property text primary key, value blob);");
  		statement.close();
		}
	}
	
	
	public boolean fileExists(String filename) {
		
		// Only a regular file counts, so a directory with the tile's name reports false.
		File f = new File(filename);
		return f.isFile();
	}

	
	public void checkDirectory(String filename) {
		// create directory
		File f = new File(filename).getAbsoluteFile();
		// Taking the absolute file first means a bare name such as "tiles.db" still has a parent
		// directory to create.
		File dir = f.getParentFile();
		dir.mkdirs();		
	}

	
	public FileOutputStream createFile(String filename) throws Exception {
		
		// create directory
		checkDirectory(filename);

		// create file
		return new FileOutputStream(filename);
	}
	
		
	// returns the number of tiles for one axis
	public final static int getTileNum(int base,int level) {
		// Computes base to the power level by repeated multiplication: base 2 at level 3 gives 8;
		// level 0 gives 1.
		int num = 1;
		for(int i=0;i<level;i++) {
			num *= base;
		}
		return num;
	}

	// returns the index of a tile over all levels
	public final static long getTileIndex(int base,int level,int tile_x,int tile_y) {
		long tile_num = getTileNum(base, level);
		// The last term sums the tile counts of all lower levels as a geometric series; for base
		// 2, level 2: (16-1)/3 = 5 = 1+4, so tile (1,2) gets id 1+2*4+5 = 14.
		return  tile_x + tile_y*tile_num + (tile_num*tile_num-1)/(base*base-1);
	}	
	
	public final static TileCoords getTileCoordinates(int tile_num_base,long id) {
		TileCoords coords = new TileCoords();
		
		// search level
		coords.level = 0;
		long tile_num = 1;
		long start_index = 0;
		// Adds whole levels until the start index passes id, then backs off one level. For base 2
		// and id 14, starts go 1, 5, 21; 21 > 14 stops, giving level 2, tile_num 4, start 5.
		while(start_index <= id) {
			coords.level++;
			start_index += (tile_num*tile_num);
			tile_num *= tile_num_base;
		}
		coords.level --;
		tile_num /= tile_num_base;
		start_index -= (tile_num*tile_num);
		
		// search tile coordinates
		long offset = (id-start_index);
		coords.tile_num = (int)tile_num;
		coords.tile_x = (int)(offset % tile_num);
		coords.tile_y = (int)(offset / tile_num);
		
		return coords;
	}
	
	protected TileCoords getTileCoordinates(long id) {
		return getTileCoordinates(tile_num_base, id);
	}
	
	public BoundingBox getBoundingBox() {
		BoundingBox bb = new BoundingBox();
		// Reports the map coordinates covered by base_transform after setDisplayArea, which can
		// differ from the configured box when the display area is adjusted.
		base_transform.getSourceBoundingBoxes().getBoundingBox(bb);
		return bb;
	}
	

	// generate a header file without any tiles
	public void writeHeader() throws Exception {		
		// With no output nothing is written and header_file is not opened.
		if(no_output) return;
		writeHeader(createFile(header_file));
	}
	
	
	// generate a header file without any tiles
	public void writeHeader(OutputStream out) throws Exception {		
		// Writes one key "value" line per setting in the configuration format, and closing the
		// writer also closes the given stream.
		PrintWriter writer = new PrintWriter(out);
		
		// write stream into database?
		if(database_str != null) writer.println("tileDatabase"+" \""+database_str+"\"");

		// write stream into individual tile files?
		if(tile_pattern != null) writer.println("tilePattern"+" \""+tile_pattern+"\"");

		// set tile layout
		writer.println("tileWidth"+" \""+tile_width+"\"");
		writer.println("tileHeight"+" \""+tile_height+"\"");
		writer.println("tileFormat"+" \""+tile_format+"\"");
		writer.println();
				
		// set multiscale settings 
		writer.println("tileNumBase"+" \""+tile_num_base+"\"");
		writer.println("levelMin"+" \""+level_min+"\"");
		writer.println("levelMax"+" \""+level_max+"\"");
		writer.println();		

		// set bounding box of map
		BoundingBox bb = getBoundingBox();
		writer.println("mapMinX"+" \""+bb.x+"\"");
		writer.println("mapMinY"+" \""+bb.y+"\"");
		writer.println("mapMaxX"+" \""+(bb.x+bb.dx)+"\"");
		writer.println("mapMaxY"+" \""+(bb.y+bb.dy)+"\"");
		
		// close
		writer.close();
	}

	
	public void writeDatabaseMapInfo() throws Exception {

		// Local map_bb hides the field and holds the transformation's bounds, as in writeHeader.
		BoundingBox map_bb = getBoundingBox();
		
		for(int index=0;index<databases.length;index++) {
			Connection connection = databases[index].connection;
			
			Statement statement =  connection.createStatement();

			// Old metadata is removed first because property is the primary key and a second plain
			// INSERT of the same key would fail.
			statement.executeUpdate("DELETE FROM mapinfo;");
			
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			String date = dateFormat.format(Calendar.getInstance().getTime());
			
			// text values are bound as parameters
			PreparedStatement text_statement = connection.prepareStatement("INSERT INTO mapinfo VALUES (?,?);");
			text_statement.setString(1, "theme");
			text_statement.setString(2, theme_file);
			text_statement.executeUpdate();
			text_statement.setString(1, "date");
			text_statement.setString(2, date);
			text_statement.executeUpdate();
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"levelMin\","+level_min+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"levelMax\","+level_max+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"mapMinX\","+(map_bb.x)+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"mapMinY\","+(map_bb.y)+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"mapMaxX\","+(map_bb.x+map_bb.dx)+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"mapMaxY\","+(map_bb.y+map_bb.dy)+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"tileWidth\","+tile_width+");");
			statement.executeUpdate("INSERT INTO mapinfo VALUES (\"tileHeight\","+tile_height+");");
			text_statement.setString(1, "tileFormat");
			text_statement.setString(2, tile_format);
			text_statement.executeUpdate();
			text_statement.close();
			
			// Clip bounds are stored only when there is exactly one clipping box; parseConfig
			// always builds one.
			if(tiles_bb.length == 1) {
				BoundingBox bb = tiles_bb[0];
				statement.executeUpdate("INSERT INTO mapinfo VALUES (\"clipMinX\","+(bb.x)+");");
				statement.executeUpdate("INSERT INTO mapinfo VALUES (\"clipMinY\","+(bb.y)+");");
				statement.executeUpdate("INSERT INTO mapinfo VALUES (\"clipMaxX\","+(bb.x+bb.dx)+");");
				statement.executeUpdate("INSERT INTO mapinfo VALUES (\"clipMaxY\","+(bb.y+bb.dy)+");");
			}
			
			statement.close();
		}
	}
	
	
	public void writeDatabaseStatistics() throws Exception {
	}

	
	public static void checkImageWriters() {
		// Prints each format ImageIO can write and the writers registered for it.
		String[] names = ImageIO.getWriterFormatNames();
		for(int i=0; i < names.length; i++ ) {
			System.out.println("Format: " + names[i] );
			Iterator iter = ImageIO.getImageWritersByFormatName(names[i]);
			while (iter.hasNext()) {
				ImageWriter writer = (ImageWriter)iter.next();
				System.out.println("  ImageWriter: " + writer);
			}
		}
	}

	
	/** write image to image output stream **/
	public void writeImage(RenderedImage image,ImageOutputStream image_out) throws Exception {

		RenderedImage image_proc = image;
		if(indexed) {
			// reduce to an indexed color image
			image_proc = ColorQuantizerDescriptor.create(image, ColorQuantizerDescriptor.NEUQUANT,
			new Integer(255),
			null,
			null,
			null,
			null,
			null);
		}
		
		ImageWriter writer = null;

		// get a suitable writer
		ImageTypeSpecifier image_type = ImageTypeSpecifier.createFromRenderedImage(image_proc);
		// Only the first writer that accepts this image type and format name is used.
		Iterator<ImageWriter> iter = ImageIO.getImageWriters(image_type, tile_format);
		if (iter.hasNext()) writer = (ImageWriter)iter.next();
		if(writer == null) {
			throw new Exception("Cannot encode to format \""+tile_format+"\"");
		}

		
		// get default write parameters
		ImageWriteParam param = writer.getDefaultWriteParam();
		if(param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// The first compression type the writer offers is chosen before the quality can be
			// set.
			param.setCompressionType(param.getCompressionTypes()[0]);
			param.setCompressionQuality(1.0f-compression);
		}

		// write image to stream
		writer.setOutput(image_out);
		// No stream metadata and no thumbnails are written; flushing pushes buffered bytes to
		// image_out, but the stream stays open for the caller.
		writer.write(null, new IIOImage(image_proc,null,null),param);
		image_out.flush();

		writer.dispose(); 

	}

	public void writeImage(BufferedImage image,OutputStream out) throws Exception {
		// The created image stream is not closed here, so the bytes reach out through the flush in
		// writeImage.
		writeImage(image, ImageIO.createImageOutputStream(out));
	}

	public void writeImage(BufferedImage image,String filename) throws Exception {
		ImageOutputStream image_out = ImageIO.createImageOutputStream(new File(filename));
		try {
			writeImage(image,image_out);
		} finally {
			// Closed even when encoding fails, so the file handle is released.
			image_out.close();
		}
	}	
	
	/** create tile database **/
	public static void writeTiles(CommandLineArgs cmd_args) throws Exception {		
		// create map tiler
		GeoMapTiler map_tiler = new GeoMapTiler();
		
		// init map tiler
		map_tiler.init(cmd_args);
		
		// The --convert option re-encodes stored tiles instead of rendering; both paths end in
		// dispose, which closes connections.
		if(map_tiler.convert) {
			map_tiler.convert();
		} else {
			map_tiler.writeAllTileLayers();			
		}
		
		map_tiler.dispose();
	}

	/** create all tile layers **/
	public void writeAllTileLayers() throws Exception {

		long start = System.currentTimeMillis();
		Debug.output("start creating tiles");
		
		// Only the run with partial index 0 writes the header, so several partial runs over the
		// same output produce it once.
		if(header_file != null && partial_index == 0) writeHeader();

		if(databases != null) {
			writeDatabaseMapInfo();
		}

		// Levels are rendered from coarse to fine, both limits inclusive.
		for(int level=level_min; level <= level_max; level++) {
			writeTileLayer(level);
		}

		if(databases != null) writeDatabaseStatistics();

		long time = System.currentTimeMillis()-start;
		// Splits elapsed milliseconds into fields: 3,725,000 ms gives 1 hour, 2 minutes, 5
		// seconds, printed as 1:2:5.
		long hours = time / (1000*60*60); time -= hours*1000*60*60;
		long mins = time / (1000*60); time -= mins*1000*60;
		long secs = time / (1000);
		Debug.output("finished creating tiles, time "+hours+":"+mins+":"+secs);
	}

	/** create a single tile layer **/
	protected void writeTileLayer(int level) throws Exception {
		
		int tile_num = getTileNum(tile_num_base,level);

		// get number of pack tiles
		int pack_num;
		// A level with fewer tiles per axis than a render pack is rendered into a smaller area of
		// pack_image: base 2, level 1 and pack size 4 render 2 by 2 tiles.
		if(tile_num < render_pack_num) pack_num = tile_num;
		else pack_num = render_pack_num;
		
		// set new rendering buffer
		render_engine.setGraphics(pack_image.getGraphics(), tile_width*pack_num, tile_height*pack_num);
		
		// setup transform for this tile layer
		base_transform.setTargetBoundingBox(0.0, 0.0,tile_width*tile_num,tile_height*tile_num);
		tile_transform.setBaseTransform(base_transform);
		tile_transform.setTargetBoundingBox(render_engine.getRenderBounds());
		map_renderable.setTransformation(tile_transform);
		
		// render all tiles
		for(int x=0;x < tile_num;x+=load_pack_num) {
			for(int y=0;y < tile_num;y+= load_pack_num) {
				// Example: tile_num 4, load packs of 2, x = 2, y = 0 gives (2*4)/4 + 0 = 2, which
				// then selects the run with partial_index 2 % partial_num.
				int pack_index = (x*tile_num)/(load_pack_num*load_pack_num) + (y/load_pack_num);
	
				if(pack_index % partial_num != partial_index) continue;
				
				processLoadPack(level,x,y);
			}
		}
	}

	
	public int getDatabaseIndex(int level,int x,int y) {
		
		long index = getTileIndex(tile_num_base, level, x, y);
		
		// Spreads tiles over the databases by id modulo their count: ids 14 and 15 with two
		// databases go to indices 0 and 1.
		return (int)(index % databases.length);
	}
	
	
	public boolean inTilesBoundingBoxes(int pix_x,int pix_y,int pix_width,int pix_length) {
		// Setting the window here changes the current tile of tile_transform for every later call
		// until setTile is called again.
		tile_transform.setTile(pix_x, pix_y, pix_width, pix_length);
		BoundingRegion source_bb = tile_transform.getSourceBoundingBoxes();
		for(int i=0;i<tiles_bb.length;i++) {
			// Returns on the first intersecting box; an empty tiles_bb array means no tile counts
			// as inside.
			if(source_bb.intersects(tiles_bb[i])) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * A pack is complete for one database when every tile that lies in the clipping boxes and
	 * belongs to that database already has a row in map.
	 */
	public boolean isDatabasePackComplete(int level,int x,int y,int width,int height,int database_index) throws Exception {
		
		// construct query string
		int index_count = 0;
		String statement_str = "SELECT COUNT(id) FROM map WHERE id IN (";
		for(int i=0;i<width;i++) {
			for(int j=0;j<height;j++) {
				
				int tile_x = x+i;
				int tile_y = y+j;
				
				// check if tile not empty and is part of the database 
				if(inTilesBoundingBoxes(tile_width*tile_x,tile_height*tile_y,tile_width,tile_height) 
				   && 
				   (getDatabaseIndex(level, tile_x, tile_y) == database_index)) {
					if(index_count != 0) statement_str += ",";
					// Builds an id list such as "IN (5,6,9,10)" from the tiles that pass both
					// checks, counting them in index_count.
					statement_str += getTileIndex(tile_num_base, level, tile_x, tile_y);
					index_count++;
				}
			}
		}
		
		statement_str += ");";
		
		// if we don't expect any rows, assume it is complete
		if(index_count == 0) return true;
		
		// execute statement 
		Statement statement =  databases[database_index].connection.createStatement();
		ResultSet result =  statement.executeQuery(statement_str);
		int row_count = result.getInt(1);
		result.close();
		statement.close();
		
		// check if we got all rows
		return row_count == index_count;
	}
	

	public boolean isDatabasePackComplete(int level,int x,int y,int width,int height) throws Exception {
		for(int database_index = 0;database_index < databases.length;database_index++) {
			// The pack is complete only if every database holds all of its share of the pack's
			// tiles.
			if(!isDatabasePackComplete(level,x,y,width,height,database_index)) return false;
		}
		return true;
	}

	
	public void createTransactions() throws SQLException {
		for(int i=0;i<databases.length;i++) {
			DatabaseInfo info = databases[i];
			// With autocommit off, all tile inserts of one render pack wait for
			// commitTransactions.
			info.connection.setAutoCommit(false);
		}		
	}
	
	
	public void commitTransactions() throws SQLException {
		for(int i=0;i<databases.length;i++) {
			DatabaseInfo info = databases[i];
			// Autocommit is switched back on after the commit so later statements such as the
			// completeness queries run on their own.
			info.connection.commit();
			info.connection.setAutoCommit(true);
		}		
	}


	public boolean isFilePackComplete(int level,int x,int y,int width,int height) {
		for(int i=0;i<width;i++) {
			for(int j=0;j<height;j++) {
				// check only tiles inside the clipping boxes
				int tile_x = x+i;
				int tile_y = y+j;
				// Tiles outside the clipping boxes never get a file, so only tiles inside them are
				// checked.
				if(inTilesBoundingBoxes(tile_width*tile_x,tile_height*tile_y,tile_width,tile_height)) {
					String filename = getTileFilename(level, tile_x, tile_y);
					if(!fileExists(filename)) {
						return false;
					}
				}
			}
		}
		return true;
	}


	public boolean isPackComplete(int level,int x,int y,int width,int height) throws Exception {
		// Databases take precedence: when both --outputdb and --outputfile are given, completeness
		// and storage use the databases.
		return (databases != null) ? isDatabasePackComplete(level,x,y,width,height) : isFilePackComplete(level,x,y,width,height);
	}


	public void processLoadPack(int level,int x,int y) throws Exception {
		
		// clear map component
		map_renderable.clearMemory(render_engine, map_renderable.getTransformation(), null);

		// get pack tile size
		int tile_num = getTileNum(tile_num_base,level);
		
		int pack_width = load_pack_num;
		// Clips the pack to the grid: with 5 tiles per axis, packs of 4 and x = 4 give a width of
		// 1.
		if(x + pack_width > tile_num) pack_width = tile_num - x;
		
		int pack_height = load_pack_num;
		if(y + pack_height > tile_num) pack_height = tile_num - y;
		
		if(!inTilesBoundingBoxes(tile_width*x,tile_height*y,tile_width*pack_width,tile_height*pack_height)) {
			return;
		}
		
		// Existing complete packs are skipped unless --clean is set; with --nooutput every pack is
		// rendered because nothing is stored.
		if(!no_output && !clean && isPackComplete(level,x,y,pack_width,pack_height)) {
			if(load_pack_num > 1)
				Debug.output("skip load pack at tile ("+level+","+x+","+y+") (tiles already exist)");
			else
				Debug.output("skip tile ("+level+","+x+","+y+") (tiles already exists)");
			return;
		}
		
		// setup transform for this pack 
		tile_transform.setTile(tile_width*x, tile_height*y, tile_width*pack_width, tile_height*pack_height);
		
		if(render_pack_num > 1) 
			Debug.output("loading tile pack at tile ("+level+","+x+","+y+")");
		else
			Debug.output("loading tile ("+level+","+x+","+y+")");


		// load tiles
		map_component.load();				
		
		// render sub packs individually
		int sub_pack_num_x = (render_pack_num+pack_width-1)/render_pack_num;
		int sub_pack_num_y = (render_pack_num+pack_height-1)/render_pack_num;
		for(int i=0;i < sub_pack_num_x;i++) {
			for(int j=0;j < sub_pack_num_y;j++) {
				// Render packs are checked and skipped separately, so a partly complete load pack
				// only renders its missing parts.
				processRenderPack(level,render_pack_num*i+x,render_pack_num*j+y);
			}
		}
	}



	public void processRenderPack(int level,int x,int y) throws Exception {

		int tile_num = getTileNum(tile_num_base,level);

		// calculate pack tile width and height
		int pack_width = render_pack_num;
		// Same edge clipping as for load packs, but in render-pack size.
		if(x + pack_width > tile_num) pack_width = tile_num - x;

		int pack_height = render_pack_num;
		if(y + pack_height > tile_num) pack_height = tile_num - y;
		
		// skip pack if tile not in bounding boxes
		if(!inTilesBoundingBoxes(tile_width*x,tile_height*y,tile_width*pack_width,tile_height*pack_height)) {
			return;
		}
		
		// skip pack if we don't want existing tiles to be deleted
		if(!no_output && !clean && isPackComplete(level,x,y,pack_width,pack_height)) {
			if(render_pack_num > 1)
				Debug.output("skip render pack at tile ("+level+","+x+","+y+") (tiles already exist)");
			else
				Debug.output("skip tile ("+x+","+y+") at level "+level+" (tiles already exists)");
			return;
		}

		// setup transform for this pack 
		tile_transform.setTile(tile_width*x, tile_height*y, tile_width*pack_width, tile_height*pack_height);
	
		if(render_pack_num > 1) 
			Debug.output("render pack at tile ("+level+","+x+","+y+")");
		else
			Debug.output("render tile ("+level+","+x+","+y+")");
		
		// render tiles into big pack image

		map_component.performMapUpdate();
		
		// check if we want to create tiles
		if(no_output) return; 
		
		// create a transaction to make inserting of multiple tiles per transaction more efficient
		if(databases != null) createTransactions();
		
		// render tiles individually
		if(render_pack_num > 1) {
			for(int i=0;i < pack_width;i++) {
				for(int j=0;j < pack_height;j++) {
					int tile_x = x+i;
					int tile_y = y+j;
					
					// do not render all tiles of the pack (we need only the valid ones)
					if(!inTilesBoundingBoxes(tile_width*tile_x,tile_height*tile_y,tile_width,tile_height)) continue;
					
					// clear tile image
					Graphics2D tile_g = (Graphics2D)(tile_image.getGraphics());
					tile_g.setBackground(clear_color);
					tile_g.clearRect(0, 0, tile_width, tile_height);
					
					// Shifting pack_image by the tile's offset in the pack copies just that tile
					// into tile_image: i = 1 with 256-pixel tiles draws at x = -256.
					tile_g.drawImage(pack_image,-i*tile_width,-j*tile_height,null);
					
					writeTile(level,tile_x,tile_y,tile_image);
				}
			}
	
			
		} else {
			// the pack holds exactly one tile
			writeTile(level,x,y,pack_image);		
		}

		// commit transactions
		if(databases != null) commitTransactions();
		
	}

	
	public void writeTile(int level,int x,int y,BufferedImage image) throws Exception {
		
		// Statistics count every stored tile, whether it goes to a database or a file.
		long id = getTileIndex(tile_num_base, level, x, y);
		if(id > max_id) max_id = id;
		if(id < min_id) min_id = id;
		tile_count++;
		
		// Databases take precedence over tile files when both are configured.
		if(databases != null) 
			writeTileDatabase(level,x,y,image);
		else 
			writeTileFile(level,x,y,image);
			
	}

	
	public void writeTileFile(int level,int x,int y,BufferedImage image)  throws Exception {
		String filename = getTileFilename(level, x, y);
		Debug.output("writing tile ("+level+","+x+","+y+") to file '"+filename+"'");
						
		// create subdirectories
		checkDirectory(filename);

		writeImage(image,filename);
	}	
	
	public void writeTileDatabase(int level,int x,int y,BufferedImage image)  throws Exception {
		
		long index = getTileIndex(tile_num_base, level, x, y);
		
		// The database is chosen by getDatabaseIndex, the same rule isDatabasePackComplete uses to
		// check for existing tiles.
		DatabaseInfo info = databases[getDatabaseIndex(level, x, y)];
		Debug.output("inserting tile ("+level+","+x+","+y+") at index '"+(index)+"'");

		// create prepared statement
		if(info.tile_insert_statement == null) {
			// INSERT OR REPLACE overwrites a tile that already has this id, which is how --clean
			// and convert replace rows.
			info.tile_insert_statement = info.connection.prepareStatement("INSERT OR REPLACE INTO map VALUES (?, ?);");
		}

		// get byte array from image
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeImage(image,out);
		byte[] data = out.toByteArray();

		// statistics
		if(data.length > max_tile_size) max_tile_size = data.length;
		if(data.length < min_tile_size) min_tile_size = data.length;
		all_tiles_size += data.length;

		// execute statement to insert tile
		info.tile_insert_statement.setLong(1, getTileIndex(tile_num_base,level,x,y));
		info.tile_insert_statement.setBytes(2, data);
		info.tile_insert_statement.execute();
		
	}

	
	public String getTileFilename(int level,int x,int y) {
		// Replaces each placeholder: "tiles/{level}/{x}_{y}.{format}" for level 2, tile (1,2) and
		// format png gives "tiles/2/1_2.png".
		String filename = tile_pattern;
		filename = filename.replace("{level}", Integer.toString(level));
		filename = filename.replace("{x}", Integer.toString(x));
		filename = filename.replace("{y}", Integer.toString(y));
		filename = filename.replace("{index}", Long.toString(getTileIndex(tile_num_base, level, x, y)));
		filename = filename.replace("{format}", tile_format);
		return filename;
	}
	

	public void setScheduler(Scheduler scheduler) {
		// With a scheduler set, getTilePack spreads tile encoding over its tasks; without one,
		// tiles are cut and encoded when requested.
		this.scheduler = scheduler;
	}
	

	public String getTileFormat() {
		return tile_format;
	}


	public boolean getTile(long id,OutputStream out) throws Exception {
		return getTile(id,out,null);
	}

	public boolean getTile(long id,OutputStream out,BoundingBox bb) throws Exception {
		
		// Turns the id into level and position and renders that single tile.
		TileCoords coords = getTileCoordinates(id);		
		return getTile(coords.level,coords.tile_x,coords.tile_y,out,bb);
	}
	
	public boolean getTile(int level,int x,int y,OutputStream out,BoundingBox bb) throws Exception {

		// Renders into tile_image directly, so a single tile needs no pack buffer.
		render_engine.setGraphics(tile_image.getGraphics(), tile_width, tile_height);
		
		// setup transform for this tile number
		long tile_num = getTileNum(tile_num_base, level);
		base_transform.setTargetBoundingBox(0.0, 0.0,tile_width*tile_num,tile_height*tile_num);
		tile_transform.setBaseTransform(base_transform);
		// The target is one tile in size, and setTile selects that tile's pixel window of the
		// level plane.
		tile_transform.setTargetBoundingBox(0.0,0.0,tile_width,tile_height);
		tile_transform.setTile(tile_width*x, tile_height*y, tile_width, tile_height);
		map_renderable.setTransformation(tile_transform);
		
		// bb is filled with the tile's pixel box before the clipping check, so it is set even when
		// false is returned.
		if(bb != null) {
			bb.x = bb.y = 0.0;
			bb.dx = tile_width;
			bb.dy = tile_height;
		}
		
		// skip tiles outside the clipping boxes
		if(!inTilesBoundingBoxes(tile_width*x,tile_height*y,tile_width,tile_height)) {
			return false;
		}
		
		// load and render the tile
		map_component.load();
		map_component.performMapUpdate();
		writeImage(tile_image,out);		

		return true;
	}
	
	
	/**
	 * Renders the render pack that contains a requested tile once and then hands out its tiles
	 * through nextTile, either cut on demand or encoded by scheduler tasks.
	 */
	class TileEnumerationImpl implements TileEnumeration, TaskListener {

		BoundingRegion region = new BoundingRegion();
		TileCoords coords = null;
		/**
		 * Pack origin and size in tiles within the level; pack_width and pack_height are clipped
		 * to the grid edge.
		 */
		int pack_x = 0, pack_y = 0, pack_width = 1, pack_height = 1; 
		/**
		 * Position of the next tile inside the pack; in single-thread mode i advances first, then
		 * j.
		 */
		int i = 0, j = 0 ;
		boolean send_empty_tiles = false;
		int task_num = 0;
		/**
		 * Holds tasks whose tile bytes are ready, including tasks for tiles that need no
		 * rendering.
		 */
		FifoBuffer finished_tasks = null;
		
		public TileEnumerationImpl(long id) throws Exception {
			
			coords = getTileCoordinates(id);
			
			// get position
			pack_x = (coords.tile_x / render_pack_num) * render_pack_num;
			pack_y = (coords.tile_y / render_pack_num) * render_pack_num;

			// get number of pack tiles
			int pack_num;
			if(coords.tile_num < render_pack_num) pack_num = coords.tile_num;
			else pack_num = render_pack_num;
			
			// set new rendering buffer
			render_engine.setGraphics(pack_image.getGraphics(), tile_width*pack_num, tile_height*pack_num);

			// calculate width and height
			pack_width = render_pack_num;
			if(pack_x + pack_width > coords.tile_num) pack_width = coords.tile_num - pack_x;

			pack_height = render_pack_num;
			if(pack_y + pack_height > coords.tile_num) pack_height = coords.tile_num - pack_y;
	
			// setup transform for this tile layer
			base_transform.setTargetBoundingBox(0.0, 0.0,tile_width*coords.tile_num, tile_height*coords.tile_num);
			tile_transform.setBaseTransform(base_transform);
			// The target matches the render area set by setGraphics just before, so the pack fills
			// the top-left part of pack_image.
			tile_transform.setTargetBoundingBox(render_engine.getRenderBounds());
			tile_transform.setTile(pack_x*tile_width, pack_y*tile_height, tile_width*pack_width, tile_height*pack_height);
			map_renderable.setTransformation(tile_transform);
			
			// When the whole pack misses the clipping boxes, nothing is loaded or rendered and
			// every tile is reported without image data.
			if(!inTilesBoundingBoxes(pack_x*tile_width, pack_y*tile_height, tile_width*pack_width, tile_height*pack_height)) {
				send_empty_tiles = true;
			}

			// load and render tiles
			if(!send_empty_tiles) {
				map_component.load();
				map_component.performMapUpdate();
			}
			
			// render border of pack and tiles
			if(render_tile_border) {
				// Draws green borders around each tile and a red border around the pack area in
				// pack pixels, on top of the rendered map.
				RenderEngine engine = map_component.getRenderEngine();
				engine.setPolylineWidth(1.0);
				engine.setColor(RenderColor.GREEN);
				for(int i=0;i<pack_width;i++) {
					for(int j=0;j<pack_height;j++) {
						engine.renderRectangle(i*tile_width, j*tile_height, tile_width, tile_height);
					}					
				}
				engine.setColor(RenderColor.RED);
				engine.renderRectangle(0.0,0.0, tile_width * pack_num, tile_height * pack_num);
			}
			
			// execute tasks
			if(scheduler != null) {
				finished_tasks = new FifoBuffer();
				// The count covers every tile of the pack, including those placed directly into
				// finished_tasks, so nextTileScheduler returns each id once.
				task_num = pack_width*pack_height;
				for(int i=0;i<pack_width;i++) {
					for(int j=0;j<pack_height;j++) {
						int tile_x = pack_x+i;
						int tile_y = pack_y+j;
						long cur_id = getTileIndex(tile_num_base,coords.level,tile_x,tile_y);
						
						// create task
						TileEnumerationTask task = new TileEnumerationTask(i,j,cur_id);

						// Tiles that need no image are queued as already finished with an empty
						// result, so they produce an id but no bytes.
						if(!inTilesBoundingBoxes(tile_width*tile_x,tile_height*tile_y,tile_width,tile_height) || send_empty_tiles) {
							finished_tasks.put(task);
						} else{
							scheduler.addTask(task, this);
						}
					}	
				}
			}
		}

		
		/** computes the source bounding box of the current tile **/
		protected void getTileBoundingBox(BoundingBox bb) {
			// Starts from the tile's pixel box inside the pack: i = 1, j = 0 with 256-pixel tiles
			// gives x 256, y 0.
			bb.x = i*tile_width;
			bb.y = j*tile_height;
			bb.dx = tile_width;
			bb.dy = tile_height;
			
			// The pack window is set again because inTilesBoundingBoxes may have moved it; the
			// inverse transform then turns the pixel box into map coordinates.
			tile_transform.setTile(pack_x*tile_width, pack_y*tile_height, tile_width*pack_width, tile_height*pack_height);
			tile_transform.inverseTransformBoundingBox(bb, region);
			region.getBoundingBox(bb);
		}
		

		protected long nextTileSingleThread(OutputStream out,BoundingBox bb) throws Exception {

			// check if we are done
			if(i >= pack_width || j >= pack_height) {
				return -1;
			}
			
			// position of tile
			int tile_x = pack_x+i;
			int tile_y = pack_y+j;				

			// get current id
			long id = getTileIndex(tile_num_base,coords.level,tile_x,tile_y);


			// only write tile if it intersects clipping boxes
			if(inTilesBoundingBoxes(tile_width*tile_x,tile_height*tile_y, tile_width,tile_height) && !send_empty_tiles) {
							
				// clear tile image
				Graphics2D tile_g = (Graphics2D)(tile_image.getGraphics());
				tile_g.setBackground(clear_color);
				tile_g.clearRect(0, 0, tile_width, tile_height);


				// render tile into image
				tile_g.drawImage(pack_image,-i*tile_width,-j*tile_height,null);
				writeImage(tile_image,out);		
				
				if(bb != null) getTileBoundingBox(bb);
			}

			// step to next tile 
			i++;
			// Row-major walk inside the pack: after the last column i wraps to 0 and j moves to
			// the next row.
			if(i>=pack_width) {
				i=0;
				j++;
			}
			
			// return new tile id
			return id;
			
		}
		
		protected long nextTileScheduler(OutputStream out,BoundingBox bb) throws Exception {

			// check if there are tasks left
			if(task_num > 0) {

				// Tiles are returned in the order finished_tasks hands them out, not in grid
				// order; i and j are set from the task so bb refers to the right tile.
				TileEnumerationTask task = (TileEnumerationTask)finished_tasks.next();
				// An empty result writes nothing, which is how skipped tiles reach the caller.
				out.write(task.result.toByteArray());
				--task_num;
				i = task.i;
				j = task.j;
				if(bb != null) getTileBoundingBox(bb);

				return task.id;

			}

			return -1;

		}

		
		@Override
		public long nextTile(OutputStream out,BoundingBox bb) throws Exception {
			// Returns the id of the produced tile, or -1 when the pack is exhausted.
			return (scheduler != null) ? nextTileScheduler(out, bb) : nextTileSingleThread(out, bb);
		}
		
		

		/**
		 * Encodes one tile of the already rendered pack_image into its own byte buffer; i and j
		 * give the tile's place in the pack, id its global tile id.
		 */
		class TileEnumerationTask extends Task {

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			int i,j;
			long id;

			public TileEnumerationTask(int i, int j, long id) {
				this.i = i;
				this.j = j;
				this.id = id;
			}

			@Override
			public void execute() throws Exception {

				// create new image for each task
				BufferedImage tile_image = new BufferedImage(tile_width,tile_height,tile_buffered_image_format);
				Graphics2D tile_g = (Graphics2D)(tile_image.getGraphics());
				// Tile images are freshly created rather than cleared, then the pack is drawn at
				// the tile's negative offset as in nextTileSingleThread.
				tile_g.drawImage(pack_image,-i*tile_width,-j*tile_height,null);

				// and write image as result
				writeImage(tile_image,result);		

			}

		}

		@Override
		public void handleTaskEvent(TaskEvent event) {
			// 2: task finished, 4: task failed
			if(event.type == 2) {
				// Failed tasks are also queued after their stack trace is printed, so
				// nextTileScheduler still counts them and returns their id with whatever bytes
				// they wrote.
				finished_tasks.put(event.task);
			} else if(event.type == 4) {
				event.exception.printStackTrace();
				finished_tasks.put(event.task);
			}
		}

	}
	
	public TileEnumeration getTilePack(long id) throws Exception {
		// The constructor loads and renders the pack at once, so this call does the rendering work
		// and nextTile then returns its tiles.
		return new TileEnumerationImpl(id);
	}
	

	public void convert(Connection connection,long id) throws Exception {
		// get tile
		String statement_str = "SELECT tile FROM map WHERE id="+id+";";
		Statement statement =  connection.createStatement();
		ResultSet result =  statement.executeQuery(statement_str);

		// A missing id does nothing; otherwise the stored bytes are decoded and re-encoded with
		// the current format settings.
		if(result.next()) {
			byte[] data = result.getBytes(1);

			// decode tile
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			result.close();

			// write image
			TileCoords coords = getTileCoordinates(id); 
			// writeTile stores the tile under the same id, replacing the row in the database that
			// getDatabaseIndex selects.
			writeTile(coords.level,coords.tile_x,coords.tile_y,image);
			
		} else {
			result.close();
		}
		statement.close();
		
	}
	

	public void convert(Connection connection) throws Exception {

		// get all tile ids
		Vector ids = new Vector();
		String statement_str = "SELECT id FROM map;";
		Statement statement =  connection.createStatement();
		ResultSet result =  statement.executeQuery(statement_str);
		// All ids are read into memory first, so the SELECT is fully consumed before any tile is
		// rewritten.
		while(result.next()) {
			ids.add(new Long(result.getLong(1)));
		}
		
		// convert tiles
		for(int i=0;i<ids.size();i++) {
			long id = ((Long)(ids.elementAt(i))).longValue();
			convert(connection, id);
		}

		// sqlite-jdbc keeps an executed insert statement in progress until it is closed, and VACUUM
		// fails while one is; writeTileDatabase prepares it again when needed
		for(int i=0;i<databases.length;i++) {
			// Every database's statement is closed, because tiles converted from one database may
			// have been written into another.
			if(databases[i].tile_insert_statement != null) databases[i].tile_insert_statement.close();
			databases[i].tile_insert_statement = null;
		}

		// compact the database
		statement.execute("VACUUM;");
	}
	

	public void convert() throws Exception {
		// Without --outputdb there are no databases and conversion does nothing.
		if(databases != null) {
			for(int i=0;i<databases.length;i++) {
				convert(databases[i].connection);
			}
		}
	}
	
	public static void browseMap(CommandLineArgs cmd_args) throws Exception {
		// Browsing opens a window, so main switches headless mode off before calling this.
		new GeoMapTileBrowser(cmd_args).setVisible(true);
	}

	public void clearMemory() {
		map_renderable.clearMemory();
	}
	
	public void dispose() throws Exception {
		// The renderable is released first, then every database connection is closed; uncommitted
		// inserts are not committed here.
		if(map_renderable != null) map_renderable.dispose();
		if(databases != null) {
			for(int i=0;i<databases.length;i++) {
				databases[i].connection.close();
			}
		}
	}
	
	public static void printUsage() {
		System.out.println(usage);		
	}

	
	public static void main(String[] args) {
		try {
			// parse command line parameters
			CommandLineArgs cmd_args = new CommandLineArgs(args);
	
			// do not show a awt rendering window (we do not need one when rendering tiles)
			System.setProperty("java.awt.headless","true");
			// Headless mode is set before any AWT work, so tiling runs without a display.
			Profiler.enabled = true;
						
			// print help if requested
			if(cmd_args.isParamSet("help")) {
				// Options are checked in order: help, then the browse options, then the output
				// options; without any of these the usage text is printed.
				printUsage();
			} else if (cmd_args.isParamSet("browse-files")||cmd_args.isParamSet("browse-sqlite")||cmd_args.isParamSet("browse-scgi")||cmd_args.isParamSet("browse-http-geomap")) {
				// reset awt rendering window because we need one 
				System.setProperty("java.awt.headless","false");
				browseMap(cmd_args);
			} else if(cmd_args.isParamSet("outputdb")||cmd_args.isParamSet("outputfile")||cmd_args.isParamSet("nooutput")) {
				writeTiles(cmd_args);
			} else {
				printUsage();
			}
			
		} catch (Exception e) {
			// Any failure during setup, tiling or browsing prints its stack trace and ends the
			// process with exit status 1.
			e.printStackTrace();
			System.exit(1);
		}
			
	}

}
