/*
 * A callback with a single method; implementations must accept a null address.
 */
package com.galrodor.android.geomap;

import android.location.Address;

/**
 * Receives the address that MapComponentAndroid.findAddress found, or null when there is none.
 */
public interface OnAndroidAddressListener
{
	public void onPostalAddress(Address address);
}
