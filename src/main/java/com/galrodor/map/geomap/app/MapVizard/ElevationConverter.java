/*
 * Builds the elevation mosaic in three steps. Every source file is first read into memory, which
 * fills the cell table and widens the bounding box of whole degrees. The deepest level is then
 * derived from the sample density unless it is given. Finally each level's tiles are sampled from
 * the cells and stored in one SQLite transaction. The cells, their common row length and the
 * bounds are state shared by readHGT, getHeight and convert, so all sources must be read before
 * any sampling.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.util.CommandLineArgs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * --convert-elevation: turns SRTM height files (--source N48E008.hgt ...: n x n big-endian 16 bit
 * heights of one degree, rows from north, named after their south-west corner) into an elevation
 * mosaic database (--target, SQLite) as MosaicElevationSQLite reads it: a "mapinfo" table of
 * properties and a "bigtile" table of tiles (id, little-endian 16 bit heights, rows from north).
 * The mosaic spans the degrees the sources cover, one tile at level 0 and 2 x 2 times as many at
 * each next level up to --max-level (default: the first level as fine as the sources); tiles are
 * --tile-size pixels square (default 256). Heights are sampled at the pixel centres; -32768 marks
 * places without data.
 */
public class ElevationConverter
{
  /**
   * Returned for points outside every cell that was read; a tile made only of this value is not
   * stored.
   */
  static final short NO_DATA = Short.MIN_VALUE;

  /** "lon,lat" of the south-west corner to its heights */
  Hashtable cells = new Hashtable();
  /**
   * Samples per row and per column, the same for every source; it stays 0 until the first file is
   * read.
   */
  int samples = 0;
  /**
   * Bounds in whole degrees. The max values are exclusive edges, one degree past the south-west
   * corner of the most north-eastern cell.
   */
  int min_lon = Integer.MAX_VALUE, min_lat = Integer.MAX_VALUE, max_lon = Integer.MIN_VALUE, max_lat = Integer.MIN_VALUE;

  public void convert(CommandLineArgs cmd_line) throws Exception
  {
    String[] sources = cmd_line.getParamValueArray("source");
    String target = cmd_line.getParamValue("target");
    int tile_size = cmd_line.isParamSet("tile-size") ? cmd_line.getParamValueInteger("tile-size") : 256;
    for (int i = 0; i < sources.length; ++i)
      readHGT(new File(sources[i]));
    if (cells.isEmpty())
      throw new Exception("no elevation sources given");

    // Width and height in degrees may differ, and then the pixels of a tile are not square in
    // degrees.
    int width = max_lon - min_lon, height = max_lat - min_lat;
    int max_level = 0;
    // Finds the first level whose tile span across the wider side reaches the source resolution.
    // With 1201 samples, one degree and 256-pixel tiles, 256, 512 and 1024 stay below 1200 and
    // 2048 does not, so max_level is 3.
    while ((tile_size << max_level) < (samples - 1) * Math.max(width, height))
      max_level++;
    if (cmd_line.isParamSet("max-level"))
      max_level = cmd_line.getParamValueInteger("max-level");

    Class.forName("org.sqlite.JDBC");
    // The database is always built from scratch; the CREATE TABLE statements would fail on tables
    // that already exist.
    new File(target).delete();
    Connection database = DriverManager.getConnection("jdbc:sqlite:" + target);
    // All inserts go into one transaction, which is committed only after the last tile.
    database.setAutoCommit(false);
    Statement statement = database.createStatement();
    statement.executeUpdate("CREATE TABLE mapinfo (property TEXT, value TEXT)");
    statement.executeUpdate("CREATE TABLE bigtile (id INTEGER PRIMARY KEY, tile BLOB)");
    statement.close();
    String[] info = { "minLongitude", "" + min_lon, "minLatitude", "" + min_lat,
                      "maxLongitude", "" + max_lon, "maxLatitude", "" + max_lat,
                      "minZoomLevel", "0", "maxZoomLevel", "" + max_level,
                      "tileWidth", "" + tile_size, "tileHeight", "" + tile_size,
                      "zeroTileNumX", "1", "zeroTileNumY", "1", "tileFormat", "raw" };
    PreparedStatement insert_info = database.prepareStatement("INSERT INTO mapinfo VALUES (?, ?)");
    for (int i = 0; i < info.length; i += 2)
    {
      insert_info.setString(1, info[i]);
      insert_info.setString(2, info[i + 1]);
      insert_info.executeUpdate();
    }
    insert_info.close();

    PreparedStatement insert_tile = database.prepareStatement("INSERT INTO bigtile VALUES (?, ?)");
    int tiles = 0;
    // Tile ids count on across levels: level L starts after the 1 + 4 + ... + 4^(L-1) tiles of the
    // levels above it. Tile x = 1, y = 1 of level 1 therefore gets id 1 + 1 + 1 * 2 = 4.
    long level_start = 0;
    for (int level = 0; level <= max_level; ++level)
    {
      int tile_num = 1 << level;
      double pixel_dx = (double)width / (tile_num * tile_size), pixel_dy = (double)height / (tile_num * tile_size);
      for (int y = 0; y < tile_num; ++y)
        for (int x = 0; x < tile_num; ++x)
        {
          byte[] tile = new byte[tile_size * tile_size * 2];
          boolean has_data = false;
          for (int row = 0, index = 0; row < tile_size; ++row)
            for (int col = 0; col < tile_size; ++col)
            {
              // Samples at pixel centres, from west to east and from north to south; the
              // half-pixel offset keeps the points off the exact cell edges.
              short h = getHeight(min_lon + ((x * tile_size + col) + 0.5) * pixel_dx,
                                  max_lat - ((y * tile_size + row) + 0.5) * pixel_dy);
              has_data |= (h != NO_DATA);
              // The low byte is written first, so the blob is little-endian while the sources are
              // big-endian.
              tile[index++] = (byte)h;
              tile[index++] = (byte)(h >> 8);
            }
          // Tiles over areas without any source are skipped, so the ids of a level can have gaps.
          if (has_data)
          {
            insert_tile.setLong(1, level_start + x + (long)y * tile_num);
            insert_tile.setBytes(2, tile);
            insert_tile.executeUpdate();
            tiles++;
          }
        }
      level_start += (long)tile_num * tile_num;
    }
    insert_tile.close();
    database.commit();
    database.close();
    Debug.output("elevation written to '" + target + "': levels 0.." + max_level + ", " + tiles + " tiles");
  }

  void readHGT(File file) throws Exception
  {
    // The name gives the south-west corner: 'N48E008.hgt' is lat 48, lon 8, and an S or W makes
    // the value negative. Names in any other layout fail in substring or parseInt.
    String name = file.getName().toUpperCase();
    int lat = Integer.parseInt(name.substring(1, 3)) * (name.charAt(0) == 'S' ? -1 : 1);
    int lon = Integer.parseInt(name.substring(4, 7)) * (name.charAt(3) == 'W' ? -1 : 1);
    // The file is a square of 2-byte samples: 2884802 bytes give sqrt(1442401) = 1201 samples a
    // row.
    int n = (int)Math.round(Math.sqrt(file.length() / 2));
    if (samples != 0 && n != samples)
      throw new Exception("'" + file + "' has " + n + " samples a row, not " + samples);
    samples = n;
    short[] heights = new short[n * n];
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    // readShort reads big-endian, which is the byte order of the source files.
    for (int i = 0; i < heights.length; ++i)
      heights[i] = in.readShort();
    in.close();
    cells.put(lon + "," + lat, heights);
    min_lon = Math.min(min_lon, lon);
    min_lat = Math.min(min_lat, lat);
    // Each cell covers one degree, so the upper bounds take in its north-east edge.
    max_lon = Math.max(max_lon, lon + 1);
    max_lat = Math.max(max_lat, lat + 1);
  }

  /** The nearest sample of the cell holding the point. */
  short getHeight(double lon, double lat)
  {
    // Cell keys use the same 'lon,lat' text that readHGT stores.
    int cell_lon = (int)Math.floor(lon), cell_lat = (int)Math.floor(lat);
    short[] heights = (short[])cells.get(cell_lon + "," + cell_lat);
    if (heights == null)
      return NO_DATA;
    // Columns count east from the cell's west edge and rows count south from its north edge. The
    // first and last samples lie on the edges, so lon 8.5 in cell 8 with 1201 samples is column
    // 600.
    int col = (int)Math.round((lon - cell_lon) * (samples - 1));
    int row = (int)Math.round((cell_lat + 1 - lat) * (samples - 1));
    return heights[row * samples + col];
  }
}
