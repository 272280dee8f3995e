/*
 * Loads a CSV of points and a PFF polygon through a FeatureDatabase and checks the asynchronous
 * path. requestLoading runs both loaders on a thread named FeatureDatabase and reports events to a
 * RequestListener, whose latch the tests await with a timeout. The first test then queries the
 * loaded features through selectors, reads the combined bounding box and clears the database. The
 * second shows that a loader whose file is missing reports a failure event while the other
 * loader's feature is still loaded, and that the synchronous load rethrows the error.
 */
package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.csv.CSVFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.osm.OsmosisPFFFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureDatabaseTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Records event types and threads; the latch opens on the final event (3, 4 or 5). */
  static class Listener implements RequestListener {
    /**
     * These lists are filled from the worker thread under the listener's lock; the test reads them
     * only after await returns, and the latch's countDown/await ordering makes the writes visible.
     */
    final List<Integer> types = new ArrayList<Integer>();
    final List<String> threads = new ArrayList<String>();
    Exception exception;
    final CountDownLatch done = new CountDownLatch(1);

    public synchronized void handleRequestEvent(RequestEvent event) {
      types.add(event.type);
      threads.add(Thread.currentThread().getName());
      // Any event of type 3 or above ends the wait, so the latch opens on the first final event.
      if (event.type >= 3) { exception = event.exception; done.countDown(); }
    }
  }

  File write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  FeatureDatabase database(File csv) throws Exception {
    // One region with an outer ring of three points spanning longitude 10 to 12 and latitude 50 to
    // 52.
    File pff = write("area.pff", "region\nouter\n 10.0 50.0\n 12.0 50.0\n 12.0 52.0\nEND\nEND\n");
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(new CSVFeatureLoader(csv));
    db.addFeatureLoader(new OsmosisPFFFeatureLoader(pff));
    return db;
  }

  static FeatureLoadBlock block() {
    FeatureLoadRequest request = new FeatureLoadRequest();
    // The box from (0,40) with size 20x20 covers everything in both files: the CSV points reach
    // (15,55) and the polygon reaches (12,52).
    request.bounding_boxes = new BoundingRegion(0, 40, 20, 20);
    return new FeatureLoadBlock(request);
  }

  static int count(FeatureEnumeration e) {
    int n = 0;
    while (e.nextFeature() != null) n++;
    return n;
  }

  @Test
  public void requestedRegionIsLoadedOnWorkerThreadAndFiltered() throws Exception {
    // Row D has a longitude of "x" and is skipped, which leaves three points plus the polygon,
    // four features in all.
    File csv = write("poi.csv", "name,kind,longitude,latitude\nA,cafe,10.5,50.5\nB,bar,11.0,51.0\nC,cafe,15.0,55.0\nD,cafe,x,51.0\n");
    FeatureDatabase db = database(csv);
    Listener listener = new Listener();
    db.requestLoading(block(), listener);
    assertTrue(listener.done.await(10, TimeUnit.SECONDS));
    assertEquals("[1, 2, 2, 3]", listener.types.toString());
    for (String t : listener.threads) assertEquals("FeatureDatabase", t);
    assertEquals(4, db.getSize());  // the unparsable row is skipped

    FeatureSelector cafes = new FeatureSelector();
    cafes.setPattern("type=poi kind=cafe");
    // Cafes A and C match; B is a bar and D was never loaded.
    assertEquals(2, count(db.getFeatures(new FeatureSelector[] { cafes })));
    // Limiting the cafes to the box from (10,50) to (12,52) keeps only A; the region selector adds
    // the polygon, and the count of 2 shows that a feature matching either selector is returned.
    cafes.setBoundingBoxes(new BoundingRegion(10, 50, 2, 2));
    FeatureSelector region = new FeatureSelector();
    region.setPattern("type=region");
    assertEquals(2, count(db.getFeatures(new FeatureSelector[] { cafes, region })));

    BoundingBox bb = new BoundingBox();
    // Combined extent: min x 10 and min y 50 come from the polygon, max x 15 and max y 55 from
    // point C, so dx = dy = 5.
    assertTrue(db.getBoundingBox(bb));
    assertEquals(10.0, bb.x, 1e-9);
    assertEquals(50.0, bb.y, 1e-9);
    assertEquals(5.0, bb.dx, 1e-9);
    assertEquals(5.0, bb.dy, 1e-9);

    db.clearFeatures();
    assertEquals(0, db.getSize());
    db.dispose();
  }

  @Test
  public void missingFileFailsItsLoaderOnly() throws Exception {
    // Only the CSV file is missing; the PFF file is still written by database.
    FeatureDatabase db = database(new File(tmp.getRoot(), "missing.csv"));
    Listener listener = new Listener();
    db.requestLoading(block(), listener);
    assertTrue(listener.done.await(10, TimeUnit.SECONDS));
    assertEquals(5, (int) listener.types.get(listener.types.size() - 1));
    assertTrue(listener.exception instanceof FileNotFoundException);
    assertEquals(1, db.getSize());  // the polygon loader still loaded

    try {
      // The synchronous load runs on the calling thread and throws the loader's
      // FileNotFoundException instead of reporting it as an event.
      db.load(block());
      fail();
    } catch (FileNotFoundException expected) {
    }
    db.dispose();
  }
}
