/*
 * Adds the name block to EBMD reading. readBlocks builds the name table once from the reader, and
 * readName then uses that table for each feature to turn a type id and a number into a property.
 * readBlocks must run before any readName: names stays null until then, and readName reads no bits
 * while it is null.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;

/**
 * EBMD version 0.5 adds the name block (EBMDNameFeatures) after the header, if
 * Block.NameFeatureIndex is true. Each feature then ends in a name flag bit and, when it is set,
 * the name type (Size.NameTypeBits) and the name's number in that type, which become a property
 * named after the type.
 */
public class EBMDFileHandlerV05 extends EBMDFileHandlerV04
{
	protected EBMDNameFeatures names = null;

	public EBMDFileHandlerV05 (EBMDFeatureLoader loader, String fileName, BitReader reader)
	{
		super (loader, fileName, reader);
	}

	protected void readBlocks () throws Exception
	{
		if (config.blockNameFeatureIndex)
		{
			names = new EBMDNameFeatures ();
			names.init (reader);
		}
	}

	protected void readName (EBMDFeature feature) throws Exception
	{
		if (names == null)
			return;
		// The flag bit is read only when a name table exists, so a file without the block has no
		// flag bit per feature.
		feature.nameExists = (reader.readIntBits (1) == 1);
		if (feature.nameExists)
		{
			int typeId = reader.readIntBits (config.nameTypeSize);
			// The width of the number depends on the type, so the type id must be read first.
			int index = reader.readIntBits (names.getNameBitSize (typeId));
			feature.target_feature.properties.setProperty (names.getNameType (typeId), names.getName (typeId, index));
		}
	}
}
