/*
 * Loads per-vehicle routing settings from CSV rows and answers routing queries for the vehicle
 * type selected in the held NavigationConfig. readProfiles fills a table that maps each vehicle
 * type to a VehicleInfo. Rows of category "types" store speed, oneway, ETA offset and u-turn data
 * per type code. Rows of category "costs" build one key=value profile string per optimization, and
 * that string embeds the type data already read for the same code. Every query method looks up the
 * current vehicle type through getVehicleInfo, so readProfiles must run first or the queries see
 * empty defaults.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.csv.CSVReader;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.geo.GeometryUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class EBMDNavigationProfile
{
	private static final String	TRACKING_TYPE_CODE = "tracking";
	private static final String	OFFROAD_TYPE_CODE = "offroad";
	/**
	 * Accepting the header label as a type code lets a header row pass the numeric check below
	 * without a warning.
	 */
	private static final String	TYPE_CODE_HEADER = "Type Code";

	/**
	 * Column meaning depends on the row category, which is why several indices share a value. On
	 * "types" rows, columns 4 to 8 hold oneway, ETA offset, speed and u-turn. On "costs" rows they
	 * hold radius, cost, network level, tolerance and crossing cost.
	 */
	private static final int	COLUMN_VEHICLE_TYPE = 0;
	private static final int	COLUMN_OPTIMIZATION = 1;
	private static final int	COLUMN_CATEGORY = 2;
	private static final int	COLUMN_TYPE_CODE = 3;
	private static final int	COLUMN_ONEWAY = 4;
	private static final int	COLUMN_RADIUS = 4;
	private static final int	COLUMN_COST_SPEED = 5;
	private static final int	COLUMN_SPEED = 7;
	private static final int	COLUMN_ETA_OFFSET = 6;
	private static final int	COLUMN_UTURN = 8;
	private static final int	COLUMN_NETWORK_LEVEL = 6;
	private static final int	COLUMN_NETWORK_LEVEL_TOLERANCE = 7;
	private static final int	COLUMN_COST_CROSSING = 8;

	/**
	 * setConfig copies into this owned object, while getConfig hands out the live instance, so a
	 * caller's later changes to it affect the next query.
	 */
	NavigationConfig navConfig = new NavigationConfig ();
	private Hashtable profiles = new Hashtable ();

	public EBMDNavigationProfile ()
	{
	}

	public void setConfig (NavigationConfig cfg)
	{
		this.navConfig.copyFrom (cfg);
	}

	public NavigationConfig getConfig ()
	{
		return this.navConfig;
	}

	/**
	 * Creates and stores an empty VehicleInfo on a miss, so querying an unknown vehicle type
	 * yields zero or false defaults and leaves an entry that toString later lists.
	 */
	private VehicleInfo getVehicleInfo (String vehicleType)
	{
		VehicleInfo vehicleInfo = (VehicleInfo)this.profiles.get (vehicleType);
		if (vehicleInfo == null)
		{
			vehicleInfo = new VehicleInfo ();
			this.profiles.put (vehicleType, vehicleInfo);
		}
		return vehicleInfo;
	}

	// reads the profiles from a CSV file
	public void readProfiles (String fileName) throws Exception
	{
		this.readProfiles (new CSVReader (fileName, false));
	}

	public void readProfiles (File file) throws Exception
	{
		this.readProfiles (new CSVReader (file, false));
	}

	public void readProfiles (InputStream in) throws Exception
	{
		this.readProfiles (new CSVReader (in, false));
	}

	/**
	 * Clears all previously loaded profiles before reading, so each call replaces rather than
	 * merges.
	 */
	public void readProfiles (CSVReader reader) throws Exception
	{
		this.profiles.clear ();

		StringBuffer buffer = new StringBuffer ();
		String vehicleType = null;
		String optimizationType = null;
		String category = null;
		String value;
		String typeCode;
		// These settings live outside the loop, so an empty cell keeps the value from the last row
		// that set it, even across vehicle types and categories.
		int onewayUsage = 0;
		double speed = 1.;
		double etaOffset = 0.;
		boolean uTurnAllowed = true;
		double radius = 0.;
		int networkLevel = 0;
		int networkLevelTolerance = 0;
		double cost_crossing = 0d;

		// Reading stops once nextRecord reports no fields.
		while (reader.nextRecord () > 0)
		{
			// read vehicle type
			value = reader.getData (EBMDNavigationProfile.COLUMN_VEHICLE_TYPE).trim ();
			// An empty cell in the first three columns inherits the previous row's value, so a
			// block of rows needs to name its vehicle, optimization and category only once.
			if (value.length () > 0)
				vehicleType = value;

			// read the optimization criteria
			value = reader.getData (EBMDNavigationProfile.COLUMN_OPTIMIZATION).trim ();
			if (value.length () > 0)
				optimizationType = value;

			// read the type code category
			value = reader.getData (EBMDNavigationProfile.COLUMN_CATEGORY).trim ();
			if (value.length () > 0)
				category = value;

			// Rows are skipped until all three context values have appeared at least once.
			if ((vehicleType == null) || (optimizationType == null) || (category == null))
				continue;

			// get the next type code.
			typeCode = reader.getData (EBMDNavigationProfile.COLUMN_TYPE_CODE).trim ();
			if (typeCode.length () == 0)
				continue;

			try
			{
				// The parse only validates the code. Any other non-integer code is warned about
				// and the row skipped, while integer codes are stored as their original text.
				if ((!typeCode.equals (EBMDNavigationProfile.OFFROAD_TYPE_CODE)) &&
					(!typeCode.equals (EBMDNavigationProfile.TRACKING_TYPE_CODE)) &&
					(!typeCode.equals (EBMDNavigationProfile.TYPE_CODE_HEADER)))
					Integer.parseInt (typeCode);
			}
			catch (Exception ex)
			{
				Debug.warning ("Router config: invalid type code '" + typeCode + "'");
				continue;
			}

			if (category.equals ("types"))
			{
				// get the oneway usage
				value = reader.getData (EBMDNavigationProfile.COLUMN_ONEWAY).trim ();
				if (value.length () > 0)
				{
					// Only "0" and "1" are accepted; other text logs an error and keeps the
					// previous oneway value.
					if (value.equals ("0"))
						onewayUsage = 0;
					else if (value.equals ("1"))
						onewayUsage = 1;
					else
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid oneway definition '" + value + "'");
				}

				// get the speed
				value = reader.getData (EBMDNavigationProfile.COLUMN_SPEED).trim ();
				if (value.length () > 0)
				{
					try
					{
						speed = Double.parseDouble (value);
						if (speed < 0.)
							throw new Exception ("no negative speed allowed");
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid speed definition '" + value + "'");
					}
				}

				// get the eta offset
				value = reader.getData (EBMDNavigationProfile.COLUMN_ETA_OFFSET).trim ();
				if (value.length () > 0)
				{
					try
					{
						etaOffset = Double.parseDouble (value);
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid eta offset definition '" + value + "'");
					}
				}

				// get the u-turn flag
				value = reader.getData (EBMDNavigationProfile.COLUMN_UTURN).trim ();
				if (value.length () > 0)
				{
					try
					{
						int uTurn = Integer.parseInt (value);
						// Any nonzero integer allows u-turns.
						uTurnAllowed = (uTurn != 0);
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid u-turn definition '" + value + "'");
					}
				}

				// A later "types" row with the same code for the same vehicle replaces the earlier
				// entry.
				VehicleInfo vehicleInfo = this.getVehicleInfo (vehicleType);
				vehicleInfo.addTypeCodeInfo (typeCode, new TypeCodeInfo (onewayUsage, speed, etaOffset, uTurnAllowed));
			}
			else if (category.equals ("costs"))
			{
				// get the radius
				value = reader.getData (EBMDNavigationProfile.COLUMN_RADIUS).trim ();
				if ((value != null) && (value.length () > 0))
				{
					try
					{
						radius = Double.parseDouble (value);
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid radius definition '" + value + "'");
					}
				}

				// get the cost
				double cost_speed = 0.;
				value = reader.getData (EBMDNavigationProfile.COLUMN_COST_SPEED).trim ();
				if ((value != null) && (value.length () > 0))
				{
					try
					{
						cost_speed = Double.parseDouble (value);
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid cost definition '" + value + "'");
					}
				}

				// get the network level
				value = reader.getData (EBMDNavigationProfile.COLUMN_NETWORK_LEVEL).trim ();
				if (value.length () > 0)
				{
					try
					{
						networkLevel = Integer.parseInt (value);
						if (networkLevel < 0)
							throw new Exception ("no negative levels allowed");
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid network level definition '" + value + "'");
					}
				}

				// get the network level tolerance
				value = reader.getData (EBMDNavigationProfile.COLUMN_NETWORK_LEVEL_TOLERANCE).trim ();
				if (value.length () > 0)
				{
					try
					{
						networkLevelTolerance = Integer.parseInt (value);
						if (networkLevelTolerance < 0)
							throw new Exception ("no negative levels allowed");
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid network level tolerance definition '" + value + "'");
					}
				}

				// get the crossing cost
				value = reader.getData (EBMDNavigationProfile.COLUMN_COST_CROSSING).trim ();
				if ((value.length () > 0))
				{
					try
					{
						cost_crossing = Double.parseDouble (value);
					}
					catch (Exception ex)
					{
						Debug.error ("Router config in line " + reader.getLineNumber () + ": invalid cost definition '" + value + "'");
					}
				}

				VehicleInfo vehicleInfo = this.getVehicleInfo (vehicleType);
				// Example: cost 5, type code 12 with speed 50 and ETA offset 0, level 2, tolerance
				// 1, radius 0, crossing 0 gives "c=5.0,tc=12,v=50.0,s=0.0,o=0,u=1,l=2,m=1,t=0.0".
				buffer.setLength (0);
				if (typeCode.equals (EBMDNavigationProfile.OFFROAD_TYPE_CODE))
				{
					// The offroad entry carries only its cost, with no type or network data.
					buffer.append ("offroad=").append (cost_speed);
				}
				else
				{
					buffer.append ("c=").append (cost_speed).append (',');
					// This adds nothing unless a "types" row for this code and vehicle was read
					// earlier, so "types" rows must precede the matching "costs" rows.
					vehicleInfo.writeTypeCodeInfo (buffer, typeCode);
					if (networkLevel >= 0)
						buffer.append (",l=").append (networkLevel);
					if (networkLevelTolerance >= 0)
						buffer.append (",m=").append (networkLevelTolerance);
					// The radius is written only when positive, so a zero radius is left out of
					// the string.
					if (radius > 0.)
						buffer.append (",r=").append (radius);
					if (cost_crossing >= 0d)
						buffer.append (",t=").append (cost_crossing);
				}
				// Each "costs" row adds its string and cost to the optimization named by the
				// current context.
				vehicleInfo.appendProfile (optimizationType, cost_speed, buffer.toString ());
			}
		}
	}

	public double getSpeed (String typeCode)
	{
		// Returns 0 when the current vehicle has no "types" entry for the code.
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getSpeed (typeCode);
	}

	public double getMaxSpeed ()
	{
		// The tracking type code's speed serves as the maximum speed, and its ETA offset serves as
		// the minimum accuracy below.
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getSpeed (EBMDNavigationProfile.TRACKING_TYPE_CODE);
	}

	public double getMinAccuracy ()
	{
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getEtaOffset (EBMDNavigationProfile.TRACKING_TYPE_CODE);
	}

	public String[] getAllowedTypeCodes ()
	{
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getAllowedTypeCodes ();
	}

	public String getAllowedTypeCodesString ()
	{
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getAllowedTypeCodesString ();
	}

	public boolean considerOnway ()
	{
		// Reads the oneway flag of the tracking entry and returns false when none was loaded.
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).considerOneway (EBMDNavigationProfile.TRACKING_TYPE_CODE);
	}

	public String getRoutingProfile (RoutingTask task)
	{
		// The offroad ETA offset becomes the smax limit, and the straight-line distance between
		// source and target selects any virtual cost added by VehicleInfo.getRoutingProfile.
		double etaOffset = this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getEtaOffset (EBMDNavigationProfile.OFFROAD_TYPE_CODE);
		final double dist = GeometryUtils.metricDistance (task.source.x, task.source.y, task.target.x, task.target.y);
		Debug.output ("routing profile: mode=" + this.navConfig.vehicleType + ", opt=" + this.navConfig.optType + ", distance=" + dist + "m");
		return this.getVehicleInfo (this.navConfig.getVehicleTypeString ()).getRoutingProfile (this.navConfig.getOptimizationString (), dist, etaOffset);
	}

	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();
		buffer.append ("current mode: ").append (this.navConfig.getVehicleTypeString ()).append ('\n');

		// Vehicles appear in Hashtable enumeration order, which is unspecified.
		Enumeration vk = this.profiles.keys ();
		while (vk.hasMoreElements ())
		{
			String vehicleType = (String)vk.nextElement ();
			buffer
					.append ("VEHILE ")
					.append (vehicleType)
					.append (":\n");
			VehicleInfo vehicleInfo = (VehicleInfo)this.profiles.get (vehicleType);
			vehicleInfo.toStringBuffer (buffer);
		}

		return buffer.toString ();
	}

	/**
	 * Prints one "Routing.<vehicle>_<optimization>=" line per optimization of every vehicle to
	 * standard output.
	 */
	private void dumpServerConfiguration ()
	{
		StringBuffer buffer = new StringBuffer ();

		Enumeration vk = this.profiles.keys ();
		while (vk.hasMoreElements ())
		{
			String vehicleType = (String)vk.nextElement ();
			VehicleInfo vehicleInfo = (VehicleInfo)this.profiles.get (vehicleType);
			vehicleInfo.dumpServerConfiguration (buffer, vehicleType);
			buffer.append ("\n");
		}

		System.out.println (buffer.toString ());
	}
}
