/*
 * Base for loaders whose tiles are images. It turns a draw transformation into a bounding box and
 * pixels-per-unit value in the loader's own coordinate space, then forwards them to the inherited
 * enumerate, load, request and clear operations. Subclasses supply one tile's image through
 * getTileImage and may override the position, bounding-box and ppu hooks. Each loaded image is
 * wrapped in a Tile once it has finished loading. The attached tiles layer, if any, is told after
 * each tile is stored.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

abstract public class ImageTileLoader extends TileLoader implements Initializable {
	protected StreetMapLayerTiles tilesLayer;
	protected ImageLocator imageLocator = null;
	
	public void dispose() {
		super.dispose();
		// Detaching the layer keeps loadTileIntoDatabase from notifying it after disposal.
		setTilesLayer(null);
	}
	
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		// Any locator that is not an ImageLocator fails here with a ClassCastException.
		imageLocator = (ImageLocator) locator;
	}
	
	public void setTilesLayer(StreetMapLayerTiles tilesLayer) {
		this.tilesLayer = tilesLayer;
	}
	
	/**
	 * Identity hooks, so without an override the transformation's source coordinates are used as
	 * tile coordinates unchanged.
	 */
	boolean transformPosition(DoublePoint p) { return true; }
	boolean inverseTransformPosition(DoublePoint p) { return true; }	
	boolean transformBoundingBox(BoundingBox bb) { return true; }
	double  transformPPU(double ppu)   { return ppu; }
	
	public TileCoordEnumerator getTileCoordEnumerator(BoundingBox bounds, double ppu) {
		return super.getTileCoordEnumerator(bounds, ppu);
	}
	
	public TileCoordEnumerator getTileCoordEnumerator(DrawPointTransformation transform) {
		BoundingBox bounds = new BoundingBox();
		transform.getSourceBoundingBoxes().getBoundingBox(bounds);
		transformBoundingBox(bounds);
		double ppu = transformPPU(transform.readonly_ppu);
		
		return getTileCoordEnumerator(bounds, ppu);
	}
	
	public void clearMemory(BoundingBox bounds, double ppu) {
		super.clearMemory(bounds, ppu);
	}
	
	public void clearMemory() {
		super.clearMemory();
	}
	
	public void clearMemory(DrawPointTransformation transform) {
		// A null transformation clears every cached tile rather than those of one region.
		if(transform != null) {
			BoundingBox bounds = new BoundingBox();
			transform.getSourceBoundingBoxes().getBoundingBox(bounds);
			transformBoundingBox(bounds);
			double ppu = transformPPU(transform.readonly_ppu);
			super.clearMemory(bounds, ppu);
		}
		else clearMemory();
	}

	public void load(BoundingBox bounds, double ppu) throws Exception {
		super.load(bounds, ppu);
	}
	
	public void load(DrawPointTransformation transform)	throws Exception {
		BoundingBox source_bounds = new BoundingBox();
		transform.getSourceBoundingBoxes().getBoundingBox(source_bounds);
		transformBoundingBox(source_bounds);
		double ppu = transformPPU(transform.readonly_ppu);
		load(source_bounds, ppu);
	}
	
	public void requestLoad(BoundingBox bounds, double ppu) {
		super.requestLoad(bounds, ppu);
	}
	
	public void requestLoad(DrawPointTransformation transform) {
		BoundingBox source_bounds = new BoundingBox();
		transform.getSourceBoundingBoxes().getBoundingBox(source_bounds);
		transformBoundingBox(source_bounds);
		double ppu = transformPPU(transform.readonly_ppu);
		requestLoad(source_bounds, ppu);
	}
	
	protected void loadTileIntoDatabase(int level, int x, int y) throws Exception {
		super.loadTileIntoDatabase(level, x, y);
		if(tilesLayer != null) tilesLayer.onTilesLoaded();
	}
	
	protected Object loadTile(int level, int x, int y) throws Exception {
		RenderImage image = getTileImage(level, x, y);
		if(image == null) throw new Exception("could not load image for tile (" + level + "," + x + "," + y + ")");
		// Blocks until the image is ready, so the stored Tile never holds a partly loaded image.
		image.waitForLoaded();
		return new Tile(level, x, y, image);
	}
	
	abstract RenderImage getTileImage(int level, int x, int y) throws Exception;
}
