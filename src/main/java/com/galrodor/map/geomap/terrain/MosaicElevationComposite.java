/*
 * Combines several MosaicElevation databases into one tile source. The parts are those passed to
 * the constructor followed by any built from the configured "parts" nodes. Bounding box and tiling
 * are taken from the first part, while the level range is widened to cover all parts. A tile comes
 * from the first part, in that order, that yields data for its id, and cache clearing and disposal
 * reach every part as well as this object's own loader.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
* a composite of elevation databases.
*/
public class MosaicElevationComposite
	extends MosaicElevation
	{
	MosaicElevation[] elevations = null;

	public MosaicElevationComposite()
		{}

	public MosaicElevationComposite(MosaicElevation[] elevations)
		{
		this.elevations = elevations;
		}

	/**
	* initialize all TileLoader specific data
	*/
	protected void initTileLoaderData(SDFNode nd, StreamLocator locator)
		throws Exception
		{
		// Without a parts list, the constructor-supplied array is used unchanged.
		Vector v = nd.getVector("parts", null);
		if (v != null)
			{
			Vector x = new Vector();
			if (elevations != null)
				{
				for (int i = 0; i < elevations.length; ++i)
					{
					x.addElement(elevations[i]);
					}
				}
			for (int i = 0; i < v.size(); ++ i)
				{
				SDFNode part = (SDFNode)v.elementAt(i);
				try	{
					MosaicElevation elevation = (MosaicElevation)SDFUtil.getInstance(
						part, locator,
						MosaicElevation.class, TypeMappings.elevationTypes);
					x.add(elevation);
					}
				catch (Exception eee)
					{
					// A part that cannot be built is logged and skipped, so the remaining parts
					// still load.
					Debug.warning("could not load elevation part", eee);
					}
				}
			elevations = new MosaicElevation[x.size()];
			for (int i = 0; i < elevations.length; ++i)
				{
				elevations[i] = (MosaicElevation)x.elementAt(i);
				}
			}
		// An empty result, whether from no parts at all or from every part failing, aborts
		// initialization.
		if ((elevations == null) || (elevations.length == 0))
			nd.throwException("no elevation parts specified");

		MosaicElevation e = elevations[0];

		// Bounding box, tile size and level-zero tile counts come only from the first part; the
		// other parts' values for these fields are not consulted.
		bb.setTo(e.bb);
		levelMin = e.levelMin;
		levelMax = e.levelMax;
		tileWidth = e.tileWidth;
		tileHeight = e.tileHeight;
		levelZeroTileNumX = e.levelZeroTileNumX;
		levelZeroTileNumY = e.levelZeroTileNumY;

		int i;

		// The level range becomes the union of all parts, so parts with levels 0..10 and 3..14
		// give 0..14.
		for (i = 0; i < elevations.length; ++ i)
			{
			e = elevations[i];
			if (e.levelMin < levelMin)
				{
				levelMin = e.levelMin;
				}
			if (e.levelMax > levelMax)
				{
				levelMax = e.levelMax;
				}
			}
		}

	/**
	* load an elevation data tile from the first part that has it
	*/
	protected short[] loadElevationData(long id)
		throws Exception
		{
		// Part order sets priority. A part that throws or returns null passes the id on to the
		// next part, and null comes back when no part has the tile.
		for (int i = 0; i < elevations.length; ++i)
			{
			try	{
				short[] data = elevations[i].loadElevationData(id);
				if (data != null)
					return data;
				}
			catch (Exception e) {}
			}
		return null;
		}

	/**
	* clears all resources
	*/
	public void clearMemory()
		{
		// Parts are cleared before this object's own cached tiles.
		for (int i = 0; i < elevations.length; ++i)
			{
			elevations[i].clearMemory();
			}
		super.clearMemory();
		}

	/**
	* removes all tiles that are not in this bb.
	*/
	public void clearMemory(BoundingBox bb, double ppu)
		{
		for (int i = 0; i < elevations.length; ++i)
			{
			elevations[i].clearMemory(bb,ppu);
			}
		super.clearMemory(bb, ppu);
		}

	public void dispose()
		{
		// Here the own loader is disposed first, then each part.
		super.dispose();
		for (int i = 0; i < elevations.length; ++i)
			{
			elevations[i].dispose();
			}
		}
	}
