/*
 * Decodes one EBMD file through a single BitReader. init reads the header into config and records
 * the bit position where the root tile starts. Each handleRequests call then walks the tile
 * quadtree recursively, seeking to each tile and decoding its features into one reused EBMDFeature
 * before building Feature objects. All reading depends on the shared reader's position. Subclasses
 * supply the version-specific blocks, edge lengths and names through the protected hooks, and
 * dispose releases the reader.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.IOException;

/**
 * Reads the features of one EBMD file. After the header (EBMDConfig) and the blocks that a version
 * adds (readBlocks) comes a quadtree of tiles over the header's box, the root tile first:
 * <pre>
 * tile:    feature count (32 bits), the features, then, while the depth is below Size.MaxTileDepth,
 *          the bit positions of the four sub tiles (Size.SubTileAddress bits each, 0 for none):
 *          south-west, south-east, north-west, north-east
 * feature: type index (Size.TypeCode bits), node count (Size.NodeBits), start x and y
 *          (Size.CoordinateX and Y bits, in 2^-bits parts of the box); with nodes, the bit sizes
 *          of the x and y steps (Size.EdgeNodeBits each, Size.AreaNodeBits for areas), then per
 *          node the x and y step (two's complement) and, if UseAttribute.Length, its length
 *          (readLength); last the version's name part (readName)
 * </pre>
 * A feature's id is its bit position in the file. Its shape follows the shape type of its type code:
 * "Point", "Line", anything else an area.
 */
public abstract class EBMDFileHandler
{
	protected EBMDFeatureLoader loader;
	protected String fileName;
	protected BitReader reader;
	protected EBMDConfig config = new EBMDConfig ();
	protected long rootTile = 0;

	/**
	 * Scratch decoding state reused for every feature. It is created in init once config knows the
	 * bit sizes, and cleanup resets it before each feature.
	 */
	private EBMDFeature ebmdFeature;

	public EBMDFileHandler (EBMDFeatureLoader loader, String fileName, BitReader reader)
	{
		this.loader = loader;
		this.fileName = fileName;
		this.reader = reader;
	}

	/**
	 * Reads the header and the version's blocks; the root tile follows them.
	 */
	public void init (SDFNode properties, StreamLocator locator) throws Exception
	{
		config.init (reader);
		ebmdFeature = new EBMDFeature (config);
		readBlocks ();
		// Must run after readBlocks, because the root tile starts where the last block ends.
		rootTile = reader.tellBit ();
	}

	/** Reads the blocks between header and root tile; none by default. */
	protected void readBlocks () throws Exception
	{
	}

	/** Reads the length of an edge into node.length. */
	protected abstract void readLength (EBMDFeatureNode node) throws IOException;

	/** Reads the name part of a feature into its properties; none by default. */
	protected void readName (EBMDFeature feature) throws Exception
	{
	}

	public void getBoundingBox (BoundingBox bb)
	{
		bb.setTo (config.bb);
	}

	/**
	 * Adds the features that match a request to the loader's collection, visiting only the tiles
	 * that meet a request's region. Features already in the collection are skipped.
	 */
	public void handleRequests (FeatureLoadRequest[] requests) throws Exception
	{
		FeatureCollection collection = loader.getFeatureCollection ();
		// The root tile covers the whole header box at depth 0. This relies on init having set
		// config and rootTile.
		readTile (rootTile, new BoundingBox (config.bb), 0, requests, collection);
	}

	private void readTile (long pos, BoundingBox box, int depth, FeatureLoadRequest[] requests, FeatureCollection collection)
		throws Exception
	{
		boolean wanted = false;
		// A request without bounding boxes wants every tile. One request meeting the box is enough
		// to read that tile.
		for (int i = 0; i < requests.length && !wanted; i++)
			wanted = (requests[i].bounding_boxes == null) || requests[i].bounding_boxes.intersects (box);
		// An abort request stops the descent at the next tile. Features already added stay in the
		// collection.
		if (!wanted || loader.isAbortRequest ())
			return;

		// Seeking is needed on every call, because the previous recursion left the reader
		// elsewhere in the file.
		reader.seekBit (pos);
		int num = reader.readIntBits (32);
		for (int f = 0; f < num; f++)
		{
			Feature feature = readFeature ();
			// Ids are bit positions, so a feature reached twice, through overlapping requests or
			// repeated calls, is added only once.
			if ((collection.getFeature (feature.id) == null) && matches (requests, feature))
				collection.addFeature (feature);
		}
		// Tiles at the maximum depth store no sub-tile addresses, so reading has to stop here.
		if (depth >= config.maxTileDepth)
			return;

		long[] subTiles = new long[4];
		// All four addresses are read before any recursion, because each recursive call seeks away
		// from them. The mask makes them unsigned.
		for (int i = 0; i < 4; i++)
			subTiles[i] = reader.readIntBits (config.subTileAddressSize) & 0xffffffffL;
		for (int i = 0; i < 4; i++)
		{
			if (subTiles[i] != 0)
			{
				// i % 2 selects the east half and i / 2 the north half. For a box at (0, 0) with
				// size 8, tile 3 (north-east) lies at (4, 4) with size 4.
				BoundingBox sub = new BoundingBox (box.x + (i % 2) * box.dx / 2, box.y + (i / 2) * box.dy / 2, box.dx / 2, box.dy / 2);
				readTile (subTiles[i], sub, depth + 1, requests, collection);
			}
		}
	}

	private static boolean matches (FeatureLoadRequest[] requests, Feature feature)
	{
		for (int i = 0; i < requests.length; i++)
		{
			if (requests[i].matches (feature))
				return true;
		}
		return false;
	}

	private Feature readFeature () throws Exception
	{
		EBMDFeature ef = ebmdFeature;
		ef.cleanup ();
		// The id is taken from the bit position before the type is read, so it marks the feature's
		// first bit.
		ef.id = loader.getFeatureId (fileName, reader.tellBit ());
		ef.type = reader.readIntBits (config.typeCodeSize);
		String type = config.getTypeCode (ef.type);
		String shapeType = config.getShapeType (type);
		boolean area = !"Point".equals (shapeType) && !"Line".equals (shapeType);

		// One coordinate unit is the box size divided by 2^bits. With dx 360 and 16 bits, a step
		// of 1 is 360/65536.
		double unitX = config.bb.dx / Math.pow (2, config.coordinateSizeX);
		double unitY = config.bb.dy / Math.pow (2, config.coordinateSizeY);
		int nodeNum = reader.readIntBits (config.nodeBitsSize);
		// Start coordinates are unsigned offsets from the box corner, hence the 32-bit mask.
		ef.start_x = config.bb.x + (reader.readIntBits (config.coordinateSizeX) & 0xffffffffL) * unitX;
		ef.start_y = config.bb.y + (reader.readIntBits (config.coordinateSizeY) & 0xffffffffL) * unitY;
		if (nodeNum > 0)
		{
			// Features without nodes store no step sizes. Areas take theirs from areaNodeBitsSize;
			// points and lines take theirs from edgeNodeBitsSize.
			int stepBits = area ? config.areaNodeBitsSize : config.edgeNodeBitsSize;
			ef.nodeBitSizeX = reader.readIntBits (stepBits);
			ef.nodeBitSizeY = reader.readIntBits (stepBits);
		}
		double x = ef.start_x;
		double y = ef.start_y;
		long length = 0;
		for (int n = 0; n < nodeNum; n++)
		{
			EBMDFeatureNode node = ef.addNode ();
			// Steps are relative, so each node's position accumulates from the start point.
			x += readStep (ef.nodeBitSizeX) * unitX;
			y += readStep (ef.nodeBitSizeY) * unitY;
			node.dest_x = x;
			node.dest_y = y;
			// Lengths are summed as they are read, then scaled by lengthUnit once at the end.
			if (config.attrUsed ("Length"))
			{
				readLength (node);
				length += node.length;
			}
		}

		Feature feature = new Feature (ef.id, type, null, new ArrayPropertySet ());
		// readName reaches the properties through target_feature, so target_feature must be set
		// before that call.
		ef.target_feature = feature;
		readName (ef);
		// A feature with no nodes becomes a point shape, whatever the shape type of its type code
		// says.
		if (nodeNum == 0)
			feature.setShape (new DoublePointShape (ef.start_x, ef.start_y));
		else
		{
			DoubleGeometryShape shape = new DoubleGeometryShape ();
			if (area)
				shape.newArea (ef.start_x, ef.start_y);
			else
				shape.newLine (ef.start_x, ef.start_y);
			for (int n = 0; n < ef.node_num; n++)
				shape.addLinearCurve (ef.nodeList[n].dest_x, ef.nodeList[n].dest_y);
			feature.setShape (shape);
		}
		if (config.attrUsed ("Length"))
			feature.properties.setProperty ("length", String.valueOf (length * ((config.lengthUnit > 0) ? config.lengthUnit : 1)));
		return feature;
	}

	/** A two's complement value of the given bit size. */
	private int readStep (int bits) throws IOException
	{
		int v = reader.readIntBits (bits);
		// Sign-extends the value. With 4 bits, 14 (binary 1110) has its top bit set and becomes 14
		// - 16 = -2. Values of 32 bits are already signed.
		return (bits > 0 && bits < 32 && (v & (1 << (bits - 1))) != 0) ? v - (1 << bits) : v;
	}

	public void dispose ()
	{
		// Clears the reused feature state and disposes the reader that init and handleRequests
		// read through.
		ebmdFeature.cleanup ();
		reader.dispose ();
	}

	public String toString ()
	{
		return "EBMD " + config.getVersion () + " " + fileName;
	}
}
