/*
 * Holds the directory data of one name index: its path, its name count and the position of its
 * root block.
 */
package com.galrodor.map.geomap.feature.smd;

/**
 * One name index of an SMD file: its path (for example "/default"), the number of names and the
 * file position of its root block.
 */
class NameIndexEntry
{
  String path = null;
  int    position = 0;
  int    name_num = 0;
}
