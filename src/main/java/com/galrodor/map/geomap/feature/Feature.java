/*
 * Holds one map feature: id, type, source, a Shape, a PropertySet, per-segment property sets and a
 * bit set of flags. The setters and the constructor that takes a shape and properties replace null
 * with shared empty instances, so readers need no null checks. The public fields can still be
 * assigned null directly. The level is stored both as FLAG_HAS_LEVEL and as an IntHolder under the
 * "level" property, and setLevel updates the two together.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.holder.IntHolder;

public class Feature
{
	public static final int FLAG_CHANGEABLE			= 0x00000001;
	public static final int FLAG_PROPERTIES_CHANGED	= 0x00000002;
	public static final int FLAG_SHAPE_CHANGED		= 0x00000004;
	public static final int FLAG_HAS_LEVEL			= 0x00000008;
	public static final int FLAG_MARKED				= 0x00000010;

	public static final String PROPERTY_KEY_LEVEL	= "level";
	
	/**
	 * Marks a feature without an identifier; the no-argument constructor starts with it.
	 */
	public static final long NO_ID = -1;

	public String				source					= null;
	public long 				id						= NO_ID;
	public String				type					= null;
	public Shape 				shape					= null;
	public PropertySet			properties				= null;
	public PropertySet[]		segmentProperties		= null;
	public int					flags					= 0;

	public Feature()
	{
		id			= NO_ID;
		type		= null;
		shape		= EmptyShape.INSTANCE;
		properties	= EmptyPropertySet.INSTANCE;
	}
	
	public Feature(
			long			id,
			String			type,
			Shape 			shape,
			PropertySet 	properties)
	{
		this.id 		= id;
		this.type		= type;
		setShape(shape);
		setProperties(properties);
	}
	
	public Shape getShape()
	{
		return shape;
	}
	
	public void setShape(Shape shape)
	{
		if (shape != null)
			this.shape = shape;
		else
			this.shape = EmptyShape.INSTANCE;
	}
	
	public PropertySet getProperties()
	{
		return properties;
	}
	
	public void setProperties(PropertySet properties)
	{
		if (properties != null)
			this.properties = properties;
		else
			this.properties = EmptyPropertySet.INSTANCE;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		result += "id: " + id + "\n";
		result += "type: " + type + "\n";
		result += "flags: 0x" + Integer.toHexString(flags) + "\n";
		result += "properties: " + properties + "\n";
		result += "geometry: " + shape + "\n";
		return result;
	}
	
	public void setFlags(int flags)
	{
		// ORs the given bits in and never clears others; for example, flags 0x1 with setFlags(0x4)
		// gives 0x5.
		this.flags |= flags;
	}
	
	public void removeFlags(int flags)
	{
		// For example, 0x5 with removeFlags(0x1) gives 0x4.
		this.flags &= ~flags;
	}
	
	public boolean isChangeable()
	{
		// A feature needs both the flag and a DoubleRefGeometryShape; a flagged feature with
		// another shape reports false.
		return (flags & FLAG_CHANGEABLE) != 0 &&
				this.shape instanceof DoubleRefGeometryShape;
	}
	
	public boolean changed()
	{
		return (flags &
				(FLAG_PROPERTIES_CHANGED | FLAG_SHAPE_CHANGED)) != 0;
	}
	
	public int getLevel()
	{
		// The level is 0 when the flag is unset, the properties are null or the property is
		// missing.
		if ((flags & FLAG_HAS_LEVEL) == 0)
			return(0);
		if (properties == null)
			return(0);
		Object levelObj = properties.getProperty(PROPERTY_KEY_LEVEL);
		// A level value of any type other than IntHolder makes this cast throw ClassCastException.
		return levelObj == null ? 0 : ((IntHolder)levelObj).value;
	}
	
	public void setLevel(int level)
	{
		if (level != 0)
		{
			setFlags(FLAG_HAS_LEVEL);
			// The shared EmptyPropertySet is swapped for a new ArrayPropertySet, so this write
			// does not land in the shared empty instance.
			if (properties == null || properties instanceof EmptyPropertySet)
				properties = new ArrayPropertySet();
			IntHolder intHolder = new IntHolder();
			intHolder.value = level;
			properties.setProperty(PROPERTY_KEY_LEVEL, intHolder);
		}
		else
		{
			// Level 0 clears the flag and removes the property rather than storing 0, and getLevel
			// still returns 0.
			removeFlags(FLAG_HAS_LEVEL);
			if (properties != null)
				properties.removeProperty(PROPERTY_KEY_LEVEL);
		}
	}
}
