/*
 * Writes small SVG files into a temporary folder and paints them into white images through
 * RenderEngineGraphics2D, sampling single pixels. SVGImage has to normalise its size so the larger
 * side is 1, take its anchor from the element with id "anchor", and paint through an AffineMatrix
 * or at a point. It is also painted as a map symbol via SymbolPainterSVG, and separately checked
 * for compact markup and colorMap replacement.
 */
package com.galrodor.map.geomap.layout;

import static org.junit.Assert.assertEquals;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVGImageTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Colours are 0xRRGGBB, the form pixel returns after masking off alpha.
   */
  static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff;

  /** 40x20 with a 2x viewBox: a red square, a blue circle moved by a group, an anchor mark. */
  static final String SVG = "<svg width=\"40\" height=\"20\" viewBox=\"0 0 20 10\">\n"
      + "<rect x=\"0\" y=\"0\" width=\"10\" height=\"10\" style=\"fill:#ff0000\"/>\n"
      + "<g transform=\"translate(10,0)\"><circle cx=\"5\" cy=\"5\" r=\"4\" style=\"fill:#0000ff;stroke:none\"/></g>\n"
      + "<rect id=\"anchor\" x=\"4\" y=\"4\" width=\"2\" height=\"2\" style=\"fill:#00ff00\"/>\n"
      + "</svg>\n";

  static BufferedImage image(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.getGraphics().fillRect(0, 0, width, height);  // white
    return image;
  }

  static RenderEngineGraphics2D engine(BufferedImage image) {
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(image.getGraphics(), image.getWidth(), image.getHeight());
    return engine;
  }

  static int pixel(BufferedImage image, int x, int y) {
    return image.getRGB(x, y) & 0xffffff;
  }

  /** Writes SVG to test.svg in tmp, the folder of the returned locator. */
  FileResourceLocator locator() throws Exception {
    FileWriter out = new FileWriter(new File(tmp.getRoot(), "test.svg"));
    out.write(SVG);
    out.close();
    return new FileResourceLocator(tmp.getRoot().getPath());
  }

  /** svg painted 100 pixels wide into a 100x50 image. */
  static BufferedImage paint(SVGImage svg) {
    BufferedImage image = image(100, 50);
    AffineMatrix m = new AffineMatrix();
    // Scaling by 100 turns the 1 x 0.5 unit box into 100x50 pixels, one pixel per 0.2 viewBox
    // units.
    m.scale(100, 100);
    svg.paint(engine(image), m);
    return image;
  }

  @Test
  public void parsedImageIsPaintedAtSize() throws Exception {
    FileResourceLocator locator = locator();
    SVGImage svg = new SVGImage(locator, "test.svg");

    // the larger side is scaled to 1; the anchor is the centre of the "anchor" element
    BoundingBox bb = svg.getBoundingBox();
    // 40x20 becomes 1 x 0.5 once the larger side is scaled to 1.
    assertEquals(1.0, bb.dx, 1e-9);
    assertEquals(0.5, bb.dy, 1e-9);
    DoublePoint anchor = svg.getAnchor();
    // The anchor rect's centre (5, 5) in a 20-wide viewBox gives 5 / 20 = 0.25 on both axes.
    assertEquals(0.25, anchor.x, 1e-9);
    assertEquals(0.25, anchor.y, 1e-9);

    BufferedImage image = paint(svg);
    // (25, 25) maps to viewBox (5, 5), inside the red square on 0..10 and under the green anchor
    // rect.
    assertEquals(RED, pixel(image, 25, 25));  // the anchor mark is not drawn
    assertEquals(RED, pixel(image, 5, 45));
    // (75, 25) maps to (15, 5), the circle's centre after the group's translate of 10. (75, 2)
    // maps to (15, 0.4), above the circle's top at 1.
    assertEquals(BLUE, pixel(image, 75, 25));
    assertEquals(WHITE, pixel(image, 75, 2));

    // at a point: the anchor lands on (50, 25), the image is 100 pixels wide
    image = image(200, 50);
    // With the anchor 25 pixels from the left at 100 wide, the image spans x 25..125. So 23 is
    // white, 27 red, and 100 maps to viewBox 15, the blue circle.
    svg.paint(engine(image), 50, 25, 100, 0);
    assertEquals(WHITE, pixel(image, 23, 25));
    assertEquals(RED, pixel(image, 27, 25));
    assertEquals(BLUE, pixel(image, 100, 25));

    // as a map symbol: scale is the size of the larger side, the configured anchor (0, 0) is the corner
    SDFNode props = new SDFNode();
    props.put("file", "test.svg");
    props.put("anchor", "0 0");
    SymbolPainterSVG painter = new SymbolPainterSVG();
    painter.init(props, locator);
    image = image(200, 50);
    // The corner anchor puts the 40x20 image at (100, 10), two pixels per viewBox unit. (102, 12)
    // is red, (130, 20) maps to the circle centre (15, 5), and (145, 20) maps to 22.5, past the
    // width of 20.
    painter.paint(engine(image), 100, 10, 40, 0);
    assertEquals(WHITE, pixel(image, 98, 12));
    assertEquals(RED, pixel(image, 102, 12));
    assertEquals(BLUE, pixel(image, 130, 20));
    assertEquals(WHITE, pixel(image, 145, 20));
  }

  @Test
  public void compactFileClosedWithUppercaseZ() throws Exception {
    // no whitespace between the tags: the rect follows the group directly
    Files.write(new File(tmp.getRoot(), "compact.svg").toPath(), ("<svg width=\"20\" height=\"10\">"
        + "<g><path d=\"M 0 0 H 10 V 10 H 0 Z\" style=\"fill:#ff0000\"/></g>"
        + "<rect x=\"10\" y=\"0\" width=\"10\" height=\"10\" style=\"fill:#0000ff\"/></svg>").getBytes());
    BufferedImage image = paint(new SVGImage(new FileResourceLocator(tmp.getRoot().getPath()), "compact.svg"));
    assertEquals(RED, pixel(image, 25, 25));
    assertEquals(BLUE, pixel(image, 75, 25));
  }

  @Test
  public void colorMapReplacesAColour() throws Exception {
    SDFNode props = new SDFNode();
    props.put("file", "test.svg");
    props.put("colorMap", "red:#00ff00");  // the named colour meets the file's "#ff0000"
    SVGImage svg = new SVGImage();
    svg.init(props, locator());
    BufferedImage image = paint(svg);
    // The red square is painted green while the blue circle keeps its colour.
    assertEquals(0x00ff00, pixel(image, 5, 45));
    assertEquals(BLUE, pixel(image, 75, 25));
  }
}
