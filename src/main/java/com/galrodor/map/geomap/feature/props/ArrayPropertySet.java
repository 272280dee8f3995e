/*
 * Keeps a feature's named values as a flat list of name/value pairs and finds a name by a linear
 * search in indexOf. setProperty appends a new pair, replaces a value in place, or passes a null
 * value on to removeProperty, which closes the gap by shifting the later pairs down. The public
 * methods are synchronized on the set, and getPropertyNames hands out a copy of the names.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Keeps the properties in one array of alternating names and values, which is small for the few
 * properties a feature usually has. Lookups compare the names with equals().
 */
public class ArrayPropertySet implements PropertySet
{
    /**
     * Names sit at even indexes, each with its value at the next odd index; only the first size
     * slots are in use.
     */
    protected Object[] entries;
    /**
     * Counts array slots, not properties, so it is always even and twice the number of properties.
     */
    protected int size = 0;

    public ArrayPropertySet()
    { entries = new Object[8]; }

    /**
     * name_values holds name/value pairs: { "name", "Main Street", "lanes", "2" }. A pair with a
     * null value is skipped.
     */
    public ArrayPropertySet(String[] name_values)
    {
        // Leaves two spare slots beyond the pairs; with an odd length, the last name has no value
        // and the loop below leaves it out.
        entries = new Object[name_values.length + 2];
        for(int i = 0; i + 1 < name_values.length; i += 2)
        { setProperty(name_values[i], name_values[i + 1]); }
    }

    protected int indexOf(String name)
    {
        // Steps by two so only name slots are compared; the stored name is the receiver, so a null
        // argument matches nothing.
        for(int i = 0; i < size; i += 2)
        {
            if(entries[i].equals(name))
            { return(i); }
        }
        return(-1);
    }

    public synchronized Object getProperty(String name)
    {
        int i = indexOf(name);
        return((i < 0) ? null : entries[i + 1]);
    }

    /**
     * Replaces an existing value; a null value removes the property.
     */
    public synchronized void setProperty(String name, Object value)
    {
        if(value == null)
        {
            removeProperty(name);
            return;
        }
        int i = indexOf(name);
        if(i >= 0)
        {
            entries[i + 1] = value;
            return;
        }
        // Growth doubles the length and adds two: 8 slots become 18, then 38.
        if(size + 2 > entries.length)
        {
            Object[] e = new Object[entries.length * 2 + 2];
            System.arraycopy(entries, 0, e, 0, size);
            entries = e;
        }
        entries[size++] = name;
        entries[size++] = value;
    }

    public synchronized void removeProperty(String name)
    {
        int i = indexOf(name);
        if(i < 0)
        { return; }
        // Moves every later pair two slots down, so the remaining properties keep their insertion
        // order.
        System.arraycopy(entries, i + 2, entries, i, size - i - 2);
        size -= 2;
        // Clears the two freed slots so the array no longer refers to the removed name and value.
        entries[size] = null;
        entries[size + 1] = null;
    }

    /**
     * Enumerates a snapshot of the names, so the set may change while it is enumerated.
     */
    public synchronized Enumeration getPropertyNames()
    {
        // size / 2 is the number of pairs; copying the names here keeps later changes out of the
        // enumeration.
        final Object[] names = new Object[size / 2];
        for(int i = 0; i < names.length; i++)
        { names[i] = entries[2 * i]; }
        return(new Enumeration()
        {
            int pos = 0;
            public boolean hasMoreElements()
            { return(pos < names.length); }
            public Object nextElement()
            {
                if(pos >= names.length)
                { throw new NoSuchElementException(); }
                return(names[pos++]);
            }
        });
    }

    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer("{");
        for(int i = 0; i < size; i += 2)
        {
            if(i > 0)
            { sb.append(", "); }
            sb.append(entries[i]).append('=').append(entries[i + 1]);
        }
        return(sb.append('}').toString());
    }
}
