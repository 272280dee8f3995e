package com.galrodor.map.geomap.test.benchmark;

/**
 * An element allocated in the allocation benchmark (AllocThread.create).
 */
public class AllocElement
{
}
