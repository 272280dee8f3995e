/*
 * A map layer that draws raster tiles supplied by a tile loader chosen from the configuration.
 * init picks the loader type from the properties, builds it through the type mappings and links it
 * back to this layer, whose onTilesLoaded turns into a layer-changed event. paint picks one of two
 * strategies: for linear or Mercator transforms each visible tile is drawn whole under an affine
 * matrix fixed by three of its corners; for any other transform each target pixel is
 * inverse-transformed and sampled from tile pixels into a reusable buffer. Loading, aborting,
 * memory clearing and disposal are passed to the loader.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.MercatorTransformation;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class StreetMapLayerTiles extends MapLayer {
	String map = null;
	ImageTileLoader tile_loader = null;
	PerspectiveMatrix matrix = new PerspectiveMatrix();
	/**
	 * Scratch points shared by paintTileAffine, fillScanline and paintPerfect; s1 to s3 hold
	 * tile-pixel positions and d1 to d3 their screen positions, so calls to these methods on one
	 * layer must not overlap.
	 */
	DoublePoint s1 = new DoublePoint(), s2 = new DoublePoint(), s3 = new DoublePoint(),
				d1 = new DoublePoint(), d2 = new DoublePoint(), d3 = new DoublePoint();
	/**
	 * Kept between paintPerfect calls and replaced only when the render bounds change size.
	 */
	BufferedRenderImage buffer = null;
	DoublePointBuffer scanline = null;
	ImageLocator locator = null;
	
	public void init(SDFNode props,StreamLocator locator) throws Exception {
        super.init(props, locator);

		String loaderType = null;
		
	    // Each later check overwrites the earlier ones, so when several keys are set, sqliteFile
	    // wins over urlPattern, which wins over osmServer, which wins over mosaicServer.
	    if (props.getString("mosaicServer", null) != null) loaderType = "mosaicServer";
	    if (props.getBoolean("osmServer", false))loaderType="osmServer";
	    if (props.getString("urlPattern", null) != null) loaderType = "generic";
	    if (props.getString("sqliteFile", null) != null) loaderType = "sqlite";
			
	    if (loaderType==null)	
	        props.throwException("incomplete tile specifiation");
		
		tile_loader = (ImageTileLoader) SDFUtil.getInstanceByTypeName(props, locator, ImageTileLoader.class, TypeMappings.tileLoaderTypes, loaderType);
        tile_loader.setTilesLayer(this);
        
		// The cast requires the locator passed in to also be an ImageLocator, or a
		// ClassCastException is thrown here after the loader is already built.
		this.locator=(ImageLocator) locator;
	}
	
	public Tile getTile(int level, int x, int y) {
		return (Tile) tile_loader.getTile(level, x, y);
	}
	public RenderImage getImage(int level, int x, int y) {
		Tile tile = getTile(level, x, y);
		return tile == null ? null : tile.image;
	}

	public void requestLoad(DrawPointTransformation transform) {
		tile_loader.requestLoad(transform);
	}
	public void load(DrawPointTransformation transform) throws Exception {
		tile_loader.load(transform);
	}
	public void abortLoad() {
		tile_loader.abortLoad();
	}
	
	protected void onTilesLoaded() {
		fireMapLayerChanged();
	}

	/**
	 * Only these two transform types take the per-tile path; every other transform goes through
	 * per-pixel sampling.
	 */
	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		if (transform instanceof LinearPointTransformation || transform instanceof MercatorTransformation)
			paintAffine(context, engine, transform);
		else
			paintPerfect(context, engine, transform);
	}
	
	public TileCoordEnumerator getTileCoordEnumerator(DrawPointTransformation transform) {
		return tile_loader.getTileCoordEnumerator(transform);
	}
	
	public void paintAffine(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		TileCoordEnumerator tile_enum = tile_loader.getTileCoordEnumerator(transform);
		while (tile_enum.nextTile()) {
			paintTileAffine(context, engine, transform, tile_enum.level, tile_enum.x, tile_enum.y, tile_enum.tile_num_x, tile_enum.tile_num_y);
		}
	}
	
	protected void paintTileAffine(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int level, int x, int y, int tile_num_x, int tile_num_y) {
			RenderImage image = getImage(level, x, y);
			if (image != null) {
				// Tile edges in loader map coordinates: x runs from map_min_x and y from map_max_y
				// downward, so row 0 is the top. With map x from 0 to 400 and tile_num_x 4, tile x
				// 1 spans 100 to 200.
				DoublePoint min_p = new DoublePoint(
						tile_loader.map_min_x + x / (double) tile_num_x * (tile_loader.map_max_x - tile_loader.map_min_x),
						tile_loader.map_max_y + y / (double) tile_num_y * (tile_loader.map_min_y - tile_loader.map_max_y)
					);
				DoublePoint max_p = new DoublePoint(
						tile_loader.map_min_x + (x + 1.0) / (double) tile_num_x * (tile_loader.map_max_x - tile_loader.map_min_x),
						tile_loader.map_max_y + (y + 1.0) / (double) tile_num_y * (tile_loader.map_min_y - tile_loader.map_max_y)
					);
				// The corners are converted back out of the loader's coordinate system before the
				// layer transform is applied.
				tile_loader.inverseTransformPosition(min_p);
				tile_loader.inverseTransformPosition(max_p);
				
				s1.x = 0;
				s1.y = 0;
				d1.x = min_p.x;
				d1.y = min_p.y;
				// Top-left, top-right and bottom-left corners are mapped one at a time; if any
				// transform fails the tile is skipped. These three pairs are enough to fix an
				// affine map from tile pixel space (0..tile_width, 0..tile_height) to the screen.
				if (transform.transform(d1)) {
					s2.x = tile_loader.tile_width;
					s2.y = 0;
					d2.x = max_p.x;
					d2.y = min_p.y;
					if (transform.transform(d2)) {
						s3.x = 0;
						s3.y = tile_loader.tile_height;
						d3.x = min_p.x;
						d3.y = max_p.y;
						if (transform.transform(d3)) {
							if (matrix.mapPoints(s1, d1, s2, d2, s3, d3)) {
								PerspectiveMatrix old_matrix = engine.getMatrix();
								// Premultiplying composes the tile mapping with whatever matrix
								// the engine already applies; the old matrix is restored
								// afterwards so later drawing is not affected.
								if (old_matrix != null) matrix.preMultiply(old_matrix);
								engine.setMatrix(matrix);
								engine.renderImage(image, 0, 0);
								engine.setMatrix(old_matrix);
							}
						}
					}
				}
			}
	}
	
	/**
	 * Fills scanline.x and scanline.y at the absolute pixel indices min_x to max_x of row y with
	 * inverse-transformed coordinates, using NaN in x to mark pixels the transform cannot invert.
	 */
	protected void fillScanline(DrawPointTransformation transform, int min_x, int max_x, int y) {
		scanline.setSize(max_x);
		
		final int step = 20;
		
		// sample every step pixels and interpolate in between where possible
		int x1 = min_x;
		// Only every 20th pixel and the last pixel are always inverse-transformed exactly; for
		// min_x 0 and max_x 45 the samples are 0, 20, 40 and 45, and the pixels between them are
		// filled afterwards.
		int x2 = min_x;
		while (true) {
			s1.x = x2;
			s1.y = y;
			if (transform.inverseTransform(s1)) {
				scanline.x[x2] = s1.x;
				scanline.y[x2] = s1.y;
			}
			else {
				scanline.x[x2] = Double.NaN;
			}
			
			if (x2 > min_x) {
				boolean x1_valid = Double.isNaN(scanline.x[x1]) ? false : true;
				boolean x2_valid = Double.isNaN(scanline.x[x2]) ? false : true;
				// Interpolation is used only when both ends are valid and x increases between
				// them; a decrease, as at a wrap in the projection, falls through to exact
				// computation of every pixel in the gap.
				if (x1_valid && x2_valid && scanline.x[x2] > scanline.x[x1]) {
					double xx1 = scanline.x[x1];
					double xx2 = scanline.x[x2];
					double yx1 = scanline.y[x1];
					double yx2 = scanline.y[x2];
					for (int i = x1 + 1; i < x2; i++) {
						double fac = (i - x1) / (double) (x2 - x1);
						scanline.x[i] = xx1 * (1. - fac) + xx2 * fac;
						scanline.y[i] = yx1 * (1. - fac) + yx2 * fac;
					}
				}
				else if (!x1_valid && !x2_valid) {
					for (int i = x1 + 1; i < x2; i++) {
						scanline.x[i] = Double.NaN;
					}
				}
				else {
					// Exactly one end is valid, so the edge of the valid region lies somewhere in
					// the gap and each pixel is computed exactly.
					for (int i = x1 + 1; i < x2; i++) {
						s1.x = i;
						s1.y = y;
						if (transform.inverseTransform(s1)) {
							scanline.x[i] = s1.x;
							scanline.y[i] = s1.y;
						}
						else {
							scanline.x[i] = Double.NaN;
						}
					}
				}
			}
			
			x1 = x2;
			// The last step is shortened to land on max_x, and the loop ends once x2 has reached
			// max_x.
			if (x2 + step <= max_x)
				x2 += step;
			else if (x2 < max_x)
				x2 = max_x;
			else
				break;
		}
	}
	
	public void paintPerfect(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		BoundingBox target_bb = engine.getRenderBounds();
		int target_pos_x = (int) Math.floor(target_bb.x);
		int target_pos_y = (int) Math.floor(target_bb.y);
		int target_width = (int) Math.ceil(target_bb.dx);
		int target_height = (int) Math.ceil(target_bb.dy);
		if (buffer == null || buffer.width != target_width || buffer.height != target_height)
			buffer = new BufferedRenderImage(target_width, target_height);
		if (scanline == null)
			scanline = new DoublePointBuffer();
		scanline.setSize(buffer.width);
		
		double ppu = tile_loader.transformPPU(transform.readonly_ppu);
		// Picks the level at which tile_width times 2 to the level matches the map width at this
		// ppu, i.e. log2(ppu * map width / tile_width). For ppu 0.01, a map width of 256000 and
		// tiles 256 wide this is log2(10), about 3.32, and truncation picks the coarser level 3.
		double dlevel = Math.log(ppu / tile_loader.tile_width
										* (tile_loader.map_max_x - tile_loader.map_min_x)
										)
						/ Math.log(2);
		int level = (int) dlevel;
		
		int tile_num_x = tile_loader.getTileNumX(level);
		int tile_num_y = tile_loader.getTileNumY(level);
		// Width and height in pixels of the whole mosaic at this level, kept as long.
		long pixnum_x = tile_loader.tile_width * tile_num_x;
		long pixnum_y = tile_loader.tile_height * tile_num_y;
		
		for (int y = 0; y < buffer.height; y++) {
			fillScanline(transform, target_pos_x, target_pos_x + target_width - 1, target_pos_y + y);
			
			int index = y * buffer.width;
			for (int x = 0; x < buffer.width; x++) {
				d1.x = scanline.x[x];
				d1.y = scanline.y[x];
				// The NaN check comes first so failed points never reach transformPosition.
				if (!Double.isNaN(d1.x) && tile_loader.transformPosition(d1)) {
					double scale_x = (d1.x - tile_loader.map_min_x) / (tile_loader.map_max_x - tile_loader.map_min_x);
					// y is measured from map_max_y, so 0 is the top row, matching tile row order.
					double scale_y = (d1.y - tile_loader.map_max_y) / (tile_loader.map_min_y - tile_loader.map_max_y);
					
					// Points outside the map, and pixels with no tile or image, are written as 0.
					if (scale_x < 0 || scale_x >= 1 || scale_y < 0 || scale_y >= 1) {
						buffer.data[index++] = 0;
					}
					else {
						// For pixnum_x 2048, scale_x 0.3 and tiles 256 wide, full_pos_x is 614,
						// giving tile column 2 and pixel column 102 inside it.
						long full_pos_x = (long) (pixnum_x * scale_x);
						long full_pos_y = (long) (pixnum_y * scale_y);
						
						int tile_x = (int) (full_pos_x / tile_loader.tile_width);
						int tile_y = (int) (full_pos_y / tile_loader.tile_height);
						
						int pos_x = (int) (full_pos_x % tile_loader.tile_width);
						int pos_y = (int) (full_pos_y % tile_loader.tile_height);
						
						Tile tile = getTile(level, tile_x, tile_y);
						if (tile == null || tile.image == null) {
							buffer.data[index++] = 0;
						}
						else {
							// Converted once and kept in the tile, so later pixels read the raw
							// data directly. A tile whose pixels can't be read loses its image.
							if (!(tile.image instanceof BufferedRenderImage)) {
								tile.convertToBufferedRenderImage();
							}
							BufferedRenderImage image = (BufferedRenderImage) tile.image;
							// Tile pixels are read row-major with tile_width as the row stride; an
							// image dropped by a failed conversion yields 0.
							buffer.data[index++] = image == null ? 0 : image.data[pos_y * tile_loader.tile_width + pos_x];
						}
					}
				}
				else {
					buffer.data[index++] = 0;
				}
			}
		}
		
		// The pixels were written straight into the data array, so the buffer is flagged as
		// changed before it is rendered.
		buffer.setModified();
		engine.renderImage(buffer, target_pos_x, target_pos_y);
	}
	
	public void clearMemory(DrawPointTransformation transform) {
		tile_loader.clearMemory(transform);
	}

	public void dispose() {
		tile_loader.dispose();
		super.dispose();
	}
}
