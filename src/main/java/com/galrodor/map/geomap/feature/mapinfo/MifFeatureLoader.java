/*
 * Reads a MapInfo MIF file and its MID attribute file into features. readFeatures first scans the
 * header up to the Data line for the delimiter and the column names. It then derives the MID path
 * from the MIF path, attaches a CSVReader to it and walks the object section. Every line starting
 * with an object keyword is parsed by readObject and paired with the next MID row. nextLine, token
 * and number share the tokens field, so a parse may run across line breaks and always resumes
 * after the last token used.
 */
package com.galrodor.map.geomap.feature.mapinfo;

import com.galrodor.csv.CSVReader;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FileFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * A MapInfo interchange file: the MIF ("file" key, .mif or .mif.gz) holds the columns and the
 * objects, the MID beside it (same name with "mid") one row of column values per object.
 * Point, Line, Pline (also Multiple), Region, MultiPoint and Rect/RoundRect become features with
 * the row as properties and the object's index as id; other objects (Text, Arc, Ellipse,
 * Collection, None) are skipped. The typecode is the file name up to its first dot, unless a
 * "types" rule of the load config matches. Coordinates are taken as they are.
 */
public class MifFeatureLoader extends FileFeatureLoader
{
  /**
   * Padded with spaces so indexOf(" " + keyword + " ") matches only whole keywords; an empty
   * keyword gives two spaces, which never occur here.
   */
  static final String OBJECTS = " none point line pline region multipoint rect roundrect text arc ellipse collection ";

  BufferedReader mif;
  /**
   * Starts empty so the first token call reads a line.
   */
  StringTokenizer tokens = new StringTokenizer("");

  public MifFeatureLoader(String file_name)
  { super(file_name, "file"); }

  public MifFeatureLoader()
  { this(null); }

  String nextLine()
  throws Exception
  {
    String line = mif.readLine();
    // Commas separate tokens as well as blanks and tabs; at the end of the file the tokenizer is
    // left empty.
    tokens = new StringTokenizer((line != null) ? line : "", " \t,");
    return line;
  }

  /** The next token, on this line or the following ones. */
  String token()
  throws Exception
  {
    // Passes over blank and used-up lines; reaching the end of the file in the middle of an object
    // throws instead of returning null.
    while (!tokens.hasMoreTokens())
      if (nextLine() == null)
        throw new Exception("unexpected end of " + file_name);
    return tokens.nextToken();
  }

  double number()
  throws Exception
  { return Double.parseDouble(token()); }

  protected void readFeatures()
  throws Exception
  {
    mif = new BufferedReader(new InputStreamReader(openInput(file_name), "ISO-8859-1"));
    CSVReader mid = null;
    try
    {
      // Tab unless a Delimiter line names another: the character after its first double quote, so
      // Delimiter ";" gives ';'.
      char delimiter = '\t';
      String[] columns = new String[0];
      String line;
      // The header ends at a line that is just "Data" in any case; without one the header runs to
      // the end of the file and no objects are read.
      while ((line = nextLine()) != null && !line.trim().equalsIgnoreCase("data"))
      {
        String keyword = tokens.hasMoreTokens() ? tokens.nextToken().toLowerCase() : "";
        if (keyword.equals("delimiter"))
          delimiter = line.charAt(line.indexOf('"') + 1);
        else if (keyword.equals("columns"))
        {
          // The count comes from the Columns line itself; each column then sits on its own line
          // whose first token is the name, and anything after it is ignored.
          columns = new String[Integer.parseInt(token())];
          for (int i = 0; i < columns.length; i++)
          {
            nextLine();
            columns[i] = token();
          }
        }
      }
      String lower = file_name.toLowerCase();
      // pos is the index of the f of the last ".mif" in any case. Replacing just that character
      // keeps the case and any suffix, so "roads.MIF.gz" gives "roads.MID.gz" and "a.mif" gives
      // "a.mid".
      int pos = lower.lastIndexOf(".mif") + 3;
      File mid_file = new File(file_name.substring(0, pos) + (file_name.charAt(pos) == 'F' ? 'D' : 'd') + file_name.substring(pos + 1));
      // Without a MID file every feature gets an empty property set.
      if (mid_file.exists())
      {
        mid = new CSVReader(openInput(mid_file.getPath()), false);
        mid.setDelimiter(delimiter);
        mid.setHeader(columns);
      }
      String type = new File(file_name).getName();
      // Up to the first dot, so "roads.mif.gz" gives "roads".
      type = type.substring(0, type.indexOf('.'));

      // id counts every object keyword, even kinds that give no feature, so ids follow the object
      // order of the file.
      for (int id = 0; (line = nextLine()) != null;)
      {
        String keyword = tokens.hasMoreTokens() ? tokens.nextToken().toLowerCase() : "";
        // Lines not starting with an object keyword are passed over, such as style clauses or what
        // is left of an object's data.
        if (OBJECTS.indexOf(" " + keyword + " ") < 0)
          continue;
        DoubleGeometryShape shape = readObject(keyword);
        ArrayPropertySet props = new ArrayPropertySet();
        // The MID row is read even when readObject returns null, keeping later rows aligned with
        // their objects.
        if (mid != null && mid.nextRecord() > 0)
          for (int i = 0; i < columns.length; i++)
            props.setProperty(columns[i], mid.getData(i));
        if (shape != null)
        {
          Feature feature = new Feature(id, type, shape, props);
          applyTypeRules(feature);
          features.addElement(feature);
        }
        id++;
      }
    }
    finally
    {
      mif.close();
      if (mid != null)
        mid.close();
    }
  }

  /** The geometry of the object after its keyword, null for the skipped kinds. */
  DoubleGeometryShape readObject(String keyword)
  throws Exception
  {
    DoubleGeometryShape shape = new DoubleGeometryShape();
    // Java evaluates arguments left to right, so each number() pair reads x before y.
    if (keyword.equals("point"))
      shape.newPoint(number(), number());
    else if (keyword.equals("line"))
    {
      shape.newLine(number(), number());
      shape.addLinearCurve(number(), number());
    }
    else if (keyword.equals("rect") || keyword.equals("roundrect"))
    {
      // Two opposite corners become a four-corner area from x1,y1 to x2,y1, x2,y2 and x1,y2;
      // RoundRect is read the same way.
      double x1 = number(), y1 = number(), x2 = number(), y2 = number();
      shape.newArea(x1, y1);
      shape.addLinearCurve(x2, y1);
      shape.addLinearCurve(x2, y2);
      shape.addLinearCurve(x1, y2);
    }
    else if (keyword.equals("multipoint"))
    {
      for (int n = (int)number(); n > 0; n--)
        shape.newPoint(number(), number());
    }
    else if (keyword.equals("pline") || keyword.equals("region"))
    {
      // count is the first token after the keyword: the polygon count of a Region, the point count
      // of a single Pline, or the word Multiple followed by the section count.
      String count = token();
      int parts = 1;
      if (keyword.equals("region"))
        parts = Integer.parseInt(count);
      else if (count.equalsIgnoreCase("multiple"))
        parts = Integer.parseInt(token());
      for (int part = 0; part < parts; part++)
      {
        // Region polygons and Multiple sections each start with their own point count; a single
        // Pline already has its count. Example: "Pline Multiple 2" followed by sections "3 ..."
        // and "4 ..." reads parts of 3 and 4 points.
        if (keyword.equals("region") || parts > 1 || count.equalsIgnoreCase("multiple"))
          count = token();
        for (int i = 0, n = Integer.parseInt(count); i < n; i++)
        {
          double x = number(), y = number();
          // The first point of a part opens it. Each Pline section becomes its own line; the first
          // Region polygon opens the area and later polygons become further parts of it.
          if (i > 0)
            shape.addLinearCurve(x, y);
          else if (keyword.equals("pline"))
            shape.newLine(x, y);
          else if (part == 0)
            shape.newArea(x, y);
          else
            shape.newAreaPart(x, y);
        }
      }
    }
    else if (keyword.equals("collection"))
    {
      // A collection's members are read only to consume their data and then dropped, so the
      // collection gives no feature; tokens before each member keyword are skipped.
      for (int n = (int)number(); n > 0; n--)
      {
        String part = token().toLowerCase();
        while (OBJECTS.indexOf(" " + part + " ") < 0)
          part = token().toLowerCase();
        readObject(part);
      }
      return null;
    }
    else
      return null;
    return shape;
  }
}
