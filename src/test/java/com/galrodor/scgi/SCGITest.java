/*
 * Builds a small SQLite tile database in a temporary folder, starts GeoMapTileServer's SCGI
 * endpoint on it, and talks to it through SCGIServerConnection. The tests cover single responses
 * with headers and content, multipart responses split by invokeMulti, and MultipartParser on
 * hand-written bodies, including the errors each path raises.
 */
package com.galrodor.scgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import tileserver.GeoMapTileServer;

/** The SCGI client against the stub tile server, on a database whose level 2 holds tiles 5, 6 and 9 of 5, 6, 9, 10. */
public class SCGITest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  SCGIServerConnection scgi;

  @Before
  public void setUp() throws Exception {
    String db = tmp.newFile("tiles.db").getPath();
    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
    Statement statement = connection.createStatement();
    statement.executeUpdate("CREATE TABLE map(id integer primary key, tile blob)");
    statement.executeUpdate("CREATE TABLE mapinfo(property text primary key, value blob)");
    // mapinfo stores a 64-pixel tile width and map bounds from 0,0 to 8,4; the map table has rows
    // for ids 5, 6 and 9 only.
    statement.executeUpdate("INSERT INTO mapinfo VALUES ('tileWidth','64'),('mapMinX',0),('mapMinY',0),('mapMaxX',8),('mapMaxY',4)");
    statement.executeUpdate("INSERT INTO map VALUES (5,'tile5'),(6,'tile6'),(9,'tile9')");
    connection.close();
    // startSCGI is given port 0, and its result is the port the client connects to.
    scgi = new SCGIServerConnection("127.0.0.1", new GeoMapTileServer(db, 2).startSCGI(0));
  }

  @Test
  public void invokeSendsTheRequestAndReadsHeadersAndContent() throws Exception {
    assertTrue(new String(scgi.invoke("GetTileHeader", "config".getBytes()).getContent()).contains("tileWidth \"64\"\n"));
    SCGIResult tile = scgi.invoke("GetTile?id=6", new byte[0]);
    assertEquals("tile6", new String(tile.getContent()));
    assertEquals("2.0,3.0,4.0,4.0", tile.getParameter("Tile-BB"));
    try {
      scgi.invoke("GetNothing", new byte[0]);
      fail();
    } catch (Exception e) {
      // An unknown command surfaces as an exception whose message carries status 404.
      assertTrue(e.getMessage(), e.getMessage().contains("failed: 404"));
    }
  }

  @Test
  public void invokeMultiSplitsThePackIntoParts() throws Exception {
    SCGIResult[] parts = scgi.invokeMulti("GetTilePack?id=10", new byte[0]);
    String found = "";
    for (SCGIResult part : parts)
      found += part.getParameter("Tile-ID") + ":" + new String(part.getContent()) + " ";
    // id 10 has no row, yet the pack still holds a part for it, with empty content.
    assertEquals("5:tile5 6:tile6 9:tile9 10: ", found);
    try {
      scgi.invokeMulti("GetTile?id=5", new byte[0]);
      fail();
    } catch (Exception e) {
      // A single-part reply makes invokeMulti throw instead of returning one part.
      assertTrue(e.getMessage(), e.getMessage().contains("no multipart response"));
    }
  }

  @Test
  public void parserTakesPartsWithoutParametersAndNeedsTheClosingDelimiter() throws Exception {
    // The preamble before the first --b is skipped, the second part has no header lines and empty
    // content, and --b-- closes the body.
    String body = "preamble\r\n--b\r\nA: 1\r\n\r\nx\r\n--b\r\n\r\n\r\n--b--\r\n";
    MultipartParser parser = new MultipartParser("b", new ByteArrayInputStream(body.getBytes()));
    assertEquals(2, parser.getPartNum());
    assertEquals("1", parser.getPartParameters(0).get("A"));
    assertEquals("x", new String(parser.getPartContent(0)));
    assertEquals(0, parser.getPartContent(1).length);
    try {
      // Without the closing delimiter the parser throws IOException rather than returning the
      // parts it has read.
      new MultipartParser("b", new ByteArrayInputStream("--b\r\n\r\nx".getBytes()));
      fail();
    } catch (IOException e) {
    }
  }
}
