/*
 * Runs command-line jobs for the map tool: converting feature files into an SMD map file,
 * rendering map sources into a raster image, drawing an SVG into a square PNG, and converting
 * elevation data. run checks four parameters in a fixed order and executes only the first one that
 * is set. getFeatureLoader turns each source name into a feature loader, chosen by a "type:file"
 * prefix or by the file extension. Conversion sends every loader's features into one SMDBuilder
 * between startBuildup and finishBuildup. A rectangle, a polygon clip file, type patterns and
 * property lists can narrow what is kept.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.csv.CSVFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeMapFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.osm.OsmosisPFFFeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class ShellCommands
{
  /**
   * Shared instance used by the static entry point; the class has no fields, so reusing it carries
   * nothing from one run to the next.
   */
  static final ShellCommands SHELL_COMMANDS = new ShellCommands();

  public static boolean runShellCommands(CommandLineArgs cmd_line) throws Exception
  {
    return SHELL_COMMANDS.run(cmd_line);
  }

  /**
   * Only one command runs per call, so with both "convert" and "render" set only convert executes.
   * Returns false when none of the four parameters is present, so the caller can fall back to
   * other handling.
   */
  public boolean run(CommandLineArgs cmd_line) throws Exception
  {
    boolean handled = false;

    if (cmd_line.isParamSet("convert"))
    {
      convert(cmd_line);
      handled = true;
    }
    else if (cmd_line.isParamSet("render"))
    {
      render(cmd_line);
      handled = true;
    }
    else if (cmd_line.isParamSet("svg2png"))
    {
      svg2png(cmd_line);
      handled = true;
    }
    else if (cmd_line.isParamSet("convert-elevation"))
    {
      convertElevation(cmd_line);
      handled = true;
    }

    return handled;
  }

  /**
   * Returns null for a type not listed below; convert logs such files and render skips them.
   * Relative file names are resolved against a locator rooted at the current directory.
   */
  protected FeatureLoader getFeatureLoader(String filename) throws Exception
  {
    FeatureLoader loader = null;

    FileResourceLocator locator = new FileResourceLocator(".");

    // the type is either given as "type:file" prefix or taken from the file extension
    String filetype;
    // The first colon splits type from file, so "csv:data.txt" gives type "csv" and file
    // "data.txt".
    int sep = filename.indexOf(':');
    if (sep >= 0)
    {
      filetype = filename.substring(0, sep);
      filename = filename.substring(sep + 1, filename.length());
    }
    else
    {
      // Without a prefix the type is the text after the last dot, so "roads.ebmd" gives "ebmd" and
      // "a.csv.gz" gives "gz"; the "csv.gz" type is reached through the prefix form. A name with
      // no dot becomes its own type, because lastIndexOf returns -1.
      filetype = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
    }

    if (filetype == null)
    {
      return null;
    }

    if ((filetype.equals("ebmd")) || (filetype.equals("umap")))
    {
      // The ebmd/umap and smd loaders take their file name from the "file" key of an SDF node
      // passed to init.
      SDFNode node = new SDFNode();
      node.put("file", filename);
      EBMDNativeMapFeatureLoader ebmd_loader = new EBMDNativeMapFeatureLoader();
      ebmd_loader.init(node, locator);
      loader = ebmd_loader;
    }
    else if (filetype.equals("smd"))
    {
      SDFNode node = new SDFNode();
      node.put("file", filename);
      SMDFeatureLoaderFile smd_loader = new SMDFeatureLoaderFile(filename);
      smd_loader.init(node, locator);
      loader = smd_loader;
    }
    else if ((filetype.equals("csv")) || (filetype.equals("csv.gz")))
    {
      loader = new CSVFeatureLoader(new File(filename));
    }
    else if ((filetype.equals("cfg")) || (filetype.equals("sdf")))
    {
      // For cfg/sdf the file describes a loader; SDFUtil creates the loader class it names through
      // the featureLoaderTypes mapping.
      SDFParser parser = new SDFParser();
      SDFNode node = parser.parseStream(new FileInputStream(filename));
      loader = (FeatureLoader)SDFUtil.getInstance(node, locator, FeatureLoader.class, TypeMappings.featureLoaderTypes);
    }
    else if ((filetype.equals("pff")))
    {
      loader = new OsmosisPFFFeatureLoader(new File(filename));
    }

    return loader;
  }

  /**
   * Requests a region with origin -1e100 and size 2e100 on both axes, together with zero minimum
   * box sizes, so no feature is left out because of its extent or size. createClipFilter reads the
   * result from the loader's feature collection afterwards.
   */
  public void loadAllFeatures(FeatureLoader loader) throws Exception
  {
    FeatureLoadRequest request = new FeatureLoadRequest();
    request.bounding_boxes = new BoundingRegion(-1.0E+100, -1.0E+100, 2.0E+100, 2.0E+100);
    request.min_bb_height = 0.0D;
    request.min_bb_width = 0.0D;

    FeatureLoadBlock block = new FeatureLoadBlock(request);
    loader.load(block);
  }

  /**
   * Merges every shape in the given file into one polygon filter; returns null when the file type
   * is not recognised.
   */
  protected PolygonClipFilter createClipFilter(String filename) throws Exception
  {
    FeatureLoader loader = getFeatureLoader(filename);
    if (loader != null)
    {
      loadAllFeatures(loader);
      FeatureEnumeration features = loader.getFeatureCollection().getFeatures();
      DoubleGeometry area_geo = new DoubleGeometry();

      // Pooled scratch geometry for shapes that are not already double geometries; it goes back to
      // the pool through recycle after the loop.
      DoubleGeometry tmp_geo = DoubleGeometry.allocate();
      while (true)
      {
        Feature feature = features.nextFeature();
        if (feature == null) break;
        DoubleGeometry geo;
        // A DoubleGeometryShape already is a DoubleGeometry and is added directly; other shapes
        // first write their geometry into tmp_geo.
        if ((feature.shape instanceof DoubleGeometryShape))
        {
          DoubleGeometryShape dbl_shape = (DoubleGeometryShape)feature.shape;
          geo = dbl_shape;
        }
        else
        {
          feature.shape.getGeometry(tmp_geo);
          geo = tmp_geo;
        }
        area_geo.addGeometry(geo);
      }
      tmp_geo.recycle();

      return new PolygonClipFilter(area_geo);
    }
    return null;
  }

  /**
   * Builds one copy of the base request for each type code, each with its own type_pattern, all in
   * one block, so a single load call covers every type. With null typecodes the base request is
   * used without type filtering.
   */
  protected FeatureLoadBlock createFeatureLoadBlock(FeatureLoader loader, FeatureLoadRequest request, String[] typecodes)
  {
    if (typecodes != null)
    {
      FeatureLoadRequest[] requests = new FeatureLoadRequest[typecodes.length];
      for (int i = 0; i < requests.length; i++)
      {
        requests[i] = new FeatureLoadRequest(request);
        requests[i].type_pattern = typecodes[i];
      }
      return new FeatureLoadBlock(requests);
    }
    return new FeatureLoadBlock(request);
  }

  /**
   * Reads all options, configures the builder and load request, then loads each source in turn
   * into the same builder.
   */
  public void convert(CommandLineArgs cmd_line) throws Exception
  {
    String[] files = cmd_line.getParamValueArray("source");
    String target = cmd_line.getParamValue("target");
    String version = cmd_line.getParamValue("version");
    String name_index = cmd_line.getParamValue("name-index");
    String[] typecodes;
    if (cmd_line.isParamSet("include-type"))
    {
      typecodes = cmd_line.getParamValueArray("include-type");
    }
    else
    {
      typecodes = null;
    }

    String[] properties;
    if (cmd_line.isParamSet("include-property"))
    {
      properties = cmd_line.getParamValueArray("include-property");
    }
    else
    {
      properties = null;
    }

    // Coordinate precision passed to the builder; it defaults to 1e-6 when the parameter is
    // absent.
    double precision = cmd_line.getParamValueDouble("precision", 1.0E-006D);

    SDFNode convRulesProps = null;
    // Inline rules take precedence: the rules file is read only when "convert-features" is absent.
    String convString = cmd_line.getParamValue("convert-features");
    if (convString != null)
    {
      SDFParser parser = new SDFParser();
      convRulesProps = parser.parseString(convString);
    }
    else
    {
      String convStringFile = cmd_line.getParamValue("convert-features-file");
      if (convStringFile != null)
      {
        SDFParser parser = new SDFParser();
        convRulesProps = parser.parseStream(new FileInputStream(convStringFile), convStringFile);
      }
    }

    FeatureConverter converter = null;
    if (convRulesProps != null)
    {
      converter = new FeatureConverter();
      converter.init(convRulesProps, null);
    }

    SMDBuilder builder;
    // A given version selects the builder for that output format; without one the default builder
    // is used.
    if (version != null)
      builder = SMDBuilder.createSMDBuilder(version);
    else
      builder = SMDBuilder.createSMDBuilder();
    builder.setPrecision(precision);
    builder.enableShapeSplitting(true);
    builder.setFile(new File(target));
    if (converter != null)
    {
      builder.setFeatureConverter(converter);
    }
    if (name_index != null)
    {
      SDFParser parser = new SDFParser();
      SDFNode config = parser.parseStream(new FileInputStream(name_index), name_index);
      builder.setNameIndexConfig(config);
    }
    // Type and property filters go to the builder here and also into the load request, so loaders
    // can skip unwanted data.
    builder.setTypecodeFilter(typecodes);
    builder.setPropertyFilter(properties);

    FeatureLoadRequest request = new FeatureLoadRequest();
    request.load_shape = true;
    request.min_bb_height = 0.0D;
    request.min_bb_width = 0.0D;
    request.load_properties = properties;

    // "clip" is "minx,miny,maxx,maxy", converted to origin plus size: "10,20,12,23" gives a box at
    // (10,20) of size 2 by 3. It sets both the builder's clipping area and the region loaders are
    // asked for; without it the region covers everything.
    String clip = cmd_line.getParamValue("clip");
    if (clip != null)
    {
      double minx;
      double miny;
      double maxx;
      double maxy;

      SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
      tokenizer.reset(clip, ",");
      {
        minx = Double.parseDouble(tokenizer.nextToken());
        miny = Double.parseDouble(tokenizer.nextToken());
        maxx = Double.parseDouble(tokenizer.nextToken());
        maxy = Double.parseDouble(tokenizer.nextToken());
        builder.setClippingArea(new BoundingBox(minx, miny, maxx - minx, maxy - miny));

        request.bounding_boxes = new BoundingRegion(minx, miny, maxx - minx, maxy - miny);
      }
      tokenizer.recycle();
    }
    else
    {
      request.bounding_boxes = new BoundingRegion(-1.0E+100, -1.0E+100, 2.0E+100, 2.0E+100);
    }

    // Applied after "clip", so the polygon's bounding box replaces the load region, while the
    // builder keeps any rectangular clipping area and adds the shape filter.
    String clip_file = cmd_line.getParamValue("clip-file");
    if (clip_file != null)
    {
      PolygonClipFilter filter = createClipFilter(clip_file);
      if (filter != null)
      {
        builder.setShapeFilter(filter);

        request.bounding_boxes = new BoundingRegion(filter.getBoundingBox());
      }
    }

    // Must come before any loader exports into the builder; finishBuildup closes the file once all
    // sources are done.
    builder.startBuildup();

    for (int i = 0; i < files.length; i++)
    {
      String file = files[i];
      FeatureLoader loader = getFeatureLoader(file);
      if (loader == null)
      {
        Debug.output("unknown file format for '" + file + "'");
      }
      else
      {
        // While export is set, features loaded by this loader go into the builder. Export is then
        // cleared so the loader no longer feeds it before dispose.
        loader.exportFeatures(builder);

        FeatureLoadBlock block = createFeatureLoadBlock(loader, request, typecodes);
        loader.load(block);

        loader.exportFeatures(null);
        loader.dispose();
      }
    }

    builder.finishBuildup(null);

    Debug.output("conversion done");
  }

  /**
   * Sets up SDF resource lookup with the default locators, an HTTP locator and the current
   * directory. Each "resourcedir" value is added as a search path; the "config" directory is added
   * only when no "resourcedir" is given.
   */
  private SDFLoader initSDFLoader(CommandLineArgs cmd_line)
  {
    AWTSDFLoader sdf_loader = new AWTSDFLoader();
    sdf_loader.appendDefaultResourceLocators();

    AWTHttpResourceLocator locator = new AWTHttpResourceLocator();
    sdf_loader.appendResourceLocator(locator);

    sdf_loader.prependResourcePath(".");

    Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
    if (resource_dirs.hasMoreElements())
    {
      while (resource_dirs.hasMoreElements())
      {
        String resource_dir = (String)resource_dirs.nextElement();
        sdf_loader.prependResourcePath(resource_dir);
      }
    }
    else
    {
      sdf_loader.prependResourcePath("config");
    }

    return sdf_loader;
  }

  /**
   * "map-area" uses the same "minx,miny,maxx,maxy" form as clip, and "image-size" is
   * "width,height" in pixels. "theme" names the SDF node that configures the map component. Source
   * files of unknown type are skipped without a message.
   */
  public void render(CommandLineArgs cmd_line) throws Exception
  {
    String[] files = cmd_line.getParamValueArray("source");
    String target = cmd_line.getParamValue("target");
    String map_area = cmd_line.getParamValue("map-area");
    String image_size = cmd_line.getParamValue("image-size");
    String theme = cmd_line.getParamValue("theme");

    StringTokenizer tokenizer_extent = new StringTokenizer(map_area, ",");
    double minx = Double.parseDouble(tokenizer_extent.nextToken());
    double miny = Double.parseDouble(tokenizer_extent.nextToken());
    double maxx = Double.parseDouble(tokenizer_extent.nextToken());
    double maxy = Double.parseDouble(tokenizer_extent.nextToken());

    BoundingBox bb = new BoundingBox(minx, miny, maxx - minx, maxy - miny);

    StringTokenizer tokenizer_size = new StringTokenizer(image_size, ",");
    int width = Integer.parseInt(tokenizer_size.nextToken());
    int height = Integer.parseInt(tokenizer_size.nextToken());

    MapComponentAWTGraphics map_component = new MapComponentAWTGraphics();
    SDFLoader sdf_loader = initSDFLoader(cmd_line);

    map_component.init(sdf_loader.getSDFNode(theme), sdf_loader.getDefaultResourceLocator());

    for (int i = 0; i < files.length; i++)
    {
      String file = files[i];
      FeatureLoader feature_loader = getFeatureLoader(file);
      if (feature_loader != null)
        map_component.getFeatureDatabase().addFeatureLoader(feature_loader);
    }

    // The display area and the optional magnification, detail and quality are set on the map's
    // transformation before anything is drawn.
    DrawPointTransformation transform = map_component.getMapRenderable().getTransformation();
    transform.setDisplayArea(bb);

    if (cmd_line.isParamSet("magnification"))
      transform.setMagnification(Double.parseDouble(cmd_line.getParamValue("magnification")));
    if (cmd_line.isParamSet("detail"))
      transform.setDetail(Double.parseDouble(cmd_line.getParamValue("detail")));
    if (cmd_line.isParamSet("quality"))
      transform.setQuality(Double.parseDouble(cmd_line.getParamValue("quality")));

    // An RGB image with no alpha channel; the engine draws into it through its Graphics2D.
    BufferedImage raster_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(raster_image.createGraphics(), width, height);

    map_component.setRenderEngine(engine);

    // load comes before performMapUpdate, which draws the map into raster_image.
    map_component.load();
    map_component.performMapUpdate();

    // The output format comes from the target extension, so "map.jpg" is written as "jpg"; a
    // target with no dot is written as PNG.
    String extension = "png";
    int extIndex = target.lastIndexOf('.');
    if (extIndex >= 0)
    {
      extension = target.substring(extIndex + 1);
    }
    ImageIO.write(raster_image, extension, new File(target));
  }

  public void svg2png(CommandLineArgs cmd_line) throws Exception
  {
    String source = cmd_line.getParamValue("source");
    String target = cmd_line.getParamValue("target");
    int size = cmd_line.getParamValueInteger("size");

    // A square image of size by size pixels, with an alpha channel so parts the SVG leaves
    // unpainted stay transparent.
    BufferedImage awt_image = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(awt_image.getGraphics(), size, size);

    FileResourceLocator resource_locator = new FileResourceLocator(".");
    SVGImage svg_image = new SVGImage(resource_locator, source);

    BoundingBox bb = svg_image.getBoundingBox();
    // Scales by the longer side of the SVG's box so the whole drawing fits the square.
    double dim;
    if (bb.dx > bb.dy)
    {
      dim = bb.dx;
    }
    else
    {
      dim = bb.dy;
    }

    double scale = size / dim;
    AffineMatrix matrix = new AffineMatrix();
    matrix.scale(scale, scale);
    // The shorter side is offset by half its shortfall to center it: a 200 by 100 box at size 64
    // gives dim 200, scale 0.32 and offsets (0, 50).
    matrix.translate((dim - bb.dx) / 2, (dim - bb.dy) / 2);
    svg_image.paint(engine, matrix);

    ImageIO.write(awt_image, "png", new File(target));
  }

  /**
   * Delegates entirely to ElevationConverter, which reads its own parameters from cmd_line.
   */
  public void convertElevation(CommandLineArgs cmd_line) throws Exception
  {
    ElevationConverter converter = new ElevationConverter();
    converter.convert(cmd_line);
  }
}
