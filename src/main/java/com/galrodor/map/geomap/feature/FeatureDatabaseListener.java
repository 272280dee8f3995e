/*
 * Callback that receives FeatureDatabaseEvent notifications when loaders are added, removed or
 * initialized.
 */
package com.galrodor.map.geomap.feature;

public interface FeatureDatabaseListener
{
    public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event);
}
