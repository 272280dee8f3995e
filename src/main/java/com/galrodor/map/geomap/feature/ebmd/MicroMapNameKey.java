/*
 * Pairs a name key with its MicroMapAPI precompiled form, computed once at construction.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.MicroMapAPI;

class MicroMapNameKey
{
	public String key;
	public String precompiledKey;

	public MicroMapNameKey (String key)
	{
		this.key = key;
		this.precompiledKey = MicroMapAPI.precompileName (key);
	}
}
