package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for MapDroyd's map server (ManageMapsActivity's fileURL), which cannot be had: a plain
 * file server on 127.0.0.1 for the files of one folder. GET /file_infos.txt lists them, one line
 * "name,size,seconds since 1970" each; GET /name sends a file, or the part that a header
 * "Range: bytes=from-[to]" asks for (206), so broken downloads resume.
 * Usage: MapFileServer folder [port]; MapDroyd uses it with -Dmapdroyd.fileURL=http://127.0.0.1:port
 */
public class MapFileServer implements HttpHandler {
	final File folder;
	final HttpServer server;

	/** serves folder on 127.0.0.1:port (0: a free port) */
	public MapFileServer(File folder, int port) throws Exception {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) {
		try {
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File(folder, name);
			byte[] data;
			if(name.equals("file_infos.txt")) {
				StringBuffer infos = new StringBuffer();
				File[] files = folder.listFiles();
				for(int i = 0; i < files.length; i++) {
					if(files[i].isFile()) infos.append(files[i].getName() + "," + files[i].length() + "," + files[i].lastModified() / 1000 + "\n");
				}
				data = infos.toString().getBytes("UTF-8");
			} else if(name.indexOf('/') < 0 && file.isFile()) {
				data = new byte[(int)file.length()];
				InputStream in = new FileInputStream(file);
				for(int n = 0; n < data.length; ) n += in.read(data, n, data.length - n);
				in.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			int from = 0, to = data.length - 1, status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if(range != null && range.startsWith("bytes=")) {
				String[] fromTo = range.substring(6).split("-", -1);
				from = Integer.parseInt(fromTo[0]);
				if(fromTo[1].length() > 0) to = Math.min(to, Integer.parseInt(fromTo[1]));
				status = 206;
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			exchange.getResponseHeaders().add("Connection", "close");
			exchange.sendResponseHeaders(status, to >= from ? to - from + 1 : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(data, from, to - from + 1);
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		MapFileServer server = new MapFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " at " + server.getURL());
	}
}
