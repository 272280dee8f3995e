/*
 * Draws hill shading for the current view into one reused ARGB image. setElevation attaches the
 * layer to a database as a listener, and any database event marks the layer changed so that it is
 * painted again. load and requestLoad first set the database precision from the view scale, then
 * fetch heights for the view's source bounds. paint maps every pixel centre back to the map, reads
 * one height per pixel, and turns height differences between neighbouring pixels into a white or
 * black pixel whose alpha follows the slope. The image and the scratch buffers are fields that
 * carry over from one paint to the next.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapLayerElevation;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.terrain.ElevationDatabaseEvent;
import com.galrodor.map.geomap.terrain.ElevationDatabaseListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Map layer that draws the shaded relief of the map's elevation database into an AWT image of the
 * render bounds: slopes facing the light (from the top left, 45 degrees high) lighter, slopes
 * facing away darker, flat land and places without heights clear. Without an elevation database
 * it draws nothing. "strength" (default 1) scales the opacity of the shading.
 */
public class StreetMapLayerTerrainAWT extends MapLayer implements StreetMapLayerElevation, ElevationDatabaseListener {
	/** direction to the light: x to the right, y down, z up */
	static final double LIGHT_X = -0.5, LIGHT_Y = -0.5, LIGHT_Z = Math.sqrt(0.5);

	/**
	 * Database that load, clearMemory and paint all work on; while it is set, this layer is
	 * registered as its listener.
	 */
	ElevationDatabase elevation = null;
	double strength = 1.0;
	BufferedImage image = null;
	AWTRenderImage render_image = null;
	/**
	 * Scratch buffers reused by every paint; heights and real_heights only ever grow, so they can
	 * be longer than points.size, and only the first points.size entries are valid.
	 */
	DoublePointBuffer points = new DoublePointBuffer();
	short[] heights = new short[0];
	double[] real_heights = new double[0];
	DoublePoint point = new DoublePoint();

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		strength = props.getDouble("strength", 1.0);
	}

	public void setElevation(ElevationDatabase elevation) {
		// Unregistering from the old database first stops a replaced database from still
		// triggering repaints of this layer.
		if (this.elevation != null) this.elevation.removeElevationDatabaseListener(this);
		this.elevation = elevation;
		if (elevation != null) elevation.addElevationDatabaseListener(this);
	}

	/**
	 * Tiles that arrive after requestLoad are drawn with the next rendering.
	 */
	public void handleElevationDatabaseEvent(ElevationDatabaseEvent evt) {
		// Every event, whatever its kind, only marks the layer changed.
		fireMapLayerChanged();
	}

	BoundingBox getBounds(DrawPointTransformation transform) {
		BoundingBox bb = new BoundingBox();
		// The source boxes of the transformation are merged into the single box that is loaded or
		// cleared.
		transform.getSourceBoundingBoxes().getBoundingBox(bb);
		return bb;
	}

	/**
	 * The precision set here picks the level that paint reads.
	 */
	public void load(DrawPointTransformation transform) throws Exception {
		if (elevation == null) return;
		// The precision is set before loading so that the level loaded is the one paint later
		// reads.
		elevation.setPrecision(transform.readonly_ppu);
		elevation.load(getBounds(transform), transform.readonly_ppu);
	}

	public void requestLoad(DrawPointTransformation transform) {
		if (elevation == null) return;
		elevation.setPrecision(transform.readonly_ppu);
		elevation.requestLoad(getBounds(transform), transform.readonly_ppu);
	}

	public void abortLoad() {
		if (elevation != null) elevation.abortLoad();
	}

	public void clearMemory(DrawPointTransformation transform) {
		// A null transform leaves the memory as it is.
		if (elevation != null && transform != null) elevation.clearMemory(getBounds(transform), transform.readonly_ppu);
	}

	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		if (elevation == null) return;
		BoundingBox target_bb = engine.getRenderBounds();
		// Flooring the origin and rounding the size up covers the whole render box, e.g. x 10.4
		// with dx 99.2 gives pos_x 10 and width 100.
		int pos_x = (int) Math.floor(target_bb.x);
		int pos_y = (int) Math.floor(target_bb.y);
		int width = (int) Math.ceil(target_bb.dx);
		int height = (int) Math.ceil(target_bb.dy);
		// An empty render box draws nothing and keeps the old image.
		if (width <= 0 || height <= 0) return;
		// The image and its wrapper are replaced together, and only when the size changes, so a
		// view of the same size reuses both.
		if (image == null || image.getWidth() != width || image.getHeight() != height) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			render_image = new AWTRenderImage(image);
		}

		// the map position of every pixel centre, NaN where the view has none
		points.setSize(width * height);
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				// Adding 0.5 samples the centre of pixel x rather than its corner.
				point.x = pos_x + x + 0.5;
				point.y = pos_y + y + 0.5;
				// Pixels that do not map back, such as those off the globe of the sphere
				// projection, get NaN and later stay clear.
				boolean valid = transform.inverseTransform(point);
				points.x[i] = valid ? point.x : Double.NaN;
				points.y[i] = valid ? point.y : Double.NaN;
			}
		}
		// heights is filled point by point in the same order as points.
		if (heights.length < points.size) heights = new short[points.size];
		elevation.getHeightField(points, heights);
		// each height in earth radii once, NaN where the view or the database has none
		if (real_heights.length < points.size) real_heights = new double[points.size];
		// A NaN here makes every gradient that uses this pixel NaN, so the pixel and its
		// neighbours are skipped below.
		for (int i = 0; i < points.size; i++)
			real_heights[i] = Double.isNaN(points.x[i]) || heights[i] == ElevationDatabase.NO_HEIGHT_SHORT
				? Double.NaN : elevation.getRealHeight(heights[i]);

		// Heights are in earth radii and ppu in pixels per degree, so this turns a height
		// difference into pixels.
		double scale = Math.toDegrees(transform.readonly_ppu);
		// TYPE_INT_ARGB keeps its pixels in an int buffer, so the cast holds, and writing this
		// array changes the image directly.
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				// At an edge the pixel itself stands in for the missing neighbour, so the
				// difference there spans 1 step instead of 2.
				int left = x > 0 ? i - 1 : i, right = x < width - 1 ? i + 1 : i;
				int up = y > 0 ? i - width : i, down = y < height - 1 ? i + width : i;
				pixels[i] = 0;
				// slopes to the right and downwards
				double gx = (real_heights[right] - real_heights[left]) * scale / Math.max(1, right - left);
				// (down - up) / width is the number of rows spanned, 2 inside the image and 1 at
				// the top or bottom row.
				double gy = (real_heights[down] - real_heights[up]) * scale / Math.max(1, (down - up) / width);
				// light on the surface against light on flat land, less 1: 0 when flat, NaN when a
				// neighbour has no height
				double light = (LIGHT_Z - LIGHT_X * gx - LIGHT_Y * gy) / Math.sqrt(1 + gx * gx + gy * gy) / LIGHT_Z - 1;
				// Such pixels keep the 0 written above, fully clear.
				if (Double.isNaN(light)) continue;
				// In the example above, 0.207 * 255 gives alpha 52 at strength 1; large values are
				// capped at 255.
				int alpha = (int) Math.min(255, Math.abs(light) * strength * 255);
				// The colour is not premultiplied: full white over light slopes and black over
				// shaded ones, with only alpha varying.
				pixels[i] = (alpha << 24) | (light > 0 ? 0xffffff : 0);
			}
		}
		// Drawn at the floored origin, so the image lines up with the pixels it was computed for.
		engine.renderImage(render_image, pos_x, pos_y);
	}

	public void dispose() {
		// Detaches the listener before the base class is disposed.
		setElevation(null);
		super.dispose();
	}
}
