/*
 * Serves resources from a temporary folder, the class path and a local HTTP server, with different
 * content in each, so every value or image width read back tells which locator answered. setUp
 * builds the AWTSDFLoader chain for each test, and the server records the Referer header of each
 * request; tearDown stops the server. The tests check lookup order for SDF files and their
 * includes, image and file lookup, and that a missing resource gives null.
 */
package com.galrodor.map.geomap.util.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chain as MapVizard builds it: a prepended folder, then the class path (src/test/resources/locator
 * has a.sdf and b.sdf, b including c.sdf), the working directory, a bare AWT HTTP locator and an
 * HTTP base path on a server of the test's own.
 */
public class LocatorChainTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  HttpServer server;
  String base;
  final Map<String, byte[]> served = new HashMap<String, byte[]>();
  final Map<String, String> referers = new HashMap<String, String>();
  AWTSDFLoader loader;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath().substring(1);
      // String.valueOf turns a missing Referer header into "null" instead of failing.
      referers.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Referer")));
      byte[] body = served.get(path);
      // Length -1 sends no body, so a miss is a bare 404.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    // Both server files hold the value "http", so reading "http" proves the server answered.
    served.put("locator/b.sdf", "b \"http\"\n".getBytes("ISO-8859-1"));
    served.put("locator/c.sdf", "c \"http\"\n".getBytes("ISO-8859-1"));
    served.put("img.png", png(5));
    File folder = tmp.newFolder("res");
    new File(folder, "locator").mkdir();
    Files.write(new File(folder, "locator/a.sdf").toPath(), "a \"folder\"\n".getBytes("ISO-8859-1"));
    // The folder's image is 3 pixels wide and the server's is 5, so the width shows which locator
    // supplied it.
    Files.write(new File(folder, "img.png").toPath(), png(3));

    loader = new AWTSDFLoader();
    loader.appendDefaultResourceLocators();
    loader.appendResourceLocator(new AWTHttpResourceLocator());
    loader.setReferer("http://referer.test/");
    loader.appendResourcePath(base);
    // Prepending after the appends still puts the folder ahead of the class path and the server.
    loader.prependResourcePath(folder.getPath());
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Encodes an empty ARGB square as PNG; only its width matters to the tests.
   */
  static byte[] png(int size) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  @Test
  public void configComesFromTheFirstLocatorThatHasEachFile() throws Exception {
    SDFNode node = loader.getSDFNode("locator/a.sdf,locator/b.sdf");

    assertEquals("folder", node.getString("a"));     // the prepended folder before the class path
    assertEquals("classpath", node.getString("b"));  // the class path before HTTP
    assertEquals("http", node.getString("c"));       // an include found only on the server
    // The referer set on the loader is sent with HTTP requests made for includes.
    assertEquals("http://referer.test/", referers.get("locator/c.sdf"));

    SDFNode remote = loader.getSDFNode(base + "locator/c.sdf");  // a full URL, through the bare HTTP locator
    assertEquals("http", remote.getString("c"));
  }

  @Test
  public void imagesFilesAndMissingResources() throws Exception {
    // The default locator is the whole chain, and it is cast to each of its interfaces in turn.
    StreamLocator locator = loader.getDefaultResourceLocator();

    RenderImage image = ((ImageLocator)locator).getImage("img.png");
    assertEquals(3, image.getWidth());
    // A full URL bypasses the path prefixes and reaches the server's 5-pixel image.
    assertEquals(5, ((ImageLocator)locator).getImage(base + "img.png").getWidth());

    assertNotNull(((FileLocator)locator).getFile("locator/a.sdf"));
    assertNull(((FileLocator)locator).getFile("locator/b.sdf"));    // class path only: no file
    assertNull(locator.getStream("locator/none.sdf"));               // 404 is "not found", not an error
    assertNull(((ImageLocator)locator).getImage("none.png"));
  }
}
