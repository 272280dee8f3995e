/*
 * Overrides the length hook again. Each edge length is read as an exponent field followed by a
 * value field, and the value is shifted left by the exponent.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;

/**
 * EBMD version 0.6 is 0.5 with edge lengths as an exponent of Size.EdgeLengthDimension bits and a
 * value of Size.EdgeLengthValue bits: value * 2^exponent.
 */
public class EBMDFileHandlerV06 extends EBMDFileHandlerV05
{
	public EBMDFileHandlerV06 (EBMDFeatureLoader loader, String fileName, BitReader reader)
	{
		super (loader, fileName, reader);
	}

	protected void readLength (EBMDFeatureNode node) throws IOException
	{
		int dim = reader.readIntBits (config.lengthDimSize);
		// For example, exponent 3 and value 5 give 5 << 3 = 40. The exponent comes first in the
		// bit stream, so the two reads can't be swapped.
		node.length = reader.readIntBits (config.lengthValueSize) << dim;
	}
}
