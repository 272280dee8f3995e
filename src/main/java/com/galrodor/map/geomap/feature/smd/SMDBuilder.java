package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.LoadStatusListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.sdf.SDFNode;

import java.io.File;

/**
 * This class provides a builder for SMD objects. A SMD object is created using
 * the following sequence of events:
 * <ul>
 * <li>Create an instance of this class using createSMDBuilder().
 * <li>Use the setter methods of this class for setting the parameters.
 * <li>Call {@link #startBuildup}.
 * <li>Add the features by calling {@link #addFeature} for each feature.
 * <li>Finish the buildup by calling {@link #finishBuildup}.
 * </ul>
 */
public abstract class SMDBuilder extends FeatureCollection {
	/**
	 * Instances are meant to come from createSMDBuilder; the superclass is given null.
	 */
	public SMDBuilder() {
		super(null);
	}

	/** creates a SMD builder for the currently supported format */
	public static SMDBuilder createSMDBuilder() throws Exception {
		// The default version must remain one handled by the switch below, otherwise this factory
		// always throws.
		return createSMDBuilder(196608);
	}

	/** creates a SMD builder for a format version given as a string */
	public static SMDBuilder createSMDBuilder( final String version ) throws Exception {
		// The string is converted with SMDLoader.versionStringToInt and then goes through the same
		// switch.
		return createSMDBuilder(SMDLoader.versionStringToInt(version));
	}

	/** creates a SMD builder for a specific format version */
	public static SMDBuilder createSMDBuilder( final int version ) throws Exception {
		// Only one format version has a builder; any other value ends in the exception.
		switch(version) {
			case 196608:
				return new SMDBuilder03();
		}
		// The version is turned back into its string form so the message matches what the string
		// factory accepts.
		throw new Exception("No smd builder available for version " + SMDLoader.versionIntToString(version));
	}

	/**
	 * Enables or disables the splitting of shapes for the features.
	 */
	public abstract void enableShapeSplitting( boolean enable );

	/**
	 * Finishes the buildup of the SMD object.
	 *
	 * @param listener provides access to the current load status
	 */
	public abstract void finishBuildup( LoadStatusListener listener ) throws Exception;

	/**
	 * Filters the added features spatially.
	 */
	public abstract void setClippingArea( BoundingBox clipping_bb );

	/** sets a feature converter */
	public abstract void setFeatureConverter( FeatureConverter converter );

	/**
	 * sets the output file for the SMD file data. This parameter is mandatory for
	 * a call to {@link #startBuildup startBuildup}.
	 */
	public abstract void setFile( File file );

	/**
	 * Sets a list of property names which will be filtered.
	 *
	 * @param property_names the list of properties
	 */
	public abstract void setPropertyFilter( String[] property_names );

	/**
	 * Sets a list of typecodes which will be included into the smd.
	 */
	public abstract void setTypecodeFilter( String[] typecodes );

	/** sets the desired precision of the SMD file */
	public abstract void setPrecision( double precision );

	/** Configures the name index */
	public abstract void setNameIndexConfig( SDFNode nodes );

	/** filters the added shapes */
	public abstract void setShapeFilter( ShapeFilter filter );

	/**
	 * This method can be used to define a spatial partitioning of the
	 * input data.
	 *
	 * @param names the partition names
	 */
	public abstract void setSpatialPartition( String[] names );

	/** starts the buildup of the SMD object */
	public abstract void startBuildup() throws Exception;
}
