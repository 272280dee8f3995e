package com.galrodor.map.geomap.util.table;

import com.galrodor.map.geomap.util.ObjectFilter;

import java.util.Enumeration;

/**
 * Hash table keyed by primitive long, with Object values and separate chaining. No method is
 * synchronized.
 */
public class LOHashtable
{

    /** The load factor for this hashtable. */
    private float loadFactor;
    /**
     * Capacity multiplier used on rehash: new capacity = old * increaseFactor + 1.
     */
    private float increaseFactor;

    /** The hash table data. */
    public LOHashtableEntry table[];

    /** The total number of entries in the hash table. */
    public int count;

    /** Rehashes the table when count reaches this threshold. */
    public int threshold;


    /**
    * Constructs a new, empty hashtable with a default capacity and load factor.
    */
    public LOHashtable() {
        this(101, 0.75f, 2.0f);
    }



    /**
    * Constructs a new, empty hashtable with the specified initial
    * capacity and default load factor.
    *
    * @param   initialCapacity   the initial capacity of the hashtable.
    */
    public LOHashtable(int initialCapacity) {
        this(initialCapacity, 0.75f,2.0f);
    }


    /**
    * Constructs a new, empty hashtable with the specified initial
    * capacity and the specified load factor.
    *
    * @param      initialCapacity   the initial capacity of the hashtable.
    * @param      loadFactor        the load factor of the hashtable.
    * @param      increaseFactor    the factor the capacity grows by on rehash.
    * @exception  IllegalArgumentException  if the initial capacity is less
    *             than or equal to zero, or if the load factor is less than
    *             or equal to zero.
    */
    public LOHashtable(int initialCapacity, float loadFactor, float increaseFactor) {
        if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
            throw new IllegalArgumentException();
        }
        this.loadFactor        = loadFactor;
        this.increaseFactor    = increaseFactor;
        table = new LOHashtableEntry[initialCapacity];
        // Example: the defaults give (int)(101 * 0.75) = 75. put grows the table once count
        // reaches this.
        threshold = (int)(initialCapacity * loadFactor);
    }


    /**
    * Returns the number of elements contained in the hashtable.
    *
    * @return  the number of elements contained in the hashtable.
    */
    public final int size() {
        return count;
    }


    /**
    * Tests if the hashtable contains no elements.
    *
    * @return  <code>true</code> if the hashtable contains no elements;
    *          <code>false</code> otherwise.
    */
    public final boolean isEmpty() {
        return count == 0;
    }


    /**
     * Used only by toString.
     */
    private final LongEnumeration keys() {
        return new LOKeyEnumerator(table);
    }


    /**
    * Returns an enumeration of the values in this hashtable.
    * Use the Enumeration methods on the returned object to fetch the elements
    * sequentially.
    *
    * @return  an enumeration of the values in this hashtable.
    */
    public final Enumeration elements()
    {
        return new LOValueEnumerator(table);
    }


    /**
    * Tests if some key maps into the specified value in this hashtable.
    * This operation is more expensive than the <code>containsKey</code>
    * method.
    *
    * @param      value   a value to search for.
    * @return     <code>true</code> if and only if some key maps to the
    *             <code>value</code> argument in this hashtable as
    *             determined by the <tt>equals</tt> method;
    *             <code>false</code> otherwise.
    */
    public final boolean contains(Object value) {
        LOHashtableEntry tab[] = table;
        // Walks every bucket, so the cost grows with capacity as well as with count.
        for (int i = tab.length ; i-- > 0 ;) {
            for (LOHashtableEntry e = tab[i] ; e != null ; e = e.next) {
                if (e.value.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    * Tests if the specified key is a key in this hashtable.
    *
    * @param   key   possible key.
    * @return  <code>true</code> if and only if the specified key
    *          is a key in this hashtable; <code>false</code> otherwise.
    * @see     #contains(Object)
    */
    public final boolean containsKey(long key) {
        LOHashtableEntry tab[] = table;
        // Folds the high 32 bits into the low ones. Clearing the sign bit keeps the index
        // non-negative. Example: key -1 folds to 0, and key 1L<<32 folds to 1. get, put, remove
        // and rehash must use the identical formula, or entries become unreachable.
        int hash = (int) (key ^ (key>>>32));
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (LOHashtableEntry e = tab[index] ; e != null ; e = e.next) {
            if ( e.key == key ) {
                return true;
            }
        }
        return false;
    }


    /**
    * Returns the value to which the specified key is mapped in this hashtable.
    *
    * @param   key   a key in the hashtable.
    * @return  the value to which the key is mapped in this hashtable;
    *          <code>null</code> if the key is not mapped to any value in
    *          this hashtable.
    */
    public final Object get(long key) {
        LOHashtableEntry tab[] = table;
        int hash = (int) (key ^ (key>>>32));
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (LOHashtableEntry e = tab[index] ; e != null ; e = e.next) {
            if ( e.key != key ) continue;
            return e.value;
        }
        return null;
    }

    /**
    * Rehashes the contents of the hashtable into a hashtable with a
    * larger capacity. This method is called automatically when the
    * number of keys in the hashtable exceeds this hashtable's capacity
    * and load factor.
    */
    protected final void rehash() {
        int oldCapacity = table.length;
        LOHashtableEntry oldTable[] = table;

        // Example: 101 * 2.0 + 1 gives 203, and the new threshold is (int)(203 * 0.75) = 152.
        int newCapacity = (int)((oldCapacity * increaseFactor) + 1);
        LOHashtableEntry newTable[] = new LOHashtableEntry[newCapacity];

        threshold  = (int)(newCapacity * loadFactor);
        table      = newTable;

        // Entries are relinked, not copied. Prepending reverses their order within a chain.
        for (int i = oldCapacity ; i-- > 0 ;) {
            for (LOHashtableEntry old = oldTable[i] ; old != null ; ) {
                LOHashtableEntry e = old;
                // Advance before e.next is overwritten below, or the rest of the old chain is
                // lost.
                old = old.next;

                int hash = (int) (e.key ^ (e.key>>>32));
                int index = (hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
    * Maps the specified key to the specified value in this hashtable.
    *
    * @param      key     the hashtable key.
    * @param      value   the value.
    * @return     the previous value of the specified key in this hashtable,
    *             or <code>null</code> if it did not have one.
    */
    public final Object put(long key, Object value) {
        LOHashtableEntry tab[] = table;
        int hash = (int) (key ^ (key>>>32));
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Object old;
        for (LOHashtableEntry e = tab[index] ; e != null ; e = e.next) {
            if ( e.key != key ) continue;
            old = e.value;
            e.value = value;
            return old;
        }
        // Only a new key can trigger growth. Replacing an existing key never rehashes.
        if (count >= threshold) {
            rehash();
            // tab and index refer to the old table, so the insert is redone against the new one.
            old = put(key, value);
        }
        else
        {
            LOHashtableEntry e = new LOHashtableEntry();
            e.key     = key;
            e.value   = value;
            // New entries go at the head of the chain.
            e.next    = tab[index];
            tab[index] = e;
            count++;
            old = null;
        }
        return old;
    }


    /**
    * Removes the key (and its corresponding value) from this
    * hashtable.
    *
    * @param   key   the key that needs to be removed.
    * @return  the value to which the key had been mapped in this hashtable,
    *          or <code>null</code> if the key did not have a mapping.
    */
    public final Object remove(long key) {
        LOHashtableEntry tab[] = table;
        int hash = (int) (key ^ (key>>>32));
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (LOHashtableEntry e = tab[index], prev = null ; e != null ; prev = e, e = e.next) {
            if ( e.key != key ) continue;
            if (prev != null) {
                prev.next = e.next;
            }
            else {
                tab[index] = e.next;
            }
            count--;
            return e.value;
        }
        return null;
    }

    /**
    * Removes all entries whose value is not kept by the given filter.
    *
    * @param   filter   decides which values stay in the hashtable.
    */
    public final void filter(ObjectFilter filter) {
        LOHashtableEntry tab[] = table;
        for (int i = tab.length; --i >= 0;)
        {
            // prev advances only past kept entries, so after an unlink it still points at the last
            // surviving one.
            for (LOHashtableEntry e = tab[i], prev = null; e != null; ) {
                if ( filter.keep(e.value) ) {
                    prev = e;
                }
                else {
                    if (prev != null) {
                        prev.next = e.next;
                    }
                    else {
                        tab[i] = e.next;
                    }
                    count--;
                }
                // This stays valid after an unlink, because the removed entry's next is left
                // untouched.
                e = e.next;
            }
        }
    }


    /**
    * Clears this hashtable so that it contains no keys.
    */
    public final void clear() {
        // Capacity and threshold are kept. Only the entries are dropped.
        LOHashtableEntry tab[] = table;
        for (int index = tab.length; --index >= 0; )
            tab[index] = null;
        count = 0;
    }

    /**
    * Creates a clone of this hashtable. A shallow copy of this
    * hashtable is created: the keys and values are not cloned.
    *
    * @return  a clone of the hashtable.
    */
    public final Object clone() {
        LOHashtable t = new LOHashtable();
        // Same length as the source, so every entry stays in its bucket without rehashing.
        t.table = new LOHashtableEntry[table.length];
        t.count = count;
        for (int i = table.length ; i-- > 0 ; )
        {
            if (table[i]!=null)
                t.table[i] = (LOHashtableEntry) table[i].clone();
            else
                t.table[i] = null;
        }
        return t;
    }


    /**
    * Returns a string representation of this <tt>Hashtable</tt> object
    * in the form of a set of entries, enclosed in braces and separated
    * by the ASCII characters "<tt>,&nbsp;</tt>" (comma and space). Each
    * entry is rendered as the key, an equals sign <tt>=</tt>, and the
    * associated element, where the <tt>toString</tt> method is used to
    * convert the key and element to strings.
    *
    * @return  a string representation of this hashtable.
    */
    public final String toString() {
        // The i-th key is paired with the i-th value, so both enumerators must walk the table in
        // the same order.
        int max = size() - 1;
        StringBuffer buf = new StringBuffer();
        LongEnumeration k = keys();
        Enumeration e = elements();
        buf.append("{");
        for (int i = 0; i <= max; i++) {
            String sKey = Long.toString(k.nextElement());
            String sValue = e.nextElement().toString();
            buf.append(sKey+"="+sValue);
            if (i < max) buf.append(", ");
        }
        buf.append("}");
        return buf.toString();
    }


}
