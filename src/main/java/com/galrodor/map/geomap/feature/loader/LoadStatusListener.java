/*
 * Callback handed a LoadStatus each time a long job reports its progress.
 */
package com.galrodor.map.geomap.feature.loader;

/**
 * Receives the progress of a long running job such as SMDBuilder.finishBuildup.
 */
public interface LoadStatusListener
{
    public void handleLoadStatus(LoadStatus status);
}
