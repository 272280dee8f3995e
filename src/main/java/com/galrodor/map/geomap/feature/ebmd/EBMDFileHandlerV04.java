/*
 * Overrides the base handler's length hook so that each edge node's length is a single field of
 * config.edgeLengthSize bits, read from the shared reader. All other reading comes from
 * EBMDFileHandler.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;

/**
 * EBMD versions 0.0 to 0.4: no name block, edge lengths of Size.EdgeLength bits.
 */
public class EBMDFileHandlerV04 extends EBMDFileHandler
{
	public EBMDFileHandlerV04 (EBMDFeatureLoader loader, String fileName, BitReader reader)
	{
		super (loader, fileName, reader);
	}

	protected void readLength (EBMDFeatureNode node) throws IOException
	{
		node.length = reader.readIntBits (config.edgeLengthSize);
	}
}
