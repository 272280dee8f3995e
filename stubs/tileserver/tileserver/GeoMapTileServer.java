package tileserver;

import com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler;
import com.galrodor.map.geomap.layout.street.tiles.TileCoords;
import com.galrodor.map.geomap.util.Utils;
import com.galrodor.sdf.util.CommandLineArgs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the GeoMap tile server, which cannot be had: it serves the tiles of databases that
 * GeoMapTiler wrote (--outputdb) over SCGI and HTTP on 127.0.0.1. The request body (the tiler
 * config the client sends) is read and not used. Requests:
 *   GetTileHeader      the header as GeoMapTiler --header writes it, from mapinfo of the first database
 *   GetTilePack?id=N   multipart/mixed: the tiles of the pack of size x size tiles holding tile N
 *   GetTile?id=N       tile N alone
 * Tiles carry the parameters Tile-ID and Tile-BB (minX,minY,maxX,maxY); a tile not stored has no content.
 * Usage: GeoMapTileServer --db a.db,b.db [--scgi port] [--http port] [--pack size]
 */
public class GeoMapTileServer {
	Connection[] databases;
	Hashtable info = new Hashtable();
	String header = "";
	int pack_size;

	public GeoMapTileServer(String database_files, int pack_size) throws Exception {
		this.pack_size = pack_size;
		Class.forName("org.sqlite.JDBC");
		StringTokenizer tok = new StringTokenizer(database_files, ",");
		databases = new Connection[tok.countTokens()];
		for(int i=0;i<databases.length;i++) {
			databases[i] = DriverManager.getConnection("jdbc:sqlite:"+tok.nextToken());
		}
		ResultSet result = databases[0].createStatement().executeQuery("SELECT property,value FROM mapinfo;");
		while(result.next()) {
			info.put(result.getString(1), result.getString(2));
			header += result.getString(1)+" \""+result.getString(2)+"\"\n";
		}
		result.close();
	}

	double value(String name) {
		return Double.parseDouble((String)info.get(name));
	}

	/** answers uri ("/Name?id=N"): adds its "Name: value" response headers to head and returns the body */
	synchronized byte[] handle(String uri, Vector head) throws Exception {
		String name = uri.substring(uri.lastIndexOf('/')+1);
		int query = name.indexOf("?id=");
		long id = (query < 0) ? 0 : Long.parseLong(name.substring(query+4));
		if(query >= 0) name = name.substring(0, query);
		if(name.equals("GetTileHeader")) {
			head.add("Content-Type: text/plain");
			return header.getBytes("UTF-8");
		}
		if(name.equals("GetTile")) {
			head.add("Content-Type: image/"+info.get("tileFormat"));
			return getTile(id, head);
		}
		if(!name.equals("GetTilePack")) throw new Exception("unknown request "+uri);
		String boundary = "tile-pack-"+System.nanoTime();
		head.add("Content-Type: multipart/mixed; boundary=\""+boundary+"\"");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TileCoords coords = GeoMapTiler.getTileCoordinates(2, id);
		int x0 = coords.tile_x/pack_size*pack_size, y0 = coords.tile_y/pack_size*pack_size;
		for(int y=y0;y<Math.min(y0+pack_size, coords.tile_num);y++) {
			for(int x=x0;x<Math.min(x0+pack_size, coords.tile_num);x++) {
				Vector part = new Vector();
				byte[] tile = getTile(GeoMapTiler.getTileIndex(2, coords.level, x, y), part);
				out.write(("--"+boundary+"\r\n").getBytes("UTF-8"));
				for(int i=0;i<part.size();i++) out.write((part.elementAt(i)+"\r\n").getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
				out.write(tile);
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		out.write(("--"+boundary+"--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/** tile id from its database, or no bytes; adds Tile-ID and Tile-BB to head */
	byte[] getTile(long id, Vector head) throws Exception {
		// mapinfo holds no tileNumBase: base 2, as the browser assumes for databases
		TileCoords coords = GeoMapTiler.getTileCoordinates(2, id);
		double dx = (value("mapMaxX")-value("mapMinX"))/coords.tile_num;
		double dy = (value("mapMaxY")-value("mapMinY"))/coords.tile_num;
		// tile rows count down from mapMaxY
		double x = value("mapMinX")+coords.tile_x*dx, y = value("mapMaxY")-(coords.tile_y+1)*dy;
		head.add("Tile-ID: "+id);
		head.add("Tile-BB: "+x+","+y+","+(x+dx)+","+(y+dy));
		PreparedStatement statement = databases[(int)(id % databases.length)].prepareStatement("SELECT tile FROM map WHERE id=?;");
		statement.setLong(1, id);
		ResultSet result = statement.executeQuery();
		byte[] tile = result.next() ? result.getBytes(1) : new byte[0];
		statement.close();
		return tile;
	}

	/** serves SCGI on 127.0.0.1:port (0: a free port) in a daemon thread; returns the port */
	public int startSCGI(int port) throws Exception {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread() {
			public void run() {
				for(;;) {
					try {
						Socket socket = server.accept();
						serveSCGI(socket);
						socket.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	void serveSCGI(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		int length = 0;
		for(int c; (c = in.read()) != ':'; ) length = length*10 + (c-'0');
		byte[] netstring = in.readNBytes(length+1);
		// header names and values alternate, each ended by a 0 byte
		String[] fields = new String(netstring, 0, length, "ISO-8859-1").split("\0");
		Hashtable headers = new Hashtable();
		for(int i=0;i+1<fields.length;i+=2) headers.put(fields[i], fields[i+1]);
		in.readNBytes(Integer.parseInt((String)headers.get("CONTENT_LENGTH")));
		Vector head = new Vector();
		byte[] body;
		String status = "200 OK";
		try {
			body = handle((String)headers.get("REQUEST_URI"), head);
		} catch(Exception e) {
			status = "404 Not Found";
			body = e.toString().getBytes("UTF-8");
			head.clear();
		}
		OutputStream out = socket.getOutputStream();
		out.write(("Status: "+status+"\r\n").getBytes("UTF-8"));
		for(int i=0;i<head.size();i++) out.write((head.elementAt(i)+"\r\n").getBytes("UTF-8"));
		out.write("\r\n".getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	/** serves HTTP on 127.0.0.1:port (0: a free port); returns the port */
	public int startHTTP(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				Utils.copyStream(exchange.getRequestBody(), new ByteArrayOutputStream());
				Vector head = new Vector();
				byte[] body;
				int status = 200;
				try {
					body = GeoMapTileServer.this.handle(exchange.getRequestURI().toString(), head);
				} catch(Exception e) {
					status = 404;
					body = e.toString().getBytes("UTF-8");
					head.clear();
				}
				for(int i=0;i<head.size();i++) {
					String line = (String)head.elementAt(i);
					int sep = line.indexOf(": ");
					exchange.getResponseHeaders().add(line.substring(0, sep), line.substring(sep+2));
				}
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		CommandLineArgs cmd_args = new CommandLineArgs(args);
		GeoMapTileServer server = new GeoMapTileServer(cmd_args.getParamValue("db"),
			cmd_args.isParamSet("pack") ? cmd_args.getParamValueInteger("pack") : 2);
		if(cmd_args.isParamSet("scgi")) System.out.println("SCGI on 127.0.0.1:"+server.startSCGI(cmd_args.getParamValueInteger("scgi")));
		if(cmd_args.isParamSet("http")) System.out.println("HTTP on http://127.0.0.1:"+server.startHTTP(cmd_args.getParamValueInteger("http")));
		Thread.sleep(Long.MAX_VALUE);
	}
}
