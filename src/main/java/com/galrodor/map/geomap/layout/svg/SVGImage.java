/*
 * Reads an SVG file through a StreamLocator on first use and turns its shapes into
 * VectorDrawElement geometry, held by the VectorImage base class for painting and bounding-box
 * queries. Loading is lazy: getBoundingBox, getAnchor and both paint methods call loadSVG, which
 * pulls XML events through a KXmlParser and hands each svg element to parseSVG. parseSVG
 * dispatches child tags to per-shape parsers. Each of these builds geometry, applies style and
 * then its own transform, and stores the element; group and root transforms are applied afterwards
 * to the elements already stored. Colours pass through an optional colour map and the image-wide
 * transparency set in init.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.ParseUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * loads SVG images
 */

public class SVGImage extends VectorImage implements Initializable {
    
    public SVGImage() {
    }
    
    public SVGImage(StreamLocator locator, String filename) {
	this.locator = locator;
	svg_filename = filename;
    }
    
    /**
     * Configures from SDF properties: file names the SVG, colorMap is an optional list of colour
     * pairs, and transparency (default 0) becomes alpha = 1 - transparency, so transparency 0.25
     * gives alpha 0.75. The file is not read here; loadSVG does that on first use.
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception {
	super.init(props, locator);
	svg_filename = props.getString("file");
	this.locator = locator;
	color_map = parseColorMap(props.getString("colorMap", null));
	// allow for transparency
	alpha = 1.0f-props.getFloat("transparency", 0);
	// Replaces the field's opaque black with black at alpha; setDefaultStyle and the fallback in
	// parseColorNoMapping start from this value.
	default_color = new RenderColor(0,0,0, alpha); 
    }
    
    /**
     * Loads the file first because the box is only set by parseSVG; if loading fails the base
     * class value is returned untouched.
     */
    public BoundingBox getBoundingBox() {
	loadSVG();
	return super.getBoundingBox();
    }
    
    /**
     * Loads the file first because parseSVG sets the anchor, either at the image centre or from
     * the anchor element.
     */
    public DoublePoint getAnchor() {
	loadSVG();
	return super.getAnchor();
    }
    
    /**
     * Returns true once the file has been parsed, and the loaded flag makes repeat calls cheap.
     * Any failure (no file name, no stream, exception while parsing) clears svg_filename, so later
     * calls return false at once instead of retrying.
     */
    public boolean loadSVG() {
	if (loaded) return true;
	
	try {
	    if (svg_filename == null) return false;
	    
	    InputStream in = locator.getStream(svg_filename);
	    if (in == null) {
		Debug.warning("could not load SVG file: "+svg_filename);
		svg_filename = null;
		return false;
	    }
	    
	    XmlPullParser parser = new KXmlParser();
	    Reader reader = new InputStreamReader(in);
	    parser.setInput(reader);
	    
	    parse(parser);
	    
	    parser.setInput(null);
	} catch (Exception e) {
	    e.printStackTrace();
	    svg_filename = null;
	    return false;
	}
	
	loaded = true;
	return true;
    }
    
    /**
     * Both paint overloads draw nothing when the SVG could not be loaded.
     */
    public void paint(RenderEngine engine, AffineMatrix m) {
	if (loadSVG())
	    super.paint(engine, m);
    }
    public void paint(RenderEngine engine, double x, double y, double scale, double rotation) {
	if (loadSVG())
	    super.paint(engine, x, y, scale, rotation);
    }
    
    /**
     * Builds the colour-map table from source/target pairs separated by whitespace or colons, e.g.
     * "white:#ff0000 black:#00ff00" maps white to red and black to green. Tokens are lowercased
     * and parsed without mapping, so keys are the unmapped colours that parseColor looks up. A
     * null string yields null, which parseColor treats as no mapping.
     */
    protected Hashtable parseColorMap(String map_str) throws Exception {
	if (map_str != null) {
	    Hashtable result = new Hashtable();
	    SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	    tokenizer.reset(map_str, " \n\t:");
	    while (tokenizer.hasMoreElements()) {
		RenderColor source = parseColorNoMapping(tokenizer.nextToken().toLowerCase());
		RenderColor target = parseColorNoMapping(tokenizer.nextToken().toLowerCase());
		result.put(source, target);
	    }
	    tokenizer.recycle();
	    return result;
	}
	else return null;
    }
    
    /**
     * Scans the event stream for svg start tags and hands each to parseSVG; everything else is
     * skipped until END_DOCUMENT.
     */
    protected void parse(XmlPullParser parser) throws Exception {
	while (true) {
	    int event = parser.next();
	    if (event == XmlPullParser.END_DOCUMENT) break;
	    else if (event == XmlPullParser.START_TAG) {
		String tag_name = parser.getName();
		if (tag_name.equals("svg"))
		    parseSVG(parser);
	    }
	}
    }
    /**
     * Reads one svg root. It sets up a transform that fits the document into a unit square,
     * collects every child element, then applies that transform to all collected elements and
     * fixes the anchor.
     */
    protected void parseSVG(XmlPullParser parser) throws Exception {
	AffineMatrix transform = new AffineMatrix();
	String viewBox = parser.getAttributeValue(null, "viewBox");
	// Missing or unreadable width and height fall back to 1 via parseUnitProtected.
	double width = parseUnitProtected(parser.getAttributeValue(null, "width"));
	double height = parseUnitProtected(parser.getAttributeValue(null, "height"));
	// Normalises so the larger side becomes 1: width 200 and height 100 give scale 0.005, a
	// bounding box of 1 by 0.5 and an anchor at (0.5, 0.25).
	double scale = 1.0/Math.max(width,height);
	transform.scale(scale, scale);
	// A viewBox "x y w h" rescales user coordinates to the width/height units and shifts its
	// origin; with width 200 and viewBox "0 0 400 200" the x factor is 0.5. Four numbers are read.
	if (viewBox != null) {
	    SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	    tokenizer.reset(viewBox, " ,");
	    double viewX = Double.parseDouble(tokenizer.nextToken());
	    double viewY = Double.parseDouble(tokenizer.nextToken());
	    double viewWidth = Double.parseDouble(tokenizer.nextToken());
	    double viewHeight = Double.parseDouble(tokenizer.nextToken());
	    transform.scale(width/viewWidth, height/viewHeight);
	    transform.translate(-viewX, -viewY);
	    tokenizer.recycle();
	}
	width *= scale;
	height *= scale;
	setBoundingBox(0, 0, width, height);
	setAnchor(width/2.0, height/2.0);
	
	// Only the fill-rule of the root style is kept, as the default for elements whose fill-rule
	// value is neither nonzero nor evenodd; its colours are discarded with the temporary element.
	String style = parser.getAttributeValue(null, "style");
	if (style != null) {
	    VectorDrawElement defaultStyle = new VectorDrawElement();
	    parseStyle(style, defaultStyle);
	    fillRuleDefault = defaultStyle.fill_rule;
	}
	
	// Nested tags are consumed by parseSVGElement and the group parsers, so the first svg end tag
	// seen here closes this root.
	while (true) {
	    int event = parser.next();
	    if (event == XmlPullParser.END_DOCUMENT ||
		(event == XmlPullParser.END_TAG &&
		 parser.getName().equals("svg"))) break;
	    else if (event == XmlPullParser.START_TAG)
		parseSVGElement(parser);
	}
	
	// The root transform comes last, after each shape's own transform and every group transform,
	// so it acts on coordinates already in document space.
	for (int i=0; i<draw_elements.size(); i++) {
	    VectorDrawElement element = (VectorDrawElement) draw_elements.elementAt(i);
	    applyTransform(transform, element);
	}
	
	// The element with id "anchor" is not drawn; the centre of its transformed bounding box
	// replaces the default centre anchor.
	if (anchor_element != null) {
	    draw_elements.removeElement(anchor_element);
	    BoundingBox bb = new BoundingBox();
	    anchor_element.addToBoundingBox(bb);
	    setAnchor(bb.x+bb.dx/2.0,bb.y+bb.dy/2.0);
	}
	
	// Advances one event past the svg end tag before control returns to parse.
	parser.next();
    }
    /**
     * Dispatches one start tag to its shape or group parser. Tags not in the list add no element,
     * and their own child start tags are then met by the caller's loop like siblings. An id equal
     * to ANCHOR_ID marks the most recently stored element as the anchor.
     */
    protected void parseSVGElement(XmlPullParser parser) throws Exception {
	String tag_name = parser.getName();
	String id = parser.getAttributeValue(null, "id");
	boolean is_anchor = (id != null && id.equals(ANCHOR_ID));
	
	if (tag_name.equals("g"))
	    parseGroup(parser);
	if (tag_name.equals("line"))
	    parseLine(parser);
	if (tag_name.equals("rect"))
	    parseRectangle(parser);
	if (tag_name.equals("circle"))
	    parseCircle(parser);
	if (tag_name.equals("ellipse"))
	    parseEllipse(parser);
	if (tag_name.equals("polygon"))
	    parsePolygon(parser);
	if (tag_name.equals("path"))
	    parsePath(parser);
	
	if (is_anchor)
	    anchor_element = (VectorDrawElement) draw_elements.lastElement();
    }
    /**
     * Parses a g element's children recursively, then applies the group's transform only to the
     * elements added since start_index. Because nested groups apply their transform on return,
     * inner transforms act before outer ones, as SVG nesting requires.
     */
    protected void parseGroup(XmlPullParser parser) throws Exception {
	int start_index = draw_elements.size();
	AffineMatrix m = null;
	String transform_str = parser.getAttributeValue(null, "transform");
	if (transform_str != null)
	    m = parseTransform(transform_str);
	
	while (true) {
	    int event = parser.next();
	    // Nested groups consume their own end tags, so the first g end tag reaching this loop
	    // belongs to this group.
	    if (event == XmlPullParser.END_DOCUMENT ||
		(event == XmlPullParser.END_TAG &&
		 parser.getName().equals("g"))) break;
	    else if (event == XmlPullParser.START_TAG)
		parseSVGElement(parser);
	}
	
	if (m != null) {
	    for (int i=start_index; i<draw_elements.size(); i++) {
		VectorDrawElement element = (VectorDrawElement) draw_elements.elementAt(i);
		applyTransform(m, element);
	    }
	}
	
    }
    /**
     * Builds geometry from the d attribute, then style, then transform; the transform follows
     * style so that a stroke-width from the style is scaled in applyTransform. Unlike the other
     * shapes it is stored with draw_elements.addElement directly.
     */
    protected void parsePath(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();
		
	parsePathCoords(parser.getAttributeValue(null, "d"), element);
	element.trim();
	parseStyle(parser, element);
	parseTransform(parser, element);
		
	draw_elements.addElement(element);

	// Consumes the event after the start tag, which for an element without content is its own end
	// tag; the other shape parsers end the same way.
	parser.next();
    }
    /**
     * Builds a closed rectangle; x and y default to 0 while width and height must be present.
     */
    protected void parseRectangle(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();

	double x1 = parser.getAttributeValue(null, "x") == null ? 0 : Double.parseDouble(parser.getAttributeValue(null, "x"));
	double y1 = parser.getAttributeValue(null, "y") == null ? 0 : Double.parseDouble(parser.getAttributeValue(null, "y"));
	double x2 = x1+Double.parseDouble(parser.getAttributeValue(null, "width"));
	double y2 = y1+Double.parseDouble(parser.getAttributeValue(null, "height"));
	String rx_str = parser.getAttributeValue(null, "rx");
	String ry_str = parser.getAttributeValue(null, "ry");
	
	// Without rx and ry the four corners are joined by lines ending back at the start point.
	if (rx_str == null && ry_str == null) {
	    element.newArea(x1,y1);
	    element.addLinearCurve(x2,y1);
	    element.addLinearCurve(x2,y2);
	    element.addLinearCurve(x1,y2);
	    element.addLinearCurve(x1,y1);
	} else {
	    // One radius stands in for the other when only one is given, as in SVG. The outline starts
	    // after the top-left corner and alternates edges and quarter arcs: x 0, y 0, width 10,
	    // height 6, rx 2 start at (2,0), run to (8,0), arc to (10,2), run to (10,4), arc to (8,6)
	    // and so on back to (2,0).
	    if (rx_str == null) rx_str = ry_str;
	    if (ry_str == null) ry_str = rx_str;
	    double rx = Double.parseDouble(rx_str);
	    double ry = Double.parseDouble(ry_str);
	    
	    element.newArea(x1+rx,y1);
	    element.addLinearCurve(x2-rx,y1);
	    element.addEllipticCurve(rx, ry, 0, true, true, x2, y1+ry);
	    element.addLinearCurve(x2,y2-ry);
	    element.addEllipticCurve(rx, ry, 0, true, true, x2-rx, y2);
	    element.addLinearCurve(x1+rx,y2);
	    element.addEllipticCurve(rx, ry, 0, true, true, x1, y2-ry);
	    element.addLinearCurve(x1,y1+ry);
	    element.addEllipticCurve(rx, ry, 0, true, true, x1+rx, y1);
	}
	
	parseStyle(parser, element);
	parseTransform(parser, element);
	
	addDrawElement(element);
	
	parser.next();
    }
    /**
     * Draws the circle as two half arcs, from (cx+r, cy) to (cx-r, cy) and back, because a single
     * arc whose end equals its start does not describe a full circle.
     */
    protected void parseCircle(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();
	
	double cx = Double.parseDouble(parser.getAttributeValue(null, "cx"));
	double cy = Double.parseDouble(parser.getAttributeValue(null, "cy"));
	double r = Double.parseDouble(parser.getAttributeValue(null, "r"));
	
	element.newArea(cx+r, cy);
	element.addEllipticCurve(r, r, 0, true, true, cx-r, cy);
	element.addEllipticCurve(r, r, 0, true, true, cx+r, cy);
	
	parseStyle(parser, element);
	parseTransform(parser, element);
	
	addDrawElement(element);
	
	parser.next();
    }
    /**
     * Same two-half-arc construction as parseCircle, with separate x and y radii.
     */
    protected void parseEllipse(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();
	
	double cx = Double.parseDouble(parser.getAttributeValue(null, "cx"));
	double cy = Double.parseDouble(parser.getAttributeValue(null, "cy"));
	double rx = Double.parseDouble(parser.getAttributeValue(null, "rx"));
	double ry = Double.parseDouble(parser.getAttributeValue(null, "ry"));
	
	element.newArea(cx+rx, cy);
	element.addEllipticCurve(rx, ry, 0, true, true, cx-rx, cy);
	element.addEllipticCurve(rx, ry, 0, true, true, cx+rx, cy);
	
	parseStyle(parser, element);
	parseTransform(parser, element);
	
	addDrawElement(element);
	
	parser.next();
    }
    /**
     * Starts with newLine rather than newArea so the two points form an open segment, not a filled
     * area.
     */
    protected void parseLine(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();
	
	double x1 = Double.parseDouble(parser.getAttributeValue(null, "x1"));
	double y1 = Double.parseDouble(parser.getAttributeValue(null, "y1"));
	double x2 = Double.parseDouble(parser.getAttributeValue(null, "x2"));
	double y2 = Double.parseDouble(parser.getAttributeValue(null, "y2"));
	
	element.newLine(x1, y1);
	element.addLinearCurve(x2,y2);
	
	parseStyle(parser, element);
	parseTransform(parser, element);
	
	addDrawElement(element);
	
	parser.next();
    }
    /**
     * Reads points as x,y pairs split on spaces or commas; countTokens()/2 pairs are read, so a
     * trailing odd number is ignored. The first pair opens the area and each further pair adds a
     * straight edge; the first point is not added again at the end.
     */
    protected void parsePolygon(XmlPullParser parser) throws Exception {
	VectorDrawElement element = new VectorDrawElement();

	String points = parser.getAttributeValue(null, "points");
	SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	tokenizer.reset(points, " ,");

	int num = tokenizer.countTokens()/2;
	element.setCapacity(num);
	for (int i=0; i<num; i++) {
	    double x = Double.parseDouble(tokenizer.nextToken());
	    double y = Double.parseDouble(tokenizer.nextToken());
	    if (element.size == 0)
		element.newArea(x,y);
	    else
		element.addLinearCurve(x,y);
	}

	parseStyle(parser, element);
	parseTransform(parser, element);
	
	addDrawElement(element);

	parser.next();
    }
    
    /**
     * Turns SVG path data into geometry. Tokens are split only on spaces and commas, so each
     * command letter must stand apart from its numbers. A letter sets type, and every following
     * group of numbers is read as another instance of that command until the next letter.
     * lastX/lastY hold the current point for relative commands and H/V; lastStartIndex holds the
     * index of the current subpath's first point for z.
     */
    protected void parsePathCoords(String path_coords, DoubleGeometry geo) throws Exception {
	boolean first_area = true;
	SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	tokenizer.reset(path_coords, " ,");
	
	char type = 0;
	double lastX=0, lastY=0;
	int lastStartIndex = 0;
	while (tokenizer.hasMoreTokens()) {
	    String token = tokenizer.nextToken();
	    if (token.length() == 1 && "MmLlQqCcAazZVvHh".contains(token)) {
		type = token.charAt(0);
		continue;
	    }
	    
	    // The first moveto starts the area and later ones start a new part of it; further
	    // coordinate pairs after a moveto are lines, hence the switch to L.
	    if (type == 'M') {
		lastX = Double.parseDouble(token);
		lastY = Double.parseDouble(tokenizer.nextToken());
		lastStartIndex = geo.size;
		if (first_area) {
		    geo.newArea(lastX, lastY);
		    first_area = false;
		}
		else geo.newAreaPart(lastX, lastY);
		type = 'L';
	    } else if (type == 'm') {
		lastX += Double.parseDouble(token);
		lastY += Double.parseDouble(tokenizer.nextToken());
		lastStartIndex = geo.size;
		if (first_area) {
		    geo.newArea(lastX, lastY);
		    first_area = false;
		}
		else geo.newAreaPart(lastX, lastY);
		type = 'l';
	    } else if (type == 'L') {
		double x = Double.parseDouble(token);
		double y = Double.parseDouble(tokenizer.nextToken());
		lastX = x;
		lastY = y;
		geo.addLinearCurve(x,y);
	    } else if (type == 'l') {
		double x = Double.parseDouble(token)+lastX;
		double y = Double.parseDouble(tokenizer.nextToken())+lastY;
		lastX = x;
		lastY = y;
		geo.addLinearCurve(x,y);
	    } else if (type == 'Q') {
		double x1 = Double.parseDouble(token);
		double y1 = Double.parseDouble(tokenizer.nextToken());
		double x2 = Double.parseDouble(tokenizer.nextToken());
		double y2 = Double.parseDouble(tokenizer.nextToken());
		lastX = x2;
		lastY = y2;
		geo.addQuadraticCurve(x1,y1,x2,y2);
	    } else if (type == 'q') {
		double x1 = Double.parseDouble(token)+lastX;
		double y1 = Double.parseDouble(tokenizer.nextToken())+lastY;
		double x2 = Double.parseDouble(tokenizer.nextToken())+lastX;
		double y2 = Double.parseDouble(tokenizer.nextToken())+lastY;
		lastX = x2;
		lastY = y2;
		geo.addQuadraticCurve(x1,y1,x2,y2);
	    } else if (type == 'C') {
		double x1 = Double.parseDouble(token);
		double y1 = Double.parseDouble(tokenizer.nextToken());
		double x2 = Double.parseDouble(tokenizer.nextToken());
		double y2 = Double.parseDouble(tokenizer.nextToken());
		double x3 = Double.parseDouble(tokenizer.nextToken());
		double y3 = Double.parseDouble(tokenizer.nextToken());
		lastX = x3;
		lastY = y3;
		geo.addCubicCurve(x1,y1,x2,y2,x3,y3);
	    } else if (type == 'c') {
		double x1 = Double.parseDouble(token)+lastX;
		double y1 = Double.parseDouble(tokenizer.nextToken())+lastY;
		double x2 = Double.parseDouble(tokenizer.nextToken())+lastX;
		double y2 = Double.parseDouble(tokenizer.nextToken())+lastY;
		double x3 = Double.parseDouble(tokenizer.nextToken())+lastX;
		double y3 = Double.parseDouble(tokenizer.nextToken())+lastY;
		lastX = x3;
		lastY = y3;
		geo.addCubicCurve(x1,y1,x2,y2,x3,y3);
	    } else if (type == 'A') {
		double width = Double.parseDouble(token);
		double height = Double.parseDouble(tokenizer.nextToken());
		double rotation = Double.parseDouble(tokenizer.nextToken())/180.0*Math.PI;
		// large-arc flag is skipped
		tokenizer.nextToken();
		boolean clockwise = tokenizer.nextToken().equals("0") ? false : true;
		double x = Double.parseDouble(tokenizer.nextToken());
		double y = Double.parseDouble(tokenizer.nextToken());
		boolean short_way = true;
		geo.addEllipticCurve(width, height, rotation, clockwise, short_way, x, y);
		lastX = x;
		lastY = y;
	    } else if (type == 'a') {
		double width = Double.parseDouble(token);
		double height = Double.parseDouble(tokenizer.nextToken());
		double rotation = Double.parseDouble(tokenizer.nextToken())/180.0*Math.PI;
		// large-arc flag is skipped
		tokenizer.nextToken();
		boolean clockwise = tokenizer.nextToken().equals("0") ? false : true;
		double x = Double.parseDouble(tokenizer.nextToken())+lastX;
		double y = Double.parseDouble(tokenizer.nextToken())+lastY;
		boolean short_way = true;
		geo.addEllipticCurve(width, height, rotation, clockwise, short_way, x, y);
		lastX = x;
		lastY = y;
	    } else if (type == 'V') {
		lastY = Double.parseDouble(token);
		geo.addLinearCurve(lastX, lastY);
	    } else if (type == 'v') {
		lastY += Double.parseDouble(token);
		geo.addLinearCurve(lastX, lastY);
	    } else if (type == 'H') {
		lastX = Double.parseDouble(token);
		geo.addLinearCurve(lastX, lastY);
	    } else if (type == 'h') {
		lastX += Double.parseDouble(token);
		geo.addLinearCurve(lastX, lastY);
	    } else if (type == 'z' || type == 'Z') {
		if (geo.size > 0) {
		    lastX = geo.x[lastStartIndex];
		    lastY = geo.y[lastStartIndex];
		    lastStartIndex = geo.size;
		    geo.addLinearCurve(lastX,lastY);
		}
	    }
		
	}
	
	tokenizer.recycle();
    }
    
    /**
     * Applies the element's own transform attribute straight to its geometry and stroke width;
     * group and root transforms are applied later by their parsers.
     */
    protected void parseTransform(XmlPullParser parser, VectorDrawElement element) throws Exception {
	String transform_str = parser.getAttributeValue(null, "transform");
	if (transform_str != null) {
	    AffineMatrix m = parseTransform(transform_str);
	    applyTransform(m, element);
	}
    }
    /**
     * Builds one matrix from an SVG transform list, with parentheses, commas and spaces as
     * separators. Each command is composed into result in list order through translate, scale,
     * rotate and multiply. Tokens that match no branch, such as a skewX name and its number, are
     * dropped.
     */
    protected AffineMatrix parseTransform(String transform_str) {
	SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	tokenizer.reset(transform_str, " ,()");
	
	AffineMatrix result = new AffineMatrix();
	String pending = null;
	while (pending != null || tokenizer.hasMoreElements()) {
	    String command = pending != null ? pending : tokenizer.nextToken();
	    pending = null;
	    
	    if (command.equals("translate")) {
		double tx = Double.parseDouble(tokenizer.nextToken());
		double ty = Double.parseDouble(tokenizer.nextToken());
		result.translate(tx, ty);
	    }
	    
	    else if (command.equals("scale")) {
		// scale takes one or two numbers. The token after the first is peeked; if it begins with a
		// letter it is the next command and is kept in pending for the next pass, so "scale(2)
		// translate(1,1)" gives sx = sy = 2 and then the translation.
		double sx = Double.parseDouble(tokenizer.nextToken());
		double sy = sx;
		if (tokenizer.hasMoreElements()) {
		    String next = tokenizer.nextToken();
		    if (Character.isLetter(next.charAt(0))) pending = next;
		    else sy = Double.parseDouble(next);
		}
		result.scale(sx, sy);
	    }
	    
	    else if (command.equals("rotate")) {
		// rotate reads only the angle, in degrees, converted to radians; any centre coordinates
		// are left to the loop and match no command.
		double rot = Double.parseDouble(tokenizer.nextToken())/180.0*Math.PI;
		result.rotate(rot);
	    }
	    
	    else if (command.equals("matrix")) {
		// SVG lists the matrix column by column as a b c d e f; they are passed as a,c,e,b,d,f,
		// the rows of the SVG matrix [a c e] [b d f].
		double a = Double.parseDouble(tokenizer.nextToken());
		double b = Double.parseDouble(tokenizer.nextToken());
		double c = Double.parseDouble(tokenizer.nextToken());
		double d = Double.parseDouble(tokenizer.nextToken());
		double e = Double.parseDouble(tokenizer.nextToken());
		double f = Double.parseDouble(tokenizer.nextToken());
		AffineMatrix m = new AffineMatrix(a,c,e,b,d,f);
		result.multiply(m);
	    }
	}
	
	tokenizer.recycle();
	return result;
    }
    
    /**
     * Tries, in order: "none" gives null (no fill or stroke), then the COLOR_NAMES table, then
     * #rgb or #rrggbb hex, then ParseUtil.parseColor. If that throws, an error is logged and
     * default_color is returned.
     */
    protected RenderColor parseColorNoMapping(String color_str) throws Exception {
	RenderColor named_color;
	
	if (color_str.equals("none")) {
	    named_color = null;
	    return named_color;
	}
	
	named_color = (RenderColor) COLOR_NAMES.get(color_str);
	if (named_color != null) return named_color;
	
	// handle hex coded RGB
	if (color_str.startsWith("#")) {
	    // Short hex repeats each digit: "#f80" gives 15*16+15 = 255, 8*16+8 = 136 and 0.
	    if (color_str.length() == 4) {
		int r = Integer.parseInt(color_str.substring(1,2),16);
		int g = Integer.parseInt(color_str.substring(2,3),16);
		int b = Integer.parseInt(color_str.substring(3,4),16);
		named_color = new RenderColor(r*16+r,g*16+g,b*16+b);
		return named_color;
	    }
	    else if (color_str.length() == 7) {
		int r = Integer.parseInt(color_str.substring(1,3),16);
		int g = Integer.parseInt(color_str.substring(3,5),16);
		int b = Integer.parseInt(color_str.substring(5,7),16);
		named_color = new RenderColor(r,g,b);
		return named_color;
	    }
	}
	
	// Names other than black and white, and hex strings of other lengths, end up here.
	try {
	    named_color = ParseUtil.parseColor(null, color_str);
	} catch (Exception e) {
	    Debug.error("could not parse color string '"+color_str+"', using default color");
	    named_color = default_color;
	}
	return named_color;
    }
    
    /**
     * Applies the colour map to a parsed colour: a null ("none") colour is returned as is, and
     * colours without an entry in the map are kept.
     */
    protected RenderColor parseColor(String str) throws Exception {
	RenderColor color = parseColorNoMapping(str);

	if (color == null) color = null;
	else if (color_map != null) {
	    RenderColor mapped_color = (RenderColor) color_map.get(color);
	    if (mapped_color != null) color = mapped_color;
	}
	
	return color;
    }
    
    /**
     * Strips a trailing px or mm without converting, so "12mm" and "12px" both give 12. Other
     * suffixes make Double.parseDouble throw NumberFormatException, and a null string throws
     * NullPointerException at endsWith.
     */
    protected double parseUnit(String unit_str) {
	String str = unit_str;
	if (str.endsWith("px") || str.endsWith("mm"))
	    str = str.substring(0,str.length()-2);
	return Double.parseDouble(str);
    }
    /**
     * Returns 1 instead of throwing when the value is missing or unparseable; parseSVG relies on
     * this for width and height, and parseStyle for stroke-width.
     */
    protected double parseUnitProtected(String unit_str) {
	double d = 1;
	
	try {
	    d = parseUnit(unit_str);
	} catch (Exception e) {
	}
	
	return d;
    }
    
    /**
     * Falls back to setDefaultStyle when there is no style attribute, so unstyled shapes are
     * filled with default_color.
     */
    protected void parseStyle(XmlPullParser parser, VectorDrawElement element) throws Exception {
	String style_str = parser.getAttributeValue(null, "style");
	if (style_str != null)
	    parseStyle(style_str, element);
	else
	    setDefaultStyle(element);
    }
    /**
     * Reads CSS-like name:value pairs split on spaces, colons and semicolons; every name consumes
     * exactly one value token, and unknown names just skip theirs. Opacities are collected first
     * and applied to the colours after the loop, so their position in the string does not matter.
     */
    protected void parseStyle(String style_str, VectorDrawElement element) throws Exception {
	SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
	tokenizer.reset(style_str, " :;");

	float fill_opacity = 1;
	float stroke_opacity = 1;
	float opacity = 1;

	while (tokenizer.hasMoreElements()) {
	    String name = tokenizer.nextToken();
	    
	    if (name.equals("fill"))
		element.fill_color = parseColor(tokenizer.nextToken());
	    else if (name.equals("stroke"))
		element.stroke_color = parseColor(tokenizer.nextToken());
	    else if (name.equals("stroke-width")) {
		element.stroke_width = parseUnitProtected(tokenizer.nextToken());
	    }
	    else if (name.equals("fill-rule")) {
		String rule = tokenizer.nextToken();
		// fill-rule is stored as 1 for nonzero and 0 for evenodd; any other value takes the root
		// svg's default.
		if (rule.equals("nonzero")) element.fill_rule = 1;
		else if (rule.equals("evenodd")) element.fill_rule = 0;
		else element.fill_rule = fillRuleDefault;
	    }
	    else if (name.equals("fill-opacity"))
		fill_opacity = Float.parseFloat(tokenizer.nextToken());
	    else if (name.equals("stroke-opacity"))
		stroke_opacity = Float.parseFloat(tokenizer.nextToken());
	    else if (name.equals("opacity"))
		opacity = Float.parseFloat(tokenizer.nextToken());
	    else
		tokenizer.nextToken();
	}
	tokenizer.recycle();

	// The colour's alpha is overwritten, not multiplied: fill alpha is fill-opacity times opacity,
	// then times the image-wide alpha, so fill-opacity 0.5, opacity 0.8 and transparency 0.25 give
	// 0.5*0.8*0.75 = 0.3.
	if (element.fill_color != null) {
	    element.fill_color = new RenderColor(element.fill_color); // the parsed colour may be shared
	    element.fill_color.a = fill_opacity*opacity;
	    // handle transparency level
	    if (alpha!=1) {
		RenderColor fill_color = new RenderColor(element.fill_color);
		fill_color.a *= alpha;
		element.fill_color = fill_color;
	    }
	}
	// Stroke alpha follows the same rule, using stroke-opacity in place of fill-opacity.
	if (element.stroke_color != null) {
	    element.stroke_color = new RenderColor(element.stroke_color);
	    element.stroke_color.a = stroke_opacity*opacity;
	    // handle transparency level
	    if (alpha!=1) {
		RenderColor stroke_color = new RenderColor(element.stroke_color);
		stroke_color.a *= alpha;
		element.stroke_color = stroke_color;
	    }
	}

    }
    
    /**
     * Sets only the fill. With alpha 1 the shared default_color instance is used; otherwise a copy
     * is made, so scaling its alpha leaves default_color unchanged.
     */
    protected void setDefaultStyle(VectorDrawElement element) throws Exception {
	if (alpha!=1) {
	    RenderColor fill_color = new RenderColor(default_color);
	    fill_color.a *= alpha;
	    element.fill_color = fill_color;
	}
	else {
	    element.fill_color = default_color;
	}
    }
    
    /**
     * Transforms the geometry and multiplies stroke_width by the matrix's getScale(). An element
     * can pass through here several times: once for its own transform, once per enclosing group
     * and once for the root. Its stroke width is scaled on each pass.
     */
    protected void applyTransform(AffineMatrix transform, VectorDrawElement element) {
	transform.apply(element);
	element.stroke_width *= transform.getScale();
    }

    /**
     * Looked up by exact string match, so keys are lowercase; only black and white are listed.
     */
    static Hashtable COLOR_NAMES = null;
    static {
	COLOR_NAMES = new Hashtable();
	COLOR_NAMES.put("black", new RenderColor(0,0,0));
	COLOR_NAMES.put("white", new RenderColor(255,255,255));
    }

    /**
     * Replaced in init by black carrying the configured alpha.
     */
    RenderColor default_color = RenderColor.BLACK;
    /**
     * Source-to-target colour pairs from colorMap; null means colours pass through unmapped.
     */
    Hashtable color_map = null;

    Hashtable named_elements = new Hashtable();
    /**
     * Set to null when loading fails, which makes loadSVG return false without retrying.
     */
    String svg_filename = null;
    boolean loaded = false;
    StreamLocator locator = null;
    /**
     * Element whose id is ANCHOR_ID; after parsing it is removed from draw_elements and only its
     * position is used, for the anchor.
     */
    VectorDrawElement anchor_element = null;

    // Transparency level
    float alpha = 1f;

    static String ANCHOR_ID = "anchor";

    /**
     * Fill-rule code (0 evenodd, 1 nonzero, as parseStyle maps them) used for unrecognised
     * fill-rule values; it is set from the root svg style.
     */
    int fillRuleDefault = 0;
}
