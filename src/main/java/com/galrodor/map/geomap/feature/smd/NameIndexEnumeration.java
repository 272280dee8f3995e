/*
 * Walks an on-disk prefix tree of names depth first, yielding the names whose normalized prefix
 * matches a normalized pattern. A stack of NameIndexBlock objects, starting from root_pos, keeps
 * the walk's position, so each nextName call resumes where the last one stopped. Each block first
 * yields its delta-coded feature id list, then reads its child entries one at a time and pushes
 * only the children that can reach or lie under the pattern. nextName returns false once the stack
 * is empty.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

class NameIndexEnumeration implements NameEnumeration {
	DataReader reader = null;
	int root_pos = 0;
	String path = null;
	ObjectBuffer stack = new ObjectBuffer();
	String pattern = null;

	public NameIndexEnumeration( final DataReader reader, final int root_pos, final String path, final String prefix ) {
		this.reader = reader;
		this.root_pos = root_pos;
		this.path = path;
		pattern = SMDNameIndex.normalize(prefix);
		NameIndexBlock buffer = new NameIndexBlock(reader, root_pos, "", "");
		stack.addObject(buffer);
	}

	public boolean nextName( final Name name ) {
		for(;;) {
			if(stack.size == 0) {
				// end of data
				return false;
			}

			NameIndexBlock block = (NameIndexBlock) stack.obj[stack.size-1];
			final int prefix_length = block.norm_prefix.length();
			final int pattern_length = pattern.length();
			// Ids occupy the start of a block up to ids_size, so they are consumed at most once
			// per block.
			if(block.position < block.ids_size) {
				// extract names
				if(name.featureIds == null || name.featureIds.length < block.ids_size) {
					name.featureIds = new long[block.ids_size];
				}
				name.featureIdsNum = 0;
				int id = 0;
				while(block.position < block.ids_size) {
					// Ids are stored as differences, so stored values 3, 2 and 5 decode to 3, 5
					// and 10.
					id = id + NumberCompressorV2.readCompressedUInt(block);
					name.featureIds[name.featureIdsNum] = id;
					name.featureIdsNum++;
				}
				name.value = block.prefix;
				// a first id of -1 marks a shortcut block
				block.isShortcut = name.featureIds[0] == -1L;

				// A block longer than the pattern always yields, with no ids if it is a shortcut.
				// An equal-length block yields normally, or, as a shortcut, only when real ids
				// follow the marker: [-1, 7, 9] becomes [7, 9]. A shorter block yields nothing and
				// moves on to its children.
				if(pattern_length < prefix_length) {
					if(block.isShortcut) { name.featureIdsNum = 0; }
					// Text after '#' becomes the extension: "Main#x" gives value "Main" and
					// extension "x".
					int sep = name.value.indexOf('#');
					if(sep >= 0) {
						name.extension = name.value.substring(sep+1);
						name.value = name.value.substring(0, sep);
					}
					else {
						name.extension = null;
					}
					return true;
				}
				else if(pattern_length == prefix_length) {
					if(!block.isShortcut) {
						int sep = name.value.indexOf('#');
						if(sep >= 0) {
							name.extension = name.value.substring(sep+1);
							name.value = name.value.substring(0, sep);
						}
						else {
							name.extension = null;
						}
						return true;
					}
					else {
						if(name.featureIdsNum >= 2) {
							name.featureIdsNum--;
							for(int i=0; i<name.featureIdsNum; i++) {
								name.featureIds[i] = name.featureIds[i+1];
							}
							int sep = name.value.indexOf('#');
							name.extension = sep >= 0 ? name.value.substring(sep+1) : null;
							if(sep >= 0) { name.value = name.value.substring(0, sep); }
							return true;
						}
					}
				}
			}

			// read sub nodes
			boolean skipChildren;
			// Entries of a shortcut block deeper than the pattern are still read, which advances
			// the position, but nothing is pushed.
			if(block.isShortcut && pattern_length < prefix_length) {
				skipChildren = true;
			}
			else {
				skipChildren = false;
			}

			// Each child entry holds a suffix and a size; child blocks lie back to back from
			// next_block, so offsets accumulate. When the entries run out, the block is popped.
			if(block.position < block.size) {
				final String sub_prefix = block.prefix + NumberCompressorV2.readCompressedString(block);
				final String norm_sub_prefix = SMDNameIndex.normalize(sub_prefix);
				final int sub_size = NumberCompressorV2.readCompressedUInt(block);
				final int next_block = block.next_block;
				block.next_block += sub_size;
				if(!skipChildren) {
					// With pattern "ber", a child "be" is pushed because the pattern starts with
					// it, while "bo" is not; once the parent is as long as the pattern, every
					// child is pushed.
					if(
						block.norm_prefix.length() >= pattern.length() ||
						(norm_sub_prefix.length() < pattern.length() ?
							pattern.startsWith(norm_sub_prefix) : norm_sub_prefix.startsWith(pattern)
						)
					) {
						NameIndexBlock sub_block = new NameIndexBlock(reader, next_block, sub_prefix, norm_sub_prefix);
						stack.addObject( sub_block );
					}
				}
			}
			else {
				// end of block
				stack.size--;
			}
		}
	}
}
