/*
 * Reads a name table from a bit stream and looks up strings in it. init reads the section sizes
 * and one record per name type, giving each type's index entry width and where its index and
 * string data start. It then remembers the byte offset just past the header. A lookup seeks to the
 * type's index entry, reads that boundary and the next one, then seeks into the data block after
 * the index block and reads the bytes between them. The reader passed to init is kept and shared,
 * so every lookup moves its position, and init must run before any lookup.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

import java.io.IOException;

public class EBMDNameFeatures
{
	protected EBMDNameFeaturesTypeInfo[] typeInfos = null;

	private int indexSize;
	private int dataSize;
	private int offset;

	private BitReader reader;

	boolean skipNames = true;

	public EBMDNameFeatures(boolean skip)
	{
		skipNames = skip;
	}
	public EBMDNameFeatures()
	{
		this(true);
	}

	public void init(BitReader reader) throws Exception
	{
		this.reader = reader;

		int typeSize = reader.readIntBits(32);

		this.indexSize = reader.readIntBits(32);
		this.dataSize = reader.readIntBits(32);
		typeInfos = new EBMDNameFeaturesTypeInfo[typeSize];

		EBMDNameFeaturesTypeInfo info;

		for(int co=0;co<typeSize;co++)
		{
			info=new EBMDNameFeaturesTypeInfo();
			info.typeName = reader.readSmallString();
			info.indexBitSize = reader.readIntBits(8);
			info.indexStart = reader.readIntBits(32);
			info.indexEnd = reader.readIntBits(32);
			info.dataStart = reader.readIntBits(32);
			info.dataEnd = reader.readIntBits(32);

			// A negative index start marks a type with no names.
			if (info.indexStart >= 0)
			{
				// Index entries are boundaries, so there is one fewer name than entries. For
				// example, start 0, end 80 and width 16 give 80/16 - 1 = 4 names.
				info.nameSize = (!(info.indexBitSize > 1)?0:(info.indexEnd - info.indexStart) / info.indexBitSize - 1);
				info.nameBitSize = 0;
				// Finds the fewest bits that can hold the largest name number nameSize-1. With 4
				// names, 3>>0=3, 3>>1=1 and 3>>2=0 give 2 bits; with 1 name it stays 0.
				if (info.nameSize > 0)
					while ((info.nameSize - 1 >> info.nameBitSize) > 0)
						info.nameBitSize ++;
			}
			else
			{
				info.nameSize = 0;
				info.nameBitSize = 0;
			}
			typeInfos[co] = info;
		}

		// Byte position where the index block begins; the data block starts indexSize bytes later.
		offset = (int)(reader.tellBit() / 8);

		// Moves past both blocks, whose sizes are in bytes, so reading continues after the names;
		// lookups later seek back by absolute position.
		if (skipNames)
			reader.skipBits((indexSize + dataSize) * 8);
	}

	private EBMDNameFeaturesTypeInfo getTypeInfo(int typeId)
	{
		return typeInfos[typeId];
	}

	public int getNameBitSize(int typeId)
	{
		return getTypeInfo(typeId).nameBitSize;
	}

	public String getNameType(int typeId)
	{
		return getTypeInfo(typeId).typeName;
	}

	public int getNameTypeId(String typeName)
	{
		EBMDNameFeaturesTypeInfo ti;

		int size = typeInfos.length;
		for(int co=0;co<size;co++)
		{
			ti = typeInfos[co];
			if (ti.typeName.equals(typeName))
				return co;
		}

		// The first type with a matching name wins, and -1 means no type matched.
		return -1;
	}

	/**
	 * The returned pair holds an absolute byte position and a byte length, ready for
	 * getStringValue. Unlike getName, the reader is left where the reads ended.
	 */
	public IndexPair getStringPosition(IndexPair str_index) throws Exception
	{
		EBMDNameFeaturesTypeInfo info = getTypeInfo(str_index.index1);

		// Index
		int indexPos = offset * 8 + info.indexStart + str_index.index2 * info.indexBitSize;
		reader.seekBit(indexPos);

		// Index start and entry width are in bits. Each string spans from its entry to the next
		// entry, so an entry of 10 followed by 17 gives 7 bytes.
		int pos = reader.readIntBits(info.indexBitSize);
		int len = reader.readIntBits(info.indexBitSize)-pos;

		IndexPair index = new IndexPair();
		{
			index.index1 = offset + indexSize + info.dataStart+pos;
			index.index2 = len;
		}
		return index;
	}

	public String getStringValue(IndexPair str_index) throws Exception
	{
		// index1 is a byte position, so it is widened to long before converting it to bits.
		reader.seekBit(str_index.index1*8L);
		String value = reader.readString(str_index.index2);

		return value;
	}

	public String getName(int typeId, int index) throws Exception
	{
		String result=null;
		
		EBMDNameFeaturesTypeInfo info = getTypeInfo(typeId);
		// Saved so the caller's sequential decoding can resume after the lookup.
		long lastPos = reader.tellBit();

		// If an IOException occurs inside the lookup, the result stays null, and the reader
		// position is still restored below.
		try
		{
			// Index
			int indexPos = offset * 8 + info.indexStart + info.indexBitSize * index;
			reader.seekBit(indexPos);
			int from = reader.readIntBits(info.indexBitSize);
			int to = reader.readIntBits(info.indexBitSize);
			int len = to - from;
	
			// Data
			int dataPos = offset + indexSize + info.dataStart + from;
			reader.seekBit(dataPos * 8);
			result = reader.readString(len);
		}
		catch(IOException ex)
		{
		}
		
		try
			{reader.seekBit(lastPos);}
		catch(IOException ex)
		{
			Debug.error("BitReader: could not seek to "+lastPos);
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	public String toString()
	{
		String result = "";

		for(int co=0;co<typeInfos.length;co++)
		{
			result += co + ":  ";
			result += typeInfos[co].toString();
			result += "\n";
		}

		return result;
	}

	/**
	 * One type's entry from the header. The index bounds are bit offsets after the header, and
	 * dataStart is a byte offset into the data block.
	 */
	class EBMDNameFeaturesTypeInfo
	{
		String typeName;
		int indexBitSize;
		int indexStart;
		int indexEnd;
		int dataStart;
		int dataEnd;
		int nameSize;
		int nameBitSize;

		@Override
		public String toString()
		{
			String result = "";
			result += typeName + ":";
			result += " size=" + nameSize + " (" + nameBitSize + ")";
			result += " index=" + indexStart + "->" + indexEnd + " (" + indexBitSize + ")";
			result += " data=" + dataStart + "->" + dataEnd;
			return result;
		}
	}
}
