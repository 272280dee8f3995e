package donation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the donation service (PayPalClient's payment page and HallOfFameView's list), which
 * bills through PayPal and cannot be had. On 127.0.0.1 it answers
 *   /paypal/paypal.php?...   with a redirect to /paypal/failure.php: nothing is ever paid here;
 *   /paypal/failure.php, /paypal/thanks.php   a short page;
 *   /hallOfFame.php?limit=N  the first N of its entries, lines "user,amount,country".
 * Only a test, by calling payNext() itself, makes the next payment go to /paypal/thanks.php.
 * Usage: DonationServer entries-file [port]; MapDroyd uses it with -Ddonation.url=http://127.0.0.1:port
 */
public class DonationServer implements HttpHandler {
	final List<String> entries;
	final HttpServer server;
	boolean paid = false;

	/** serves the hall of fame entries on 127.0.0.1:port (0: a free port) */
	public DonationServer(List<String> entries, int port) throws Exception {
		this.entries = entries;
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

	/** for tests only: the next payment is taken as paid */
	public synchronized void payNext() {
		paid = true;
	}

	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
			String body;
			if(path.equals("/paypal/paypal.php")) {
				synchronized(this) {
					exchange.getResponseHeaders().add("Location", paid ? "/paypal/thanks.php" : "/paypal/failure.php");
					paid = false;
				}
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			} else if(path.equals("/paypal/failure.php") || path.equals("/paypal/thanks.php")) {
				body = "<html><body>" + (path.endsWith("thanks.php") ? "Thank you." : "Not paid.") + "</body></html>";
			} else if(path.equals("/hallOfFame.php")) {
				int limit = query != null && query.matches(".*limit=\\d+.*") ? Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1")) : 10;
				StringBuffer list = new StringBuffer();
				for(int i = 0; i < entries.size() && i < limit; i++) list.append(entries.get(i) + "\n");
				body = list.toString();
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] data = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, data.length > 0 ? data.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		DonationServer server = new DonationServer(Files.readAllLines(new File(args[0]).toPath()), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("donation stand-in at " + server.getURL());
	}
}
