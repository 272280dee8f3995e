/*
 * Exercises the SMD format from building to querying. citySMD and roadsShapefile produce the
 * inputs, SMDBuilder writes SMD files, and FeatureDatabase or SMDLoader read them back by region,
 * id, name prefix, vicinity and detail level. The helpers shape the results: node builds loader
 * configs, region wraps a bounding box in a load block, values and names turn enumerations into
 * comparable string lists, and all selects every feature. Builder calls run setFile, then an
 * optional setNameIndexConfig, then startBuildup, the features and finishBuildup; database tests
 * end with dispose.
 */
package com.galrodor.map.geomap.feature.smd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.csv.CSVFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.shp.ESRIShapeFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.holder.DoubleHolder;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMDTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Four cities given as longitude, latitude, name and pop; their positions drive the region and
   * vicinity checks below.
   */
  static final String CITIES = "longitude,latitude,name,pop\n13.40,52.52,Berlin,3500000\n7.45,46.95,Bern,130000\n"
      + "7.10,50.73,Bonn,300000\n10.00,53.55,Hamburg,1800000\n";

  File write(String name, byte[] data) throws Exception {
    File f = new File(tmp.getRoot(), name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
    return f;
  }

  /** city.csv through CSVFeatureLoader into an SMD file with a name index. */
  File citySMD() throws Exception {
    File csv = write("city.csv", CITIES.getBytes("UTF-8"));
    File smd = new File(tmp.getRoot(), "city.smd");
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(smd);
    // Two name indexes on property name: default, and short, which has shortcutSize 2 and applies
    // only to typecodes matching ci*, which covers the city type.
    builder.setNameIndexConfig(new SDFParser().parseString(
        "default { property \"name\" }\nshort { property \"name\" shortcutSize 2 typecodes [ \"ci*\" ] }"));
    builder.startBuildup();
    CSVFeatureLoader loader = new CSVFeatureLoader(csv);
    // The CSV loader exports straight into the builder, so load feeds every row into the SMD file
    // under construction.
    loader.exportFeatures(builder);
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));
    builder.finishBuildup(null);
    return smd;
  }

  /**
   * Builds a child node from key/value pairs by putting name.key entries into a fresh root; this
   * relies on put creating the nested node for the dotted path. keyValues must have an even
   * length.
   */
  static SDFNode node(String name, String... keyValues) {
    SDFNode root = new SDFNode();
    for (int i = 0; i < keyValues.length; i += 2)
      root.put(name + "." + keyValues[i], keyValues[i + 1]);
    return (SDFNode) root.get(name);
  }

  static FeatureLoadBlock region(double x, double y, double dx, double dy) {
    FeatureLoadRequest request = new FeatureLoadRequest();
    request.bounding_boxes = new BoundingRegion(x, y, dx, dy);
    return new FeatureLoadBlock(request);
  }

  /**
   * Sorting makes the result independent of enumeration order; each entry reads type:value, for
   * example city:Berlin.
   */
  static List<String> values(FeatureEnumeration e, String property) {
    List<String> result = new ArrayList<String>();
    for (Feature f = e.nextFeature(); f != null; f = e.nextFeature())
      result.add(f.type + ":" + f.properties.getProperty(property));
    Collections.sort(result);
    return result;
  }

  /**
   * Unlike values, this keeps the enumeration order, since name order is part of what is checked;
   * each entry reads value/featureIdsNum.
   */
  static List<String> names(NameEnumeration e) {
    List<String> result = new ArrayList<String>();
    Name name = new Name();
    while (e.nextName(name))
      result.add(name.value + "/" + name.featureIdsNum);
    return result;
  }

  static FeatureSelector[] all() {
    return new FeatureSelector[] { new FeatureSelector() };
  }

  @Test
  public void csvFileIsFoundByRegionNameAndVicinity() throws Exception {
    SMDFeatureLoaderFile loader = new SMDFeatureLoaderFile("cities");
    loader.init(node("cities", "file", citySMD().getPath()), new FileResourceLocator());
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(loader);

    // The region spans lon 7 to 14 and lat 50 to 54, which holds Berlin, Bonn and Hamburg; Bern at
    // lat 46.95 lies outside.
    db.load(region(7, 50, 7, 4));
    assertEquals(List.of("city:Berlin", "city:Bonn", "city:Hamburg"), values(db.getFeatures(all()), "name"));
    Feature berlin = null;
    // The loop has no end check of its own; it ends only because Berlin is among the loaded
    // features, as the assert above shows.
    for (FeatureEnumeration e = db.getFeatures(all()); berlin == null;) {
      Feature f = e.nextFeature();
      if ("Berlin".equals(f.properties.getProperty("name"))) berlin = f;
    }
    assertEquals("3500000", berlin.properties.getProperty("pop"));
    assertEquals(13.40, ((DoublePointShape) berlin.shape).x, 1e-6);
    assertEquals(52.52, ((DoublePointShape) berlin.shape).y, 1e-6);

    // names by prefix (normalised), in name order; their ids load the features
    NameTask task = new NameTask();
    task.value = "BE";
    // The prefix BE matches Berlin and Bern regardless of case, each with one feature id.
    assertEquals(List.of("Berlin/1", "Bern/1"), names(db.getNameElements(task)));
    Name bern = new Name();
    NameEnumeration e = db.getNameElements(task);
    // The second name read is Bern, whose id is the one loaded below.
    e.nextName(bern);
    e.nextName(bern);
    // Clearing first means the next check sees only what the id request loaded.
    db.clearFeatures();
    FeatureLoadBlock byId = new FeatureLoadBlock(new FeatureLoadRequest());
    byId.object_ids = new long[] { bern.featureIds[0] };
    db.load(byId);
    assertEquals(List.of("city:Bern"), values(db.getFeatures(all()), "name"));

    // a shortcut stands for the names below it until its own prefix is typed
    task.type = "short";
    task.value = "";
    // With nothing typed, Berlin, Bern and Bonn collapse into the shortcut B, which carries no
    // ids, while Hamburg is listed on its own.
    assertEquals(List.of("B/0", "Hamburg/1"), names(db.getNameElements(task)));
    task.value = "b";
    // Typing b opens the shortcut and lists the three names with their ids.
    assertEquals(List.of("Berlin/1", "Bern/1", "Bonn/1"), names(db.getNameElements(task)));

    // nearest first from a point near Bonn
    VicinityFeatureEnumeration near = db.loadFeaturesInVicinity(new String[] { "city" }, new WGS84VicinityMeasure(7.2, 50.0));
    List<String> order = new ArrayList<String>();
    DoubleHolder distance = new DoubleHolder();
    double last = 0;
    for (Feature f = near.nextFeature(distance); f != null; f = near.nextFeature(distance)) {
      order.add((String) f.properties.getProperty("name"));
      assertTrue(distance.value >= last);
      last = distance.value;
    }
    // From (7.2, 50.0), Bonn is about 0.7 degrees away, Bern about 3, Hamburg about 4 and Berlin
    // over 6. That is the non-decreasing order the loop checked.
    assertEquals(List.of("Bonn", "Bern", "Hamburg", "Berlin"), order);
    db.dispose();
  }

  @Test
  public void editedFeaturesAreSavedAndReadBack() throws Exception {
    SMDFeatureLoaderFileEditable loader = new SMDFeatureLoaderFileEditable();
    loader.init(node("edit", "file", citySMD().getPath(), "editable", "true"), new FileResourceLocator());
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(loader);
    db.load(region(-180, -90, 360, 180));
    FeatureCollection collection = loader.getFeatureCollection();
    // Bonn gets pop 1, is flagged as changed and is re-added to the collection so the edit is
    // recorded; Bern is removed by its id.
    for (FeatureEnumeration e = collection.getFeatures(); ; ) {
      Feature f = e.nextFeature();
      if (f == null) break;
      if (f.properties.getProperty("name").equals("Bonn")) {
        f.properties.setProperty("pop", "1");
        f.setFlags(Feature.FLAG_PROPERTIES_CHANGED);
        collection.addFeature(f);
      } else if (f.properties.getProperty("name").equals("Bern"))
        collection.removeFeature(f.id);
    }
    // editSave goes through the database to the editable loader, which writes the file.
    db.editSave();

    db.load(region(-180, -90, 360, 180));
    // The strings sort lexically, so city:1 comes first; Bern is gone and the other two keep their
    // values.
    assertEquals(List.of("city:1", "city:1800000", "city:3500000"), values(db.getFeatures(all()), "pop"));
    db.dispose();
  }

  /** A polyline shapefile of two records, the second with two parts, and its dBase table. */
  File roadsShapefile() throws Exception {
    // Record 1 has one part of 2 points; record 2 has parts of 2 and 3 points, 5 in all.
    double[][][] lines = { { { 13.0, 52.0, 13.5, 52.5 } }, { { 8.0, 48.0, 8.5, 48.0 }, { 9.0, 49.0, 9.5, 49.5, 10.0, 49.0 } } };
    ByteBuffer shp = ByteBuffer.allocate(1000);
    // In the header, the file code is big-endian at byte 0. At byte 28 come the little-endian
    // version and shape type 3, and the records start at byte 100. The bounding box bytes stay
    // zero.
    shp.putInt(9994).position(28);
    shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(3).position(100);
    for (int r = 0; r < lines.length; r++) {
      int points = 0;
      for (double[] part : lines[r]) points += part.length / 2;
      // The record header is in big-endian 16-bit words. The content is 44 fixed bytes plus 4 per
      // part and 16 per point, so record 1 is (44 + 4 + 32) / 2 = 40 words and record 2 is (44 + 8
      // + 80) / 2 = 66 words.
      shp.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt((44 + 4 * lines[r].length + 16 * points) / 2);
      shp.order(ByteOrder.LITTLE_ENDIAN).putInt(3).put(new byte[32]).putInt(lines[r].length).putInt(points);
      // Part start indices count points within the record: 0 for record 1, and 0 and 2 for record
      // 2.
      for (int p = 0, start = 0; p < lines[r].length; start += lines[r][p++].length / 2) shp.putInt(start);
      for (double[] part : lines[r]) for (double v : part) shp.putDouble(v);
    }
    int length = shp.position();
    // The file length in words goes at byte 24: 100 + 88 + 140 = 328 bytes, which is 164 words.
    shp.order(ByteOrder.BIG_ENDIAN).putInt(24, length / 2);
    File dir = tmp.newFolder("shp");
    write("shp/roads.shp", java.util.Arrays.copyOf(shp.array(), length));

    // The attribute table holds a 32-byte header, one 32-byte field descriptor, a terminator byte
    // and two records of 5 bytes each.
    ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + 2 * 5).order(ByteOrder.LITTLE_ENDIAN);
    // This gives two records, a header length of 65 = 32 + 32 + 1, and a record length of 5: one
    // deletion flag byte plus the 4-character field.
    dbf.put((byte) 3).put(new byte[3]).putInt(2).putShort((short) 65).putShort((short) 5).put(new byte[20]);
    // The field name NAME is padded to 11 bytes, with type C and length 4.
    dbf.put("NAME".getBytes("ISO-8859-1")).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 4).put(new byte[15]);
    // After the terminator byte 13 come the two records, each a space flag followed by A1 or B2
    // padded to 4 characters.
    dbf.put((byte) 13).put(" A1   B2  ".getBytes("ISO-8859-1"));
    write("shp/roads.dbf", dbf.array());
    return dir;
  }

  @Test
  public void shapefileIsConvertedToAnSmdCacheAndReadBack() throws Exception {
    ESRIShapeFeatureLoader loader = new ESRIShapeFeatureLoader("roads");
    File dir = roadsShapefile();
    loader.init(node("roads", "directory", dir.getPath(), "file", "roads.shp"), new FileResourceLocator());
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(loader);
    // The small region at (9.2, 49.2) meets only the second part of record 2, yet the whole record
    // with both parts is returned.
    db.load(region(9.2, 49.2, 0.1, 0.1));
    FeatureEnumeration e = db.getFeatures(all());
    Feature f = e.nextFeature();
    assertEquals(null, e.nextFeature());
    assertEquals("roads", f.type);
    assertEquals("B2", f.properties.getProperty("NAME"));
    DoubleGeometry geo = new DoubleGeometry();
    f.shape.getGeometry(geo);
    // Type 2 starts each part and 5 continues it, for 2 + 3 points, with entry 3 at (9.5, 49.5).
    assertArrayEquals(new byte[] { 2, 5, 2, 5, 5 }, java.util.Arrays.copyOf(geo.types, geo.size));
    assertEquals(9.5, geo.x[3], 1e-6);
    assertEquals(49.5, geo.y[3], 1e-6);
    db.dispose();

    // without a directory the file is given by its own path
    loader = new ESRIShapeFeatureLoader("roads");
    // With no directory entry, the file entry holds the full path.
    loader.init(node("roads", "file", new File(dir, "roads.shp").getPath()), new FileResourceLocator());
    db = new FeatureDatabase();
    db.addFeatureLoader(loader);
    db.load(region(9.2, 49.2, 0.1, 0.1));
    assertEquals("B2", db.getFeatures(all()).nextFeature().properties.getProperty("NAME"));
    db.dispose();
  }

  @Test
  public void fileWithWrongHeaderOrVersionIsRefused() throws Exception {
    DataBuffer b = new DataBuffer();
    // The header holds the magic SMD, an int placeholder, a byte 1, and then the compressed
    // strings version and 2.0.0.
    b.writeBytes("SMD".getBytes(), 0, 3);
    b.writeInt(0);
    b.writeByte(1);
    NumberCompressorV2.writeCompressedString(b, "version");
    NumberCompressorV2.writeCompressedString(b, "2.0.0");
    // The byte at offset 3 is overwritten with the total size written so far.
    b.data[3] = (byte) b.size;
    File old = write("old.smd", java.util.Arrays.copyOf(b.data, b.size));
    // Changing the third magic byte gives a file that is refused as not SMD, even though it
    // carries the same version entry, so the magic is checked before the version.
    b.data[2] = 'X';
    File other = write("other.smd", java.util.Arrays.copyOf(b.data, b.size));
    assertEquals("SMD file 'old' has the unsupported version 2.0.0", error(old, "old"));
    assertEquals("'other' is not an SMD file", error(other, "other"));
    try {
      SMDBuilder.createSMDBuilder("2.0.0");
      fail();
    } catch (Exception e) {
      assertEquals("No smd builder available for version 2.0.0", e.getMessage());
    }
    // Turning this int into a string and back must give the newest entry of VALID_VERSIONS.
    assertEquals(SMDLoader.VALID_VERSIONS[SMDLoader.VALID_VERSIONS.length - 1],
        SMDLoader.versionStringToInt(SMDLoader.versionIntToString(196608)));
  }

  /**
   * Returns the message of the exception thrown by the constructor, or null if the file opens.
   */
  static String error(File file, String name) {
    try {
      new SMDLoader(name, new FileDataReader(file));
    } catch (Exception e) {
      return e.getMessage();
    }
    return null;
  }

  @Test
  public void rtreeQueryFollowsRegionAndDetail() throws Exception {
    File smd = new File(tmp.getRoot(), "grid.smd");
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(smd);
    builder.startBuildup();
    // 400 points on a 20 by 20 grid: point i sits at (i % 20, i / 20), so p63 is at (3, 3) and p73
    // at (13, 3).
    for (int i = 0; i < 400; i++)
      builder.addFeature(new Feature(-1, "p", new DoublePointShape(i % 20, i / 20), new ArrayPropertySet(new String[] { "n", "p" + i })));
    // Line k runs along y = k + 0.5 from x 0 to k + 1, so it is k + 1 wide and 0 high.
    for (int k = 0; k < 20; k++) {
      DoubleGeometryShape line = new DoubleGeometryShape();
      line.newLine(0, k + 0.5);
      line.addLinearCurve(k + 1, k + 0.5);
      builder.addFeature(new Feature(-1, "l", line, new ArrayPropertySet(new String[] { "n", "l" + k })));
    }
    DoubleGeometryShape diagonal = new DoubleGeometryShape();
    diagonal.newLine(0, 0);
    // The diagonal has 200 vertices from (0, 0) to (19.9, 19.9), so its box covers almost the
    // whole grid.
    for (int i = 1; i < 200; i++) diagonal.addLinearCurve(i / 10.0, i / 10.0);
    builder.addFeature(new Feature(-1, "d", diagonal, new ArrayPropertySet(new String[] { "n", "d" })));
    // The box from 2.2 to 3.8 in both axes then holds point p63, the diagonal that crosses it, and
    // lines l2 and l3 at y 2.5 and 3.5, which reach x 3 and 4.
    builder.finishBuildup(null);

    // the region rule: boxes met by the region; the long diagonal only where its pieces are
    assertEquals(List.of("d:d", "l:l2", "l:l3", "p:p63"), load(smd, region(2.2, 2.2, 1.6, 1.6)));
    // The box from 12.2 to 13.8 holds only p73. Lines l2 and l3 end at x 3 and 4, and the diagonal
    // runs at y 12 to 14 there, so its large box alone does not bring it in.
    assertEquals(List.of("p:p73"), load(smd, region(12.2, 2.2, 1.6, 1.6)));
    // the detail rule: features both narrower and lower than the minimum are left out
    FeatureLoadBlock wide = region(-1, -1, 30, 30);
    // Points are 0 by 0 and every line is 0 high, so only lines at least 16.5 wide stay: l16 to
    // l19, with widths 17 to 20. The diagonal, 19.9 by 19.9, stays as well.
    wide.requests[0].min_bb_width = 16.5;
    wide.requests[0].min_bb_height = 1;
    assertEquals(List.of("d:d", "l:l16", "l:l17", "l:l18", "l:l19"), load(smd, wide));
    wide.requests[0].min_bb_width = 21;
    // At width 21 every line is too narrow, while the diagonal stays because its height of 19.9
    // reaches the minimum of 1.
    assertEquals(List.of("d:d"), load(smd, wide));
  }

  /**
   * Reads the SMD file directly with SMDLoader rather than a FeatureDatabase; the result
   * collection is read after dispose.
   */
  static List<String> load(File smd, FeatureLoadBlock block) throws Exception {
    SMDLoader loader = new SMDLoader("grid", new FileDataReader(smd));
    FeatureCollection result = new FeatureCollection("result");
    loader.setTargetCollection(result);
    loader.loadFeatures(block);
    loader.dispose();
    return values(result.getFeatures(), "n");
  }
}
