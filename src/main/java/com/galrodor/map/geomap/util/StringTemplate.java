/*
 * The constructor splits the template once into alternating texts and names. apply then joins the
 * texts with the values looked up for the names, taken either from a PropertySet or from a
 * Hashtable, and returns null at the first missing value.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.feature.props.PropertySet;

import java.util.Hashtable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Text with "{name}" placeholders, for example "http://host/{tileLevel}/{tileX}/{tileY}.png".
 * A "{" without a closing "}" is plain text.
 */
public class StringTemplate
{
	/** texts and parameter names alternate, starting with a text */
	Vector parts = new Vector();
	/**
	 * Distinct names in order of first use.
	 */
	Vector parameter_names = new Vector();

	public StringTemplate(String template)
	{
		int pos = 0;
		int open;
		int close;
		// Each pass takes the next "{" and the first "}" after it. For example, "a{b}c{d" gives
		// parts "a", "b", "c{d", and "x{a{b}" gives the name "a{b".
		while((open = template.indexOf('{', pos)) >= 0 && (close = template.indexOf('}', open)) >= 0){
			String name = template.substring(open + 1, close);
			parts.addElement(template.substring(pos, open));
			parts.addElement(name);
			if(!parameter_names.contains(name))
				parameter_names.addElement(name);
			pos = close + 1;
		}
		// The tail after the last placeholder is always added, possibly empty, so parts has an odd
		// size.
		parts.addElement(template.substring(pos));
	}

	/**
	 * Each name once, in the order of first use.
	 */
	public Enumeration getParameterNames()
	{
		return parameter_names.elements();
	}

	/**
	 * Returns null when a parameter has no value in the properties.
	 */
	public String apply(PropertySet properties)
	{
		return apply(properties, null);
	}

	/**
	 * Returns null when a parameter has no value in the table.
	 */
	public String apply(Hashtable params)
	{
		return apply(null, params);
	}

	String apply(PropertySet properties, Hashtable params)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < parts.size(); i++){
			String part = (String) parts.elementAt(i);
			// Even indexes hold texts and odd ones hold names.
			if(i % 2 == 0){
				buf.append(part);
				continue;
			}
			// properties is used when set; otherwise params is used and must then be non-null.
			Object value = (properties != null) ? properties.getProperty(part) : params.get(part);
			if(value == null)
				return null;
			// Values are appended through their toString.
			buf.append(value);
		}
		return buf.toString();
	}
}
