/*
 * Shows a tiled map on a canvas that the user can pan and zoom. A tile loader is picked from the
 * command-line arguments; its constructor reads a key/value header that sets the tile size, the
 * level range, the tiles-per-level base and the map bounds. Painting asks getTile for every tile
 * in view. A missing tile gets the shared default_tile placeholder and is queued on a background
 * thread. That thread calls the loader, stores error_tile if the load fails, and posts a custom
 * component event so painting runs again on the event thread. Mouse, wheel and key input change
 * pos_x, pos_y and level, then repaint. The shared tiles table is written by both threads.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.map.geomap.layout.street.tiles.TileCoords;
import com.galrodor.map.geomap.util.Utils;
import com.galrodor.map.geomap.util.thread.FifoBuffer;
import com.galrodor.scgi.MultipartParser;
import com.galrodor.scgi.SCGIResult;
import com.galrodor.scgi.SCGIServerConnection;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class GeoMapTileComponent extends Canvas {
	/**
	 * AWT reserves event ids up to AWTEvent.RESERVED_ID_MAX (1999), so 2000 is the first id the
	 * component accepts as a custom event. triggerPaintTiles posts it and processComponentEvent
	 * reacts to it.
	 */
	static public final int EVENT_ID_REPAINT = 2000;
	private static final long serialVersionUID = 6846008934780545669L;
	/**
	 * Pixel size of one tile, replaced by the header. resetTileParameters sets both to 0, and
	 * paintTiles draws nothing until a header sets them again.
	 */
	int
		tile_width=256,
		tile_height=256;
	String tile_format = null;
	/**
	 * Path template used by FileTileLoader. Its placeholders {level}, {x}, {y}, {index} and
	 * {format} are replaced per tile.
	 */
	String tile_pattern = null;
	/**
	 * Each level multiplies the tiles per axis by this base, so level L has base^L tiles per axis
	 * (base 2, level 3 gives 8).
	 */
	int tile_num_base = 2;
	
	/**
	 * Map bounds in map units. X pixels grow from map_min_x, while pixel row 0 corresponds to
	 * map_max_y, so y runs downward from the top.
	 */
	double
		map_min_x,
		map_max_x,
		map_min_y,
		map_max_y;
	int
		level_min,
		level_max;
	
	BufferStrategy buffer_strategy = null;

	/**
	 * Starts at -1 so that the first setLevel never matches it and always computes the tile
	 * counts.
	 */
	int level = -1;
	int tile_num_x = 0;
	int tile_num_y = 0;
	
	/**
	 * Map coordinates of the view centre, not pixels.
	 */
	double pos_x=0;
	double pos_y=0;
	
	/**
	 * Shared placeholders created on the first paint and compared by identity. default_tile means
	 * the tile is queued, empty_tile means the server returned no data, and error_tile means the
	 * load threw.
	 */
	Tile default_tile = null, empty_tile = null, error_tile = null;
	/**
	 * Keyed by GeoMapTiler.getTileIndex. Hashtable synchronizes each single call, since the event
	 * thread and the loader thread both read and write it.
	 */
	Hashtable<Long,Tile> tiles = new Hashtable<Long,Tile>();
	
	String map = null;
	
	TileLoadThread tile_load_thread = null;
	TileLoader tile_loader = null;
	
	/**
	 * The load thread is started before a loader exists, but it only works on tasks queued by
	 * painting. The loader's header sets the level and centres the view; an explicit map-position
	 * or show-tile argument then overrides that.
	 */
	public GeoMapTileComponent(CommandLineArgs args) throws Exception {
		initComponent();
		loadMap(args);
		level_num = level_max - level_min + 1;
		setLevel(level_min);
		setPosition((map_min_x+map_max_x)/2,(map_min_y+map_max_y)/2);
		initMapPosition(args);
	}
	
	void initComponent() {
		addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent e) {
		    	paintTiles();
		    }
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A left click recentres the view on the clicked pixel.
				if(e.getButton()==MouseEvent.BUTTON1) {
					moveTo(e.getX(),e.getY());
					printPositionString();
					paintTiles();
				}
			}
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
			}
		});
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// getWheelRotation is negative when the wheel turns away from the user, so that
				// direction raises the level and zooms in. setLevel clamps the result.
				setLevel(level-e.getWheelRotation());
				printPositionString();
				paintTiles();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				System.out.println("Pressed key "+e.getKeyCode()+" (0x"+Integer.toHexString(e.getKeyCode())+")");
				// The numeric codes listed beside each arrow key take the same action as that
				// arrow. Each step moves by half the view size.
				switch(e.getKeyCode()) {
					case KeyEvent.VK_LEFT:
					case 0x00e2:
						moveRelative(-0.5,0);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_UP:
					case 0x00e0:
						moveRelative(0,-0.5);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_RIGHT:
					case 0x00e3:
						moveRelative(0.5,0);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_DOWN:
					case 0x00e1:
						moveRelative(0,0.5);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_SUBTRACT:
					case KeyEvent.VK_MINUS:
						setLevel(level-1);
						printPositionString();
						paintTiles();
						break;
					case KeyEvent.VK_ADD:
					case KeyEvent.VK_PLUS:
						setLevel(level+1);
						printPositionString();
						paintTiles();
						break;
				}
			}
		});
		tile_load_thread = new TileLoadThread();
		tile_load_thread.start();
	}
	
	/**
	 * Receives the event posted by triggerPaintTiles after each tile load, on the event dispatch
	 * thread.
	 */
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);
		if(e.getID()==EVENT_ID_REPAINT) {
			paintTiles();
		}
	}
	
	/**
	 * The parameters are checked in a fixed order and the first one present wins. The SCGI and
	 * HTTP loaders also read the "config" parameter.
	 */
	public void loadMap(CommandLineArgs args) throws Exception {
		String arg;
		if((arg = args.getParamValue("browse-files"))!=null) {
			tile_loader = new FileTileLoader(arg);
		}
		else if((arg = args.getParamValue("browse-sqlite"))!=null) {
			tile_loader = new DatabaseTileLoader(arg);
		}
		else if((arg = args.getParamValue("browse-scgi"))!=null) {
			String config_file = args.getParamValue("config");
			tile_loader = new SCGILoader(arg, config_file, true);
		}
		else if((arg = args.getParamValue("browse-http-geomap"))!=null) {
			String config_file = args.getParamValue("config");
			tile_loader = new HttpGeoMapLoader(arg, config_file, true);
		}
	}
	
	/**
	 * These helpers return the default when the key is absent. getInt and getDouble throw
	 * NumberFormatException for text that does not parse.
	 */
	protected String getString(Hashtable<String,String> table, String name, String default_value) throws Exception {
		String str = table.get(name);
		return str==null?default_value:str;
	}

	protected int getInt(Hashtable<String,String> table, String name, int default_value) throws Exception {
		String str = table.get(name);
		return str==null?default_value:Integer.parseInt(str);
	}

	protected double getDouble(Hashtable<String,String> table, String name, double default_value) throws Exception {
		String str = table.get(name);
		return str==null?default_value:Double.parseDouble(str);
	}
	
	/**
	 * Each value is read under two key names. The second name overwrites the first, so levelMin=2
	 * together with minZoomLevel=4 gives 4. Keys that are absent keep the current field value.
	 */
	protected void loadHeader(Hashtable<String,String> table) throws Exception {
		tile_width = getInt(table, "tileWidth", tile_width);
		tile_height = getInt(table, "tileHeight", tile_height);
		tile_format = getString(table, "tileFormat", tile_format);
		tile_pattern = getString(table, "tilePattern", tile_pattern);
		level_min = getInt(table,"levelMin",level_min);
		level_min = getInt(table,"minZoomLevel",level_min);
		level_max = getInt(table,"levelMax",level_max);
		level_max = getInt(table,"maxZoomLevel",level_max);
		tile_num_base = getInt(table, "tileNumBase", tile_num_base);
		map_min_x = getDouble(table,"mapMinX",map_min_x);
		map_min_x = getDouble(table,"minLongitude",map_min_x);
		map_max_x = getDouble(table,"mapMaxX",map_max_x);
		map_max_x = getDouble(table,"maxLongitude",map_max_x);
		map_min_y = getDouble(table,"mapMinY",map_min_y);
		map_min_y = getDouble(table,"minLatitude",map_min_y);
		map_max_y = getDouble(table,"mapMaxY",map_max_y);
		map_max_y = getDouble(table,"maxLatitude",map_max_y);
		// Recomputed here because the header changes the level range; for example, min 2 and max 5
		// give 4 levels.
		level_num = level_max - level_min + 1;
		// level is -1 after resetTileParameters, so this call always recomputes tile_num_x and
		// tile_num_y for the new base.
		setLevel(level_min);
		setPosition((map_min_x+map_max_x)/2,(map_min_y+map_max_y)/2);
		
	}
	
	class FileTileLoader implements TileLoader {
		public FileTileLoader(String header_file) throws Exception {
			loadHeader(new FileInputStream(header_file));
		}

		/**
		 * Example: the pattern "t/{level}/{x}_{y}.{format}" with level 3, x 5, y 2 and format png
		 * gives "t/3/5_2.png".
		 */
		protected String getTileFileName(int level, int x, int y) {
			String result = tile_pattern;
			result = result.replace("{level}", Integer.toString(level));
			result = result.replace("{x}", Integer.toString(x));
			result = result.replace("{y}", Integer.toString(y));
			result = result.replace("{index}",Long.toString(GeoMapTiler.getTileIndex(tile_num_base, level, x, y)));
			result = result.replace("{format}", tile_format);
			return result;
		}
		
		/**
		 * A read failure throws into TileLoadThread, which then stores error_tile for this index.
		 */
		public void loadTile(int level, int x, int y) throws Exception {
			String file_name = getTileFileName(level, x, y);
			Image image = ImageIO.read(new File(file_name));
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			tiles.put(new Long(index), new Tile(index, image));
		}		
	}
	
	/**
	 * Takes a comma-separated list of SQLite files and spreads tiles across them by index modulo
	 * the file count. The header is read from the first file.
	 */
	class DatabaseTileLoader implements TileLoader {
		Connection databases[] = null;
		
		public DatabaseTileLoader(String database_files) throws Exception {
			initTileDatabase(database_files);
		}
		
		protected void initTileDatabase(String database_files) throws Exception {
			if(database_files==null)
				return;
				
			// Loading the driver class registers it, so DriverManager can resolve the jdbc:sqlite
			// URLs below.
			Class.forName("org.sqlite.JDBC");
			
			StringTokenizer tokenizer = new StringTokenizer(database_files, ",");
			int num = tokenizer.countTokens();
			databases = new Connection[num];
			for(int i=0;i<num;i++) {
				String filename = tokenizer.nextToken();
				databases[i] = DriverManager.getConnection("jdbc:sqlite:"+filename);			
			}
			loadHeader(databases[0]);
		}

		public void loadTile(int level, int x, int y) throws Exception {
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			// Example: with 3 files, index 10 goes to databases[1], because 10 % 3 = 1.
			Connection database = databases[(int)(index%databases.length)];
			
			String statement_str = "SELECT * FROM map WHERE id = " + index + ";";
			Statement statement = database.createStatement( );
			ResultSet result = statement.executeQuery( statement_str );
			
			if(result.isAfterLast()) {
				throw new Exception("tile at index "+index+" not found in database");
			}
			
			// Column 2 of the map row is read as the encoded image bytes.
			InputStream data = new ByteArrayInputStream(result.getBytes(2));
			BufferedImage image = ImageIO.read(data);
			
			result.close();
			
			tiles.put(new Long(index), new Tile(index, image));
		}
	}

	
	/**
	 * Each header line must split into exactly two whitespace tokens; the value is the text
	 * between its first and last double quote. For example, the line tileWidth "256" stores "256"
	 * under tileWidth. Lines with any other token count are ignored, including quoted values that
	 * contain spaces.
	 */
	protected void loadHeader(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Clears the old settings before the new ones are parsed. This sets level to -1 and
		// default_tile to null, so the placeholders are rebuilt at the new tile size on the next
		// paint.
		resetTileParameters();
        String line;
        Hashtable<String,String> table = new Hashtable<String,String>();
        while((line = reader.readLine())!=null) {
            StringTokenizer tokenizer = new StringTokenizer(line);
            if(tokenizer.countTokens()==2) {
            	String param = tokenizer.nextToken();
            	String value = line.substring(line.indexOf('"')+1,line.lastIndexOf('"'));
            	table.put(param, value);
            }
        }
        loadHeader(table);
	}
	
	protected void loadHeader(Connection db) throws Exception {
		Statement statement = db.createStatement( );
		// The header comes from the property/value rows of the mapinfo table and uses the same
		// keys as the text header.
		ResultSet result = statement.executeQuery("SELECT property,value FROM mapinfo;" );
		Hashtable<String,String> table = new Hashtable<String,String>();
        while(!result.isAfterLast()) {            	
        	String key = result.getString(1);
        	String value = result.getString(2);
        	table.put(key, value);
        	result.next();
        }
		result.close();
		loadHeader(table);
	}
		
	public void initMapPosition(CommandLineArgs args) {
		// The format is "x,y,level", for example "10.5,47.2,6". It takes precedence over
		// show-tile.
		String pos_str = args.getParamValue("map-position");
		if(pos_str!=null) {
			StringTokenizer tokenizer = new StringTokenizer(pos_str, ",");
			double x = Double.parseDouble(tokenizer.nextToken());
			double y = Double.parseDouble(tokenizer.nextToken());
			int level = Integer.parseInt(tokenizer.nextToken());
			setPosition(x, y, level);
		}
		else {
			String tileStr = args.getParamValue("show-tile");
			if(tileStr!=null) {
				long tileId = Long.parseLong(tileStr);
				showTile(tileId);
			}
		}
	}
	
	/**
	 * Talks to an SCGI server given as "host:port" or as just "port". config is a comma-separated
	 * list of sources, each loaded as bytes. The header is requested with the first configuration,
	 * and every tile load sends one request per configuration so that their images stack as
	 * layers.
	 */
	class SCGILoader implements TileLoader {
		String host = null;
		int port = -1;
		SCGIServerConnection server_conn = null;
		byte[][] configuration = null;
		boolean load_pack = false;
		
		public SCGILoader(String server, String config, boolean load_pack) throws Exception {
			// The server string is split at its first colon; with no colon the whole string is the
			// port.
			int port_sep = server.indexOf(":");
			if(port_sep<0) {
				port = Integer.parseInt(server);
				server_conn = new SCGIServerConnection(port);
			}
			else {
				host = server.substring(0, port_sep);
				port = Integer.parseInt(server.substring(port_sep+1));
				server_conn = new SCGIServerConnection(host, port);
			}
			{
				StringTokenizer tokenizer = new StringTokenizer(config, ",");
				configuration = new byte[tokenizer.countTokens()][];
				for(int i=0;i<configuration.length;i++) {
					configuration[i] = loadConfig(tokenizer.nextToken());
				}
			}
			
			SCGIResult result = server_conn.invoke("GetTileHeader", configuration[0]);
			System.out.println(new String(result.getContent()));
			ByteArrayInputStream in = new ByteArrayInputStream(result.getContent());
			loadHeader(in);
			
			this.load_pack = load_pack;
		}

		@Override
		public void loadTile(int level, int x, int y) throws Exception {
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			if(load_pack) {
				for(int i=0;i<configuration.length;i++) {
					loadTilePack(index, configuration[i]);
				}
			}
			else {
				for(int i=0;i<configuration.length;i++) {
					loadSingleTile(index, configuration[i]);
				}
			}
		}
		
		public void loadTilePack(long index, byte[] configuration) throws Exception {
			// A pack can answer with several tiles, each named by its Tile-ID. Tiles other than
			// the requested one are stored as well, and loadTile later skips them because they are
			// no longer default_tile.
			SCGIResult[] results = server_conn.invokeMulti("GetTilePack?id="+index,configuration);
			for(int i=0;i<results.length;i++) {
				SCGIResult result = results[i];
				
				long tile_id = Long.parseLong(result.getParameter("Tile-ID"));
				System.out.println("loaded "+tile_id+", bb:"+result.getParameter("Tile-BB"));
				
				byte[] content = result.getContent();
				if(content.length==0) {
					tiles.put(new Long(tile_id), empty_tile);
				}
				else {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
					addTileImage(tile_id, image);
				}
			}
		}
		
		public void loadSingleTile(long index, byte[] configuration) throws Exception {
			SCGIResult result = server_conn.invoke("GetTile?id="+index,configuration);

			System.out.println("loaded "+index+", bb:"+result.getParameter("Tile-BB"));
			
			byte[] content = result.getContent();
			if(content.length==0) {
				tiles.put(new Long(index), empty_tile);
			}
			else {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
				addTileImage(index, image);
			}
		}
		
		protected void addTileImage(long index, Image image) {
			Tile tile = tiles.get(new Long(index));
			// The shared placeholders are replaced by a new Tile, so layers are never added to
			// default_tile, empty_tile or error_tile. An existing tile gets one more layer per configuration.
			if(tile==null || tile==default_tile || tile==empty_tile || tile==error_tile) {
				tile = new Tile(index);
				tiles.put(new Long(index), tile);
			}
			// paintTiles draws the images in array order, so the first configuration's layer is
			// painted first and later layers cover it.
			tile.addImage(image);
		}
	}

	/**
	 * Same role over HTTP with a single configuration, which is sent as the POST body of every
	 * request. Loaded tiles replace the table entry rather than adding layers.
	 */
	class HttpGeoMapLoader implements TileLoader {
		String url = null;
		byte[] configuration = null;
		boolean load_pack = false;
		
		public HttpGeoMapLoader(String url, String config, boolean load_pack) throws Exception {
			this.url = url;
			configuration = loadConfig(config);
			
			URLConnection conn = new URL(url+"/GetTileHeader").openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(configuration);
			loadHeader(conn.getInputStream());
			
			this.load_pack = load_pack;
		}

		@Override
		public void loadTile(int level, int x, int y) throws Exception {
			long index = GeoMapTiler.getTileIndex(tile_num_base, level, x, y);
			if(load_pack) {
				URLConnection conn = new URL(url+"/GetTilePack?id="+index).openConnection();
				conn.setDoOutput(true);
				conn.getOutputStream().write(configuration);
				
				String content_type = conn.getHeaderField("Content-Type");
				if(!content_type.startsWith("multipart/mixed")) {
					throw new Exception("Expected multipart response");
				}
				// The boundary is taken after the last '=' and then loses its first and last
				// characters. For example, multipart/mixed; boundary="abc" gives abc.
				String boundary = content_type.substring(content_type.lastIndexOf("=") + 1);
				boundary = boundary.substring(1,boundary.length()-1);
				
				InputStream in = conn.getInputStream();
				MultipartParser parser = new MultipartParser(boundary, in);
				int part_num = parser.getPartNum();
				for(int i=0;i<part_num;i++) {
					Hashtable params = parser.getPartParameters(i);
					byte[] content = parser.getPartContent(i);
					// index is reused to hold each part's own tile id.
					index = Long.parseLong((String)params.get("Tile-ID"));
					if(content.length==0) {
						tiles.put(new Long(index), empty_tile);
					}
					else {
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
						Tile tile = new Tile(index, image);
						tiles.put(new Long(index), tile);
					}
				}
			}
			else {
				URLConnection conn = new URL(url+"/GetTile?id="+index).openConnection();
				conn.setDoOutput(true);
				conn.getOutputStream().write(configuration);
				BufferedImage image = ImageIO.read(conn.getInputStream());
				Tile tile = new Tile(index, image);
				tiles.put(new Long(index), tile);
			}
		}
	}
	
	/**
	 * The argument is tried first as a URL. If that throws, for example MalformedURLException for
	 * a plain path such as conf/style.xml, it is opened as a file instead.
	 */
	protected byte[] loadConfig(String config) throws IOException {
		InputStream in = null;
		try {
			URL url = new URL(config);
			in = url.openStream();
		}
		catch(Exception e) {
			
		}
		if(in==null) {
			in = new FileInputStream(config);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.copyStream(in, out);
		return out.toByteArray();
	}
	
	/**
	 * Centres the view on the tile's top-left corner, not its middle. Example: base 2, level 1,
	 * tile_x 1 gives tile_num 2 and posX = min + width * 1/2, the map's horizontal midpoint.
	 */
	public void showTile(long id) {
		TileCoords coords = GeoMapTiler.getTileCoordinates(tile_num_base, id);
		double posX = map_min_x + (map_max_x-map_min_x) * coords.tile_x / coords.tile_num;
		double posY = map_max_y + (map_min_y-map_max_y) * coords.tile_y / coords.tile_num;
		setPosition(posX, posY, coords.level);
	}

	public int getLevelMin() {
		return level_min;
	}

	public int getLevelMax() {
		return level_max;
	}

	public int getLevel() {
		return level;
	}
	
	/**
	 * Clamps the level to [level_min, level_max], returns early if it is unchanged, and sets both
	 * tile counts to base^level. Example: base 2 at level 4 gives 16 tiles per axis.
	 */
	public void setLevel(int new_level) {
		if(new_level<level_min)
			new_level = level_min;
		if(new_level>level_max)
			new_level = level_max;
		if(new_level==level)
			return;
		level = new_level;
		tile_num_x = 1;
		for(int i=0;i<level;i++)
			tile_num_x *= tile_num_base;
		tile_num_y = tile_num_x;
	}
	
	public void setPosition(double x, double y) {
		pos_x = x;
		pos_y = y;
	}
	
	public void setPosition(double x, double y, int level) {
		setPosition(x, y);
		setLevel(level);
	}

	/**
	 * Zero tile sizes stop paintTiles until a header arrives. The null default_tile makes the next
	 * paint rebuild all three placeholders.
	 */
	protected void resetTileParameters() {
		map = null;
		tile_width = 0;
		tile_height = 0;
		tile_num_x = 0;
		tile_num_y = 0;
		tile_pattern = null;
		
		level = -1;
		pos_x = 0;
		pos_y = 0;
		default_tile = null;
		error_tile = null; 
	}
	
	/**
	 * Builds the three placeholders at the current tile size: grey with a dark cross while
	 * loading, white with a message for empty data, and grey with a red cross on error.
	 */
	protected void initDefaultImages() {
		Image image;
		Color bg_color = Color.LIGHT_GRAY;
		Color line_color = Color.DARK_GRAY;
		Color error_line_color = Color.RED;

		image = createImage(tile_width,tile_height);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setColor(bg_color);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setStroke(new BasicStroke(3));
		g.setColor(line_color);
		g.drawLine(0,0,tile_width,tile_height);
		g.drawLine(tile_width,0,0,tile_height);
		g.dispose();
		default_tile = new Tile();
		default_tile.setImage(image);
		
		image = createImage(tile_width,tile_height);
		g = (Graphics2D)image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setColor(Color.BLACK);
		String message = "Tile not available.";
		FontMetrics metrics = g.getFontMetrics();
		// The message is centred horizontally, and its baseline sits at (height - ascent) / 2.
		g.drawString(message, (tile_width-metrics.stringWidth(message))/2, (tile_height-metrics.getAscent())/2);
		empty_tile = new Tile();
		empty_tile.setImage(image);

		image = createImage(tile_width,tile_height);
		g = (Graphics2D)image.getGraphics();
		g.setColor(bg_color);
		g.fillRect(0, 0, tile_width, tile_height);
		g.setStroke(new BasicStroke(3));
		g.setColor(error_line_color);
		g.drawLine(0,0,tile_width,tile_height);
		g.drawLine(tile_width,0,0,tile_height);
		g.dispose();
		error_tile = new Tile();
		error_tile.setImage(image);
	}

	/**
	 * Offsets are fractions of the view size measured from the centre. On an 800-pixel-wide view,
	 * x = 0.5 gives new_x = 800, which moveTo treats as 400 pixels right of centre.
	 */
	public void moveRelative(double x, double y) {
		Dimension size = getSize();
		double new_x = (x+0.5)*size.width;
		double new_y = (y+0.5)*size.height;
		moveTo(new_x,new_y);
	}
	
	/**
	 * Converts a pixel offset from the view centre into map units, using map width divided by the
	 * level's total pixel width. Example: a 360-unit width at level 1, base 2, 256-pixel tiles
	 * gives 360/512 ≈ 0.70 units per pixel, so a click 100 pixels right adds about 70.3. The y
	 * scale is negative because map y falls as pixel y grows.
	 */
	public void moveTo(double x, double y) {
		Dimension size = getSize();
		double tx = x-size.width/2;
		double ty = y-size.height/2;
		tx *= (map_max_x-map_min_x)/(tile_num_x*tile_width);
		ty *= (map_min_y-map_max_y)/(tile_num_y*tile_height);
		setPosition(pos_x+tx, pos_y+ty);
	}
	
	public void printPositionString() {
		System.out.println(pos_x+","+pos_y+","+level);
	}
	
	/**
	 * Runs on the loader thread. A tile already filled by a pack or marked empty or error is not
	 * fetched again; only the default_tile placeholder triggers a load.
	 */
	public void loadTile(int level, int x, int y) throws Exception {
		Tile cur_tile = getTile(level, x, y);

		if(cur_tile==null || cur_tile==default_tile) {
			tile_loader.loadTile(level,x,y);
		}
	}

	/**
	 * Posting to the system event queue moves the repaint from the loader thread to the event
	 * dispatch thread.
	 */
	public void triggerPaintTiles() {
		ComponentEvent event = new ComponentEvent(this, EVENT_ID_REPAINT);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
	}

	class LoadTileTask {
		public int
			level = 0,
			x = 0,
			y = 0;
	}
	
	/**
	 * Takes tasks from the FifoBuffer in order, and its loop ends only when tasks.next() throws.
	 */
	class TileLoadThread extends Thread {
		FifoBuffer tasks = new FifoBuffer();
		
		public void queueForLoading(int level, int x, int y) {
			LoadTileTask task = new LoadTileTask();
			task.x = x;
			task.y = y;
			task.level = level;
			tasks.put(task);
		}
		
		public void run() {
			for(;;) {
				LoadTileTask task;
				try {
					task = (LoadTileTask)tasks.next();
				}
				catch(Exception e) {
					break;
				}
				
				try {
					loadTile(task.level, task.x, task.y);
				}
				catch(Exception e) {
					e.printStackTrace();
					System.out.println("Warning: could not load image for tile ("+task.level+","+task.x+","+task.y+") ("+e.getMessage()+")");
					Long index = new Long(GeoMapTiler.getTileIndex(tile_num_base, task.level, task.x, task.y));
					tiles.put(index, error_tile);
				}
				// Repaints after every task, whether it succeeded or failed.
				triggerPaintTiles();
			}
		}
	}
	
	/**
	 * One map tile with its level, x, y and image layers. The no-argument constructor is used for
	 * the placeholders, whose coordinates stay 0.
	 */
	class Tile {
		public int
			level = 0,
			x = 0,
			y = 0;
		Image[] images = null;
				
		public Tile() {
		}
		
		public Tile(long id) {
			// The id is decoded back into level, x and y with the same base that built it.
			TileCoords coords = GeoMapTiler.getTileCoordinates(tile_num_base, id);
			level = coords.level;
			x = coords.tile_x;
			y = coords.tile_y;
		}
		
		public Tile(long id, Image image) {
			this(id);
			images = new Image[1];
			images[0] = image;
		}
		
		public void setImage(Image image) {
			images = new Image[1];
			images[0] = image;
		}
		
		public void clearImages() {
			images = null;
		}
		
		/**
		 * Grows the array by one on each call, copying the existing layers and appending the new
		 * image last.
		 */
		public void addImage(Image image) {
			if(images==null) {
				setImage(image);
			}
			else {
				Image[] new_images = new Image[images.length+1];
				System.arraycopy(images, 0, new_images, 0, images.length);
				new_images[images.length] = image;
				images = new_images;
			}
		}
	}

	interface TileLoader {
		void loadTile(int level, int x, int y) throws Exception;
	}
	
	/**
	 * The number of zoom levels, level_max - level_min + 1.
	 */
	int level_num;

	/**
	 * The first request for an index stores default_tile and queues one load. Later calls find the
	 * placeholder and do not queue the tile again.
	 */
	public Tile getTile(int level, int x, int y) {
		Long index = new Long(GeoMapTiler.getTileIndex(tile_num_base, level, x, y));
		Tile tile = tiles.get(index);
		if(tile==null) {
			tile = default_tile;
			tiles.put(index, default_tile);
			tile_load_thread.queueForLoading(level, x, y);
		}
		return tile;
	}
	
	public Image[] getImages(int level, int x, int y) {
		return getTile(level,x,y).images;
	}
	
	/**
	 * Canvas.update would first clear the canvas with the background colour; here it paints
	 * straight through the buffer strategy instead.
	 */
	@Override
	public void update(Graphics g) {
		paintTiles();
	}
	
	public void paint(Graphics g) {
		paintTiles();
	}
	
	/**
	 * Synchronized because listeners and repaint events both call it. level and the tile counts
	 * are copied into locals so one frame uses a single consistent set.
	 */
	public synchronized void paintTiles() {
		
		Dimension size = getSize();
		int
			loc_level = level,
			loc_tile_num_x = tile_num_x,
			loc_tile_num_y = tile_num_y;
		// Pixel indices for top left corner of current view centered on (pos_x,pos_y):
		long
			loc_pos_x = ((int)((pos_x - map_min_x) / (map_max_x - map_min_x) * tile_width * tile_num_x)) - size.width/2,
			loc_pos_y = ((int)((pos_y - map_max_y) / (map_min_y - map_max_y) * tile_height * tile_num_y)) - size.height/2;
		// This check comes before the divisions by tile size below.
		if(tile_width==0 || tile_height==0) {
			return;
		}
		// The two-buffer strategy is created on the first paint, when the canvas is on screen.
		if(buffer_strategy==null) {
			createBufferStrategy(2);
			buffer_strategy = getBufferStrategy();
		}
		if(default_tile==null) {
			initDefaultImages();
		}
		Graphics g = buffer_strategy.getDrawGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size.width, size.height);
		
		int
			start_tile_x, start_tile_y,
			end_tile_x, end_tile_y;
		
		// Example: map 0 to 360, pos_x 180, 256-pixel tiles, 2 tiles per axis and an 800-pixel
		// view give loc_pos_x = 256 - 400 = -144. Then start_tile_x = 0 and end_tile_x = 656/256 =
		// 2, which is clamped to 1. Tile 0 is drawn at pixel 144.
		start_tile_x = (int)loc_pos_x/tile_width;
		start_tile_y = (int)loc_pos_y/tile_height;
		
		if(start_tile_x<0)
			start_tile_x = 0;
		
		if(start_tile_y<0)
			start_tile_y = 0;

		end_tile_x = (int)(size.width+loc_pos_x)/tile_width;
		end_tile_y = (int)(size.height+loc_pos_y)/tile_height;
		// Tiles past the level's last column or row do not exist, so the range is clamped to the
		// tile count.
		if(end_tile_x>=loc_tile_num_x)
			end_tile_x = loc_tile_num_x-1;
		if(end_tile_y>=loc_tile_num_y)
			end_tile_y = loc_tile_num_y-1;
		for(int x=start_tile_x;x<=end_tile_x;x++) {
			for(int y=start_tile_y;y<=end_tile_y;y++) {
				int tile_pos_x = (int)((long)x*tile_width - loc_pos_x);
				int tile_pos_y = (int)((long)y*tile_height - loc_pos_y);
				
				// getImages may queue missing tiles, and those appear as placeholders until the
				// loader thread repaints.
				Image[] images = getImages(loc_level,x,y);
				if(images!=null) {
					for(int i=0;i<images.length;i++)
						g.drawImage(images[i],tile_pos_x,tile_pos_y,null);
				}
			}
		}
		g.setFont(new Font("Arial",0,10));
		g.setColor(Color.BLACK);
		String pos_str = new StringBuilder().append(pos_x).append(",").append(pos_y).append(",").append(loc_level).toString();
		g.drawString(pos_str, 2, 12);
		g.dispose();
		// Shows the back buffer, so the finished frame appears all at once.
		buffer_strategy.show();
	}
}
