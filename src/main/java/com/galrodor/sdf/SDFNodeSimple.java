package com.galrodor.sdf;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
** The SDFNodeSimple is the lowest level of data/value storage of SDFProperties. A SDFProperties
** contain a list of names and values where the values can be strings, vectors (with
** SDFProperties as content) or other SDFProperties.
**
** SDFNodeSimple does not provide any comfortable methods to create or access values. This is done
** by the SDFNode class thats derived from SDFNodeSimple.
**
**  
*/
public class SDFNodeSimple {

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    // A container for the names and values. The keys are strings, the values can be
    // strings, vectors or SDFNodeSimple objects.
    private Hashtable entries = new Hashtable(3, 1.0f);

    // The resource (e.g. file name) this node was read from, or null.
    private String resource_string = null;

    // The line number inside the resource, or -1 if unknown.
    private int line_number = -1;
 
    // The namespace of the item. The namespace are names seperated by dot
    private String node_namespace = "";

    // The name of this item.
    private String name = "";

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Compare this object with another
    */
    public boolean equals(Object object) {
        // Only the entries are compared; name, namespace and resource position are ignored. Nested
        // nodes and vectors compare through their own equals().
        if(!(object instanceof SDFNodeSimple))
            return false;

        SDFNodeSimple props = (SDFNodeSimple)object;

        // both objects are not equals if the number of entries
        // are different
        if(props.entries.size()!=entries.size())
            return false;

        // both objects are equal if all entries are equal
        Enumeration keys = entries.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            // ok the other object does not contains a propertie with this name
            Object other_value = props.entries.get(key);
            // A Hashtable holds no null values, so null means the key is missing in the other
            // node.
            if(other_value==null)
                return false;

            Object own_value = entries.get(key);
            if(!other_value.equals(own_value))
                return false;
        }

        // both objects are equal ...
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Clones a value: vectors and nodes are cloned deeply, all other
    ** values are returned as they are
    */
    private static Object cloneObject(Object obj) {

        // Strings are immutable and returned as they are; vectors and nodes are copied
        // recursively.
        if(obj instanceof Vector)
            return cloneVector( (Vector)obj );

        else if(obj instanceof SDFNodeSimple)
            return ((SDFNodeSimple)obj).cloneSDFNodeBase();

        else
            return obj;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Method that clones a vector that contains properties
    */
    private static Vector cloneVector(Vector v) {
        int size = v.size();
        Vector result = new Vector(size);
        Object o;

        for(int co = 0; co<size; co++) {
            o = v.elementAt(co);
            // Nested vectors are copied too, so the result shares no vector or node with the
            // source.
            if(o instanceof SDFNodeSimple)
                o = ((SDFNodeSimple)o).cloneSDFNodeBase();
            else if(o instanceof Vector)
                o = cloneVector((Vector)o);
                
            result.addElement(o);
        }

        return result;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Create a new node that can be used as a clone of this node.
    ** Every class that wants to support cloneSDFNodeBase()
    ** have to overwrite this method to return a node of the correct
    ** destination class.
    */
    protected SDFNodeSimple createSDFNodeBase() {
        SDFNodeSimple simple;

        try {
            // The runtime class needs a public no-argument constructor; otherwise the trace is
            // printed and null is returned.
            simple = (SDFNodeSimple)getClass().newInstance();
        } catch(Exception e) {
            e.printStackTrace();
            simple = null;
        }

        return simple;
    }

    /**
    ** Clone this node and return the new version
    */
    public SDFNodeSimple cloneSDFNodeBase() {

        // create a new object that can be used as destination. Do not use
        // "new SDFNode()" to create this node!
        SDFNodeSimple result = createSDFNodeBase();

        // Entries go through put(), so cloned sub nodes get a namespace and name derived from the
        // clone. Name, namespace and resource position of this node are not copied.
        if(!this.entries.isEmpty()) {
            Enumeration keys = this.entries.keys();
            String key;
            Object o;

            while(keys.hasMoreElements()) {
                key = (String)keys.nextElement();

                o = this.entries.get(key);
                result.put(key, cloneObject(o));
            }
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Merges the given object into this object. Any existing properties will be overwritten.
    ** This method is like cloneSDFNodeBase() but the result is stored to
    ** this object
    */
    public void merge(SDFNodeSimple new_props) {

        // first check if there any properties to merge
        if(new_props.isEmpty())
            return;

        String key;
        SDFNodeSimple new_struct;
        Object new_object, org_object;

        // Keys of new_props win: an existing sub node is merged recursively, anything else is
        // replaced.
        Enumeration new_keys = new_props.getKeys();
        while(new_keys.hasMoreElements()) {
            key = (String)new_keys.nextElement();
            new_object = new_props.get(key);
            org_object = this.entries.get(key);

            // Strings and vectors are stored as they are; a vector is then shared with new_props,
            // and its nodes get namespaces derived from this node.
            if(new_object instanceof SDFNodeSimple) {
                // include substructure as new structure

                if(org_object instanceof SDFNodeSimple) {
                    // both structures do already exist. Now
                    // merge the sub structure
                    new_struct = (SDFNodeSimple)new_object;
                    // The existing sub node is merged in place and keeps its own name and
                    // namespace.
                    SDFNodeSimple org = (SDFNodeSimple)org_object;
                    org.merge(new_struct);
                } else {
                    // the 'lower' object is not a sdf object. Now clone
                    // the object into a new SDFNode and set it in this object.
                    new_struct = ((SDFNodeSimple)new_object).cloneSDFNodeBase();
                    // The new sub node is a clone, so this node does not share it with new_props.
                    put(key, new_struct);
                }
            } else {
                // simply put all other values
                put(key, new_object);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Get the name of the item.
    */
    public final String getName() {
        return name;
    }

    /**
    ** Set the name of the item
    */
    protected final void setName(String name) {
        // Sub nodes are not updated; their namespace still holds the old name.
        this.name = name;
    }

    /**
    ** Get the namespace of the node.
    */
    public final String getNamespace() {
        return node_namespace;
    }

    /**
    ** Set the namespace of the node
    */
    protected final void setNamespace(String ns) {
        // The change is pushed down: direct sub nodes get this node's full name as namespace, and
        // nodes in a vector under key k get fullname.k with the name [i]. Example: namespace "a",
        // name "b", vector key "c" gives namespace "a.b.c" and name "[0]" for its first node.
        node_namespace = ns;

        // and now correct the namespace export for all property values

        if(!this.entries.isEmpty()) {
            Enumeration keys = this.entries.keys();
            String key;
            Object o;

            while(keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                o = this.entries.get(key);

                if(o instanceof SDFNodeSimple) {
                    SDFNodeSimple prop = (SDFNodeSimple)o;
                    prop.setNamespace( getFullName() );
                    prop.setName(key);

                } else if(o instanceof Vector) {
                    Vector v = (Vector)o;
                    SDFNodeSimple sub_props;
                    Object o2;
                    for(int i = 0; i<v.size(); i++) {
                        o2 = v.elementAt(i);
                        if(o2 instanceof SDFNodeSimple) {
                            sub_props = (SDFNodeSimple)o2;
                            sub_props.setNamespace( getFullName() + "." + key );
                            sub_props.setName( "[" + i + "]" );
                        }
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Removes the namespace and the resource name from this node
    ** and all sub nodes
    */
    public final void minimize() {

        // Name and line number are kept, so getFullName() returns just the name afterwards.
        node_namespace = "";
        resource_string = null;

        // and now minimize all sub nodes

        if(!this.entries.isEmpty()) {
            Enumeration keys = this.entries.keys();
            String key;
            Object o;

            while(keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                o = this.entries.get(key);

                if(o instanceof SDFNodeSimple) {
                    SDFNodeSimple prop = (SDFNodeSimple)o;
                    prop.minimize();

                } else if(o instanceof Vector) {
                    Vector v = (Vector)o;
                    SDFNodeSimple sub_props;
                    Object o2;
                    for(int i = 0; i<v.size(); i++) {
                        o2 = v.elementAt(i);
                        if(o2 instanceof SDFNodeSimple) {
                            sub_props = (SDFNodeSimple)o2;
                            sub_props.minimize();
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Generate the exported name of the node by concatenating the
    ** node_namespace and name.
    */
    public final String getFullName() {

        // Example: namespace "a.b" and name "c" give "a.b.c"; an empty or null namespace gives
        // just "c".
        if(node_namespace==null || node_namespace.length()==0)
            return name;
        else
            return node_namespace + "." + name;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Enumerate all available keys in this item.
    */
    public final Enumeration getKeys() {
        // Live enumeration over the Hashtable, in no defined order.
        return entries.keys();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Enumerate all objects in this item
    */
    public final Enumeration getElements() {
        return entries.elements();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Check if this item is empty
    */
    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Return the number of entries in this structure
    */
    public final int getSize() {
        return entries.size();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Set the origin resource information (filename) and
    ** the line number if available
    */
    public final void setRessourcePosition(String argResourceString, int argLineNumber) {

        resource_string = argResourceString;
        line_number = argLineNumber;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Get the resource name and optional the linenumber in the form
    ** <resource-name>[:<linenumber>] or an empty string if no
    ** resource information is available.
    */
    public final String getRessourcePosition() {

        // Examples: "map.sdf" and 12 give "map.sdf:12"; no resource with 12 gives "12"; neither
        // gives "".
        if(resource_string!=null)
            return line_number>=0 ? (resource_string + ":" + line_number) : resource_string;
        else
            return line_number>=0 ? Integer.toString(line_number) : "";
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Logs and throws an exception with the given message, extended by
    ** the full name of this node and its resource position.
    */
    public final void throwException(String argMsg)
    throws
        Exception
    {
        // Always throws after logging, so callers do not continue past it. Example message: In
        // SDFNodeBase 'a.b': text (map.sdf:12).
        String msg = "In SDFNodeBase '" + getFullName() + "': " + argMsg;
        String position = getRessourcePosition();
        if(position.length()!=0)
            msg += " (" + position + ")";

        Debug.error(msg);
        throw new Exception(msg);
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Remove an entry from this object.
    ** The key is not interpreted as a path.
    */
    public final void remove(String key) {
        // A dotted key is not split, so only a direct entry with that literal key is removed.
        entries.remove(key);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Write a property at exactly the given location ignoring
    ** any filling of proxy structures etc.
    **
    ** You have to take care to not put invalid object types
    ** that otherwise may be created
    */
    public final void putHere(String key, Object value) {
        // No path splitting and no namespace or name update of the value; a null value makes
        // Hashtable throw a NullPointerException.
        entries.put(key, value);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Set an entry in this object. The value can be a String, SDFProperties or a Vector.
    **
    ** Objects of other types ar not guaranteed to be supported by all subclasses. A SDFNode
    ** for example will not support any other class than String, Vector and SDFNode.
    **
    ** It is allowed to hand over keys that use namespace.name [ or namespace.id] notation.
    ** The necessarry proxy objects will be generated automaticly.
     */
    public final void put(String key, Object value) {
        // Splits at the first dot: "a.b.c" goes to head "a" with tail "b.c", recursively.
        int index = key.indexOf(".");
        if(index==-1) {
            // no dot in the reference: no namespace path

            if(value==null) {
                // A null value removes the direct entry instead of storing it.
                entries.remove(key);
            } else {
                if(value instanceof SDFNodeSimple) {
                    SDFNodeSimple prop = (SDFNodeSimple)value;
                    // Storing a node re-parents it: its namespace becomes this node's full name. A
                    // node put in two places keeps the namespace of the last put.
                    prop.name = key;
                    prop.setNamespace( getFullName() );

                } else if(value instanceof Vector) {
                    Vector v = (Vector)value;
                    SDFNodeSimple sub_props;
                    Object o;
                    // Nodes inside a vector get fullname.key as namespace and their index as name,
                    // e.g. "[0]".
                    for(int i = 0; i<v.size(); i++) {
                        o = v.elementAt(i);
                        if(o instanceof SDFNodeSimple) {
                            sub_props = (SDFNodeSimple)o;
                            sub_props.setName( "[" + i + "]" );
                            sub_props.setNamespace( getFullName() + "." + key );
                        }
                    }
                }

                entries.put(key, value);
            }
        } else {
            // the key is something like 'key.rest' or 'key.id.rest'... where
            // 'key' may be a structure or another property item. There for it
            // has multiple parts where the first one must be extracted.
            String key_head = key.substring(0, index);
            String key_tail = key.substring(index + 1);
            // If the head holds a string or vector, this cast throws a ClassCastException.
            SDFNodeSimple sub_props = (SDFNodeSimple)entries.get(key_head);
            if(sub_props==null) {
                // There is no structure in the place defined by key_head.
                // Now create one
                try {
                    // A missing intermediate node is created with this node's class and attached
                    // through put() before the tail is stored.
                    sub_props = (SDFNodeSimple)getClass().newInstance();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                put(key_head, sub_props);
            }
            sub_props.put(key_tail, value);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Get an entry out of this object.
    **
    ** It is allowed to hand over keys that use namespace.name [ or namespace.id] notation.
     */
    public final Object get(String key) {
        int index = key.indexOf(".");
        if(index==-1) {

            // no dot in the reference: not namespace path
            return entries.get(key);

        } else {

            // the key is something like 'key.rest' or 'key.id.rest'... where
            // 'key' may be a structure or another property item. There for it
            // has multiple parts where the first one must be extracted.
            String key_head = key.substring(0, index);
            String key_tail = key.substring(index + 1);
            Object entry = get(key_head);
            if(entry==null)
                return null;

            else if(entry instanceof SDFNodeSimple) {
                SDFNodeSimple sub_props = (SDFNodeSimple)entry;
                return sub_props.get(key_tail);
            }

            // The head holds a string or vector, which a path cannot enter, so e.g. "a.0" with a
            // vector under "a" returns null, not an element.
            return null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
    ** Checks if an entry is in this object.
    **/
    public final boolean isDefined(String key) {
        // Accepts dotted paths, as get() does.
        return get(key)!=null;
    }


    /**
    ** Travers the sdf tree and search the next propertie with the given name.
    ** The nodes along the given namespace path are collected (this, this.a, this.a.b, ...)
    ** and then searched from the deepest node back up to this node.
    ** The first value found is returned.
    */
    public final Object getTraverseNamespace(String namespace, String name) {

        // Example: namespace "a.b" and name "x" look up a.b.x, then a.x, then x, and return the
        // first non-null value. The chain stops at the first segment that is missing or not a
        // node.
        SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
        tokenizer.reset(namespace, ".");
        SDFNodeSimple cur_node;
        Object sub_node;
        Object result;

        // all nodes that can be used to search for the property value
        // contained in 'namespace'
        // ( this, this.a, this.a.b, ... )
        Stack node_stack = new Stack();

        // generate a stack of all namespace nodes
        cur_node = this;
        node_stack.push(cur_node);

        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            sub_node = cur_node.entries.get(token);
            if(sub_node==null || sub_node instanceof SDFNodeSimple==false) {
                // if it's not a SDFNode: stop searching in trees
                break;
            }

            cur_node = (SDFNodeSimple)sub_node;
            node_stack.push(cur_node);
        }
        // The tokenizer is returned here, before the search, and not used afterwards.
        tokenizer.recycle();

        // now search for the name in the loaded tree
        while(node_stack.isEmpty()==false) {
            cur_node = (SDFNodeSimple)node_stack.pop();
            // name is resolved with get(), so it may itself be a dotted path.
            result = cur_node.get(name);
            if(result!=null)
                return result;
        }

        // no, data found
        return null;
    }


    /**
    **  Get a property as a SDFNode
    */
    public final SDFNodeSimple getSDFNodeBase(String property) throws Exception {
        Object value;

        // A missing property and a value of the wrong type both throw.
        value = get(property);
        if(value==null)
            throwException("property '" + property + "' not found");

        if(value instanceof SDFNodeSimple==false)
            throwException("property '" + property + "' is not substructured");

        return (SDFNodeSimple)value;
    }


    /** ------------------------------------------------------------------------- **/

    /**
    **  Get a property as a SDFNode or use a default value
    */
    public final SDFNodeSimple getSDFNodeBase(String property,SDFNodeSimple default_value) throws Exception {
        Object temp;
        SDFNodeSimple result;

        // The default is used only when the property is missing; a value of the wrong type still
        // throws.
        temp = get(property);
        if(temp==null)
            result = default_value;
        else {
            if(temp instanceof SDFNodeSimple==false)
                throwException("property '" + property + "' is not substructured");
            result = (SDFNodeSimple)temp;
        }

        return result;
    }

    /** ------------------------------------------------------------------------- **/

    /**
    **  Get a property as a vector
    */
    public final Vector getVector(String property) throws Exception {
        Object value;

        value = get(property);
        if(value==null)
            throwException("property '" + property + "' not found");

        if(value instanceof Vector==false)
            throwException("property '" + property + "' is not a vector");

        return (Vector)value;
    }

    /** ------------------------------------------------------------------------- **/

    /**
    **  Get a property as a vector or use a default value
    */
    public final Vector getVector(String property, Vector default_value) throws Exception {
        Object temp;
        Vector result;

        // As with nodes, the default covers only a missing property; a non-vector value throws.
        temp = get(property);
        if(temp==null)
            result = default_value;
        else {
            if(temp instanceof Vector==false)
                throwException("property '" + property + "' is not a vector");
            result = (Vector)temp;
        }

        return result;
    }

    /** ------------------------------------------------------------------------- **/

    /**
    ** Returns a string representation of this object
    */
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SDFWriter.write(out, this);
        } catch(Exception e) {
            e.printStackTrace();
            return "<error>";
        }

        // The bytes are decoded with the platform default charset; a write failure gives "<error>"
        // instead.
        return new String(out.toByteArray());
    }
}
