/*
 * Serves heights and gradients from a pyramid of fixed-size tiles by handing every query, load and
 * cache request to a MosaicTileLoader created around this object. Subclasses supply the tile
 * source: initTileLoaderData fills bb, the level range, tile size and level-zero tile counts, and
 * loadElevationData returns one tile's samples by id. init reads the shared settings, calls
 * initTileLoaderData, trims levelMax and only then lets the loader set up its tiles. setPrecision
 * picks the current level, its tile counts and the id of its first tile from a pixels-per-unit
 * value.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.street.tiles.TileCoordEnumerator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
* elevation data based on a mosaic of tiles.
*/
public abstract class MosaicElevation
	extends ElevationDatabase
	{
	static final int atan_tab_shift = 2048;
	static final double atan_tab_step = 0.01;	// gradient step per table entry
	/**
	 * Tangents of whole degrees from -89 to 89, indexed by angle plus 89, which gives 179 entries;
	 * entry 134 holds tan(45°) = 1.0.
	 */
	static final double[] gradient_table = new double[89*2+1];
	/**
	 * Angles in whole degrees for slopes from -20.48 to 20.47 in steps of atan_tab_step, indexed
	 * by slope divided by the step plus atan_tab_shift.
	 */
	static final byte[] atan_tab = new byte[atan_tab_shift*2];

	static
		{
		for (int i = -89; i <= 89; ++ i)
			{
			gradient_table[i+89] = Math.tan(i/180.0 * Math.PI);
			}
		for (int i = 0; i < atan_tab.length;++ i)
			{
			double r = (i-atan_tab_shift)*atan_tab_step;
			// The byte cast truncates toward zero. For example, i = 2048 gives r = 0 and stores 0,
			// and i = 4095 gives r = 20.47, about 87.2 degrees, stored as 87.
			atan_tab[i] = (byte)(Math.atan(r) * 180.0 / Math.PI);
			}
		}


	protected MosaicTileLoader loader = null;

	// Initial settings

	/* this bounding box can be used to check retrieval of
	elevation results of out of range of elevation data. If bb doesn't
	contain p, you can be sure there are no corresponding data at p.
	*/
	protected BoundingBox bb = new BoundingBox();

	protected int levelMin = 0;
	protected int levelMax = 0;
	protected int tileWidth = 0;
	protected int tileHeight = 0;
	protected int levelZeroTileNumX = 0;
	protected int levelZeroTileNumY = 0;

	// level initialization

	protected int level = 0;
	protected int level_tilenum_x = 0;
	protected int level_tilenum_y = 0;
	protected long id_offset = 0;

	protected boolean interpolate = true;
	protected double height_scale = 1.0;
	protected short default_height = NO_HEIGHT_SHORT;
	protected boolean useParentTiles = true;

	public MosaicElevation()
		{
		// Every tile operation of this class goes through this loader.
		loader = new MosaicTileLoader(this);
		}

	protected abstract short[] loadElevationData(long id)
		throws Exception;

	protected abstract void initTileLoaderData(SDFNode nd, StreamLocator locator)
		throws Exception;

	public void init(SDFNode nd, StreamLocator locator)
		throws Exception
		{
		interpolate = nd.getBoolean("interpolate", true);
		height_scale = nd.getDouble("heightCorrectionFactor", 1.0);
		// heights are scaled relative to the earth radius
		height_scale /= 6371009.0;

		// A configured value outside the short range is narrowed by the cast, so 40000 becomes
		// -25536.
		default_height = (short)nd.getInteger("defaultHeight", NO_HEIGHT_SHORT);

		useParentTiles = nd.getBoolean("useParentTiles", true);

		// initialize all TileLoader specific data
		initTileLoaderData(nd, locator);

		// update levelMax if necessary
		int overrideLevelMax = nd.getInteger("levelMax", levelMax);
		// The configured levelMax can only lower what the tile source reported. A source maximum
		// of 12 with a configured 10 gives 10, a configured 14 keeps 12, and no key keeps the
		// source value.
		if (overrideLevelMax < levelMax)
			{
			levelMax = overrideLevelMax;
			}

		// Runs last so that the loader sees the geometry and level range set above.
		loader.initTiles(nd);
		}

	public void setPrecision(double ppu)
		{
		super.setPrecision(ppu);

		// id_offset becomes the loader's tile index for tile (0, 0) of the chosen level.
		level = loader.getLevel(ppu);
		level_tilenum_x = loader.getTileNumX(level);
		level_tilenum_y = loader.getTileNumY(level);
		this.id_offset = loader.getTileIndex(level, 0, 0);
		}

	/**
	* remove cached data outside of bb
	*/
	public void clearMemory(BoundingBox bb, double ppu)
		{
		loader.clearMemory(bb, ppu);
		}

	public void clearMemory()
		{
		loader.clearMemory();
		}

	public void load(BoundingBox bb, double ppu)
		throws Exception
		{ loader.load(bb, ppu);
		}

	public void requestLoad(BoundingBox bb, double ppu)
		{ loader.requestLoad(bb, ppu);
		}

	public void abortLoad()
		{ loader.abortLoad();
		}

	public double getRealHeight(short v)
		{
		// For example, v = 1000 with heightCorrectionFactor 1.0 gives 1000 / 6371009, about
		// 1.57e-4.
		return height_scale * v;
		}

	public double getRealGradientX(short v)
		{
		// upper byte of v stores the signed angle in degrees;
		// the result is its tangent

		int i = (((int)(byte)(v >>> 8)) + 89);

		// Byte values beyond ±89 degrees fall outside the table and read as a flat gradient of 0.
		if ((i < 0) || (i >= gradient_table.length))
			{
			return 0;
			}
		else	{
			return gradient_table[i];
			}
		}

	public double getRealGradientY(short v)
		{
		// lower byte of v stores the signed angle in degrees;
		// the result is its tangent

		int i = (((int)(byte)(v & 0xff)) + 89);
		if ((i < 0) || (i >= gradient_table.length))
			{
			return 0;
			}
		else	{
			return gradient_table[i];
			}
		}

	/**
	* get all heights at points p[] at current level
	*/
	public void getHeightField(DoublePointBuffer p, short[] z_s)
		{
		loader.getHeightField(p,z_s);
		}

	/**
	* get gradients of a list of DoublePoints
	*/
	public void getGradientField(DoublePointBuffer p, short[] g_s)
		{
		loader.getGradientField(p, g_s);
		}

	public int getHeightField(BoundingBox bb, boolean inv, DoubleBuffer fill)
		{
		return loader.getHeightField(bb, inv, fill);
		}

	public short getGradientShort(DoublePoint p)
		{
		return 0;
		}

	public short getHeightShort(DoublePoint p)
		{
		return 0;
		}

	public void getGradient(DoublePoint p)
		{
		}

	public double getHeight(double x, double y)
		{
		return loader.getHeight(x, y);
		}

	public double getMaxHeight()
		{
		return 0;
		}

	public double getMinHeight()
		{
		return 0;
		}

	public void paintDebug(RenderContext c, RenderEngine re, DrawPointTransformation trans)
		{
		// Walks the tiles the loader reports for this transformation; each one is outlined in red
		// and labelled.
		TileCoordEnumerator tce = loader.getTileCoordEnumerator(trans);

		BoundingBox b = new BoundingBox();
		DoubleGeometry dg = DoubleGeometry.allocate();
		DoubleGeometry dg_trans = DoubleGeometry.allocate();
		DoublePoint p = new DoublePoint();

		re.setPolylineWidth(1.0);
		re.setColor(RenderColor.RED);
		while (tce.nextTile() == true)
			{
			loader.getTileBoundingBox(tce.level, tce.x, tce.y, b);

			// The outline is built in world coordinates as a closed four-sided line and then
			// mapped through trans before rendering.
			dg.clear();
			dg.newLine(b.x, b.y);
			dg.addLinearCurve(b.x + b.dx, b.y);
			dg.addLinearCurve(b.x + b.dx, b.y + b.dy);
			dg.addLinearCurve(b.x, b.y + b.dy);
			dg.addLinearCurve(b.x, b.y);
			trans.transformGeometry(dg, dg_trans);
			re.renderGeometry(dg_trans);

			p.x = b.x;
			p.y = b.y + b.dy;
			// The label is placed at corner (b.x, b.y + b.dy), offset by 5 and 15 after
			// transformation, and only when that corner transforms successfully.
			if (trans.transform(p) == true)
				{
				String s = "("+tce.level+","+tce.x+","+tce.y+")";
				MosaicElevationTile tile = (MosaicElevationTile)loader.getTile(tce.level, tce.x, tce.y);
				// The label status reads "null" when the loader has no tile for the slot and
				// "loading" while its data is absent. When the returned tile belongs to another
				// level, the label shows an arrow to that tile's coordinates.
				if (tile == null)
					{
					s += " null";
					}
				else if (tile.data == null)
					{
					s += " loading";
					}
				else if (tile.level != tce.level)
					{
					s += " -> ("+tile.level+","+tile.x+","+tile.y+")";
					}

				re.setFont(RenderFont.ARIAL10);
				re.renderString(s, p.x + 5, p.y + 15);
				}
			}

		// Both geometries came from DoubleGeometry.allocate and are handed back here.
		dg.recycle();
		dg_trans.recycle();
		}

	public void dispose()
		{
		loader.dispose();
		}
	}
