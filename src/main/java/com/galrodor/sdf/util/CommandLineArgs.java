/*
 * Splits a command line into named parameters, each with a list of values, kept in the order the
 * names first appear. The constructor walks the arguments once, with values pointing at the list
 * of the last name seen. The getters then read the params table and treat a missing name as having
 * no values.
 */
package com.galrodor.sdf.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Command line of the form --name value... --flag. An argument starting with "--" names a
 * parameter, the arguments after it are its values; a repeated name collects more values. A name
 * without values counts as set. Values before the first name are ignored.
 */
public class CommandLineArgs {

  /**
   * Keeps the order in which names first appear, since the Hashtable has no order.
   */
  private Vector names = new Vector();
  private Hashtable params = new Hashtable();

  public CommandLineArgs(String[] args) {
    // Stays null until the first "--" name, so leading values are dropped.
    Vector values = null;
    for(int i = 0; i<args.length; i++) {
      if(args[i].startsWith("--")) {
        // A bare "--" gives the empty name "".
        String name = args[i].substring(2);
        // A repeated name reuses its list: "--in a --out b --in c" gives in=[a, c].
        values = (Vector)params.get(name);
        if(values==null) {
          values = new Vector();
          params.put(name, values);
          names.addElement(name);
        }
      } else if(values!=null)
        values.addElement(args[i]);
    }
  }

  public int getParamCount() {
    return names.size();
  }

  public Enumeration getParamNames() {
    return names.elements();
  }

  public boolean isParamSet(String name) {
    return params.containsKey(name);
  }

  public int getParamValueCount(String name) {
    Vector values = (Vector)params.get(name);
    return values==null ? 0 : values.size();
  }

  public Enumeration getParamValues(String name) {
    Vector values = (Vector)params.get(name);
    // A missing name gives an empty enumeration, not null.
    return (values==null ? new Vector() : values).elements();
  }

  public String[] getParamValueArray(String name) {
    Vector values = (Vector)params.get(name);
    String[] result = new String[values==null ? 0 : values.size()];
    if(values!=null)
      values.copyInto(result);
    return result;
  }

  /** The first value, or null when the parameter is missing or has no value. */
  public String getParamValue(String name) {
    return getParamValueCount(name)>0 ? (String)((Vector)params.get(name)).elementAt(0) : null;
  }

  public int getParamValueInteger(String name) throws Exception {
    String value = getParamValue(name);
    if(value==null)
      throw new Exception("missing value of parameter --" + name);
    // A value that is not a number throws NumberFormatException.
    return Integer.parseInt(value);
  }

  public double getParamValueDouble(String name, double def) {
    String value = getParamValue(name);
    // The default is used only when the value is missing; a value that is not a number throws
    // NumberFormatException.
    return value==null ? def : Double.parseDouble(value);
  }
}
