/*
 * Collects one vehicle type's settings in two tables. One maps type codes to TypeCodeInfo, filled
 * through addTypeCodeInfo. The other maps optimization names to OptimizationInfo, filled through
 * appendProfile. getRoutingProfile combines an optimization's profile with distance-dependent
 * extras. The allowed-code array and string are cached and rebuilt only after addTypeCodeInfo
 * clears them.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Enumeration;
import java.util.Hashtable;

class VehicleInfo
{
	private Hashtable typeCodeInfos = new Hashtable ();
	private Hashtable optimizationInfos = new Hashtable ();

	/**
	 * Caches built on first request and reset whenever a type code is added.
	 */
	private String[] allowedTypeCodes = null;
	private String allowedTypeCodesString = null;

	public VehicleInfo ()
	{
	}

	/**
	 * Creates and stores an empty OptimizationInfo on a miss, so asking for an unknown
	 * optimization registers it.
	 */
	private OptimizationInfo getProfileInfo (String optType)
	{
		OptimizationInfo optInfo = (OptimizationInfo)this.optimizationInfos.get (optType);
		if (optInfo == null)
		{
			optInfo = new OptimizationInfo ();
			this.optimizationInfos.put (optType, optInfo);
		}
		return optInfo;
	}

	/**
	 * The lookups below return false or 0 for a type code that was never added.
	 */
	public boolean considerOneway (String typeCode)
	{
		TypeCodeInfo typeCodeInfo = (TypeCodeInfo)this.typeCodeInfos.get (typeCode);
		return (typeCodeInfo == null) ? false : typeCodeInfo.considerOneway ();
	}

	public double getSpeed (String typeCode)
	{
		TypeCodeInfo typeCodeInfo = (TypeCodeInfo)this.typeCodeInfos.get (typeCode);
		return (typeCodeInfo == null) ? 0. : typeCodeInfo.getSpeed ();
	}

	public double getEtaOffset (String typeCode)
	{
		TypeCodeInfo typeCodeInfo = (TypeCodeInfo)this.typeCodeInfos.get (typeCode);
		return (typeCodeInfo == null) ? 0. : typeCodeInfo.getEtaOffset ();
	}

	public void addTypeCodeInfo (String typeCode, TypeCodeInfo typeCodeInfo)
	{
		this.typeCodeInfos.put (typeCode, typeCodeInfo);
		this.allowedTypeCodes = null;
		this.allowedTypeCodesString = null;
	}

	public void writeTypeCodeInfo (StringBuffer buffer, String typeCode)
	{
		TypeCodeInfo typeCodeInfo = (TypeCodeInfo)this.typeCodeInfos.get (typeCode);
		if (typeCodeInfo != null)
		{
			buffer.append ("tc=").append (typeCode).append (',');
			typeCodeInfo.write (buffer);
		}
	}

	/**
	 * Example: ETA offset 0 at 30000 m appends "|smax=0.0", plus "|virtual=" followed by 0.8 times
	 * the optimization's max cost. Above 50000 m the factor is 0.6, and at 20000 m or less nothing
	 * is added.
	 */
	public String getRoutingProfile (String optType, double dist, double etaOffset)
	{
		OptimizationInfo optInfo = this.getProfileInfo (optType);
		String profile = optInfo.getProfile ();
		if (etaOffset >= 0.)
		{
			profile = profile + ("|smax=");
			profile = profile + (etaOffset);
		}
		if (dist > 50000.)
		{
			profile = profile + ("|virtual=");
			profile = profile + (0.6 * optInfo.getMaxCost ());
		}
		else if (dist > 20000.)
		{
			profile = profile + ("|virtual=");
			profile = profile + (0.8 * optInfo.getMaxCost ());
		}
		return profile;
	}

	/**
	 * Array order follows Hashtable key enumeration and can differ from file order.
	 */
	public String[] getAllowedTypeCodes ()
	{
		if (this.allowedTypeCodes == null)
		{
			final int size = this.typeCodeInfos.size ();
			this.allowedTypeCodes = new String[size];
			Enumeration tcie = this.typeCodeInfos.keys ();
			for (int co = 0; co < size; ++co)
				this.allowedTypeCodes[co] = (String)tcie.nextElement ();
		}
		return this.allowedTypeCodes;
	}

	/**
	 * Example: codes 12 and 14, both oneway, give "types=12,14|oneway=true". One code without
	 * oneway makes the whole string false. With no codes the result is just "|oneway=true".
	 */
	public String getAllowedTypeCodesString ()
	{
		if (this.allowedTypeCodesString == null)
		{
			String[] typeCodes = this.getAllowedTypeCodes ();
			StringBuffer buffer = new StringBuffer ();
			boolean considerOneway = true;
			if (typeCodes != null)
			{
				for (int co = 0; co < typeCodes.length; ++co)
				{
					if (co > 0)
						buffer.append (',');
					else
						buffer.append ("types=");
					buffer.append (typeCodes[co]);

					if ((considerOneway) && (considerOneway (typeCodes[co])))
						considerOneway = true;
					else
						considerOneway = false;
				}
				if (considerOneway)
					buffer.append ("|oneway=true");
				else
					buffer.append ("|oneway=false");
			}
			this.allowedTypeCodesString = buffer.toString ();
		}
		return this.allowedTypeCodesString;
	}

	public void appendProfile (String optType, double cost, String profile)
	{
		this.getProfileInfo (optType).appendProfile (cost, profile);
	}

	public void toStringBuffer (StringBuffer buffer)
	{
		buffer.append ("  TYPES:\n");

		Enumeration tcie = this.typeCodeInfos.keys ();
		while (tcie.hasMoreElements ())
		{
			String typeCode = (String)tcie.nextElement ();
			TypeCodeInfo typeCodeInfo = (TypeCodeInfo)this.typeCodeInfos.get (typeCode);
			buffer
					.append ("    ")
					.append (typeCode)
			;
			buffer.append (": ");
			typeCodeInfo.toStringBuffer (buffer);
			buffer.append ('\n');
		}

		buffer.append ("  OPTIMIZATIONS:\n");

		Enumeration oie = this.optimizationInfos.keys ();
		while (oie.hasMoreElements ())
		{
			String optType = (String)oie.nextElement ();
			OptimizationInfo optInfo = (OptimizationInfo)this.optimizationInfos.get (optType);
			buffer
					.append ("    ")
					.append (optType)
			;
			buffer.append (": ");
			optInfo.toStringBuffer (buffer);
			buffer.append ('\n');
		}
	}

	/**
	 * Writes one "Routing.<vehicle>_<optimization>=" line per optimization into the caller's
	 * buffer.
	 */
	public void dumpServerConfiguration (StringBuffer buffer, String vehicleType)
	{
		Enumeration oie = this.optimizationInfos.keys ();
		while (oie.hasMoreElements ())
		{
			String optType = (String)oie.nextElement ();
			OptimizationInfo optInfo = (OptimizationInfo)this.optimizationInfos.get (optType);
			buffer.append ("Routing.");
			buffer.append (vehicleType);
			buffer.append ("_");
			buffer.append (optType);
			buffer.append ("=");
			optInfo.toStringBuffer (buffer);
			buffer.append ("\n");
		}
	}
}
