/*
 * Typed view over SDFNodeSimple. Every typed getter goes through getValue, which accepts only
 * String values, and then parses with the Java number parsers. The setters store strings that
 * these getters parse back. Nested nodes and raw objects bypass getValue.
 */
package com.galrodor.sdf;

/**
 * SDFNodeSimple with typed access. Numbers and booleans are stored as strings and parsed on
 * access. The forms without a default throw when the key is missing or holds another kind of
 * value; the forms with a default return it in both cases. A string that does not parse as the
 * requested type always throws.
 */
public class SDFNode extends SDFNodeSimple {

  public SDFNode() {
  }

  // The string under key; null when missing or not a string, unless required (then it throws).
  private String getValue(String key, boolean required) throws Exception {
    // get comes from SDFNodeSimple; a nested node counts as not a string here.
    Object value = get(key);
    if(value instanceof String)
      return (String)value;
    if(required)
      throwException("property '" + key + "' " + (value==null ? "not found" : "is not a string value"));
    return null;
  }

  private String parseError(String key, String value, String type) {
    return "property '" + key + "' value '" + value + "' is not " + type;
  }

  public String getString(String key) throws Exception {
    return getValue(key, true);
  }

  public String getString(String key, String def) throws Exception {
    String value = getValue(key, false);
    return value==null ? def : value;
  }

  private int parseInteger(String key, String value) throws Exception {
    try {
      // Trimmed first, so " 12 " reads as 12; "3.5" and values beyond the int range throw.
      return Integer.parseInt(value.trim());
    } catch(NumberFormatException e) {
      throwException(parseError(key, value, "an integer"));
      // Not reached after throwException; Java still needs a return on this path.
      return 0;
    }
  }

  public int getInteger(String key) throws Exception {
    return parseInteger(key, getValue(key, true));
  }

  public int getInteger(String key, int def) throws Exception {
    String value = getValue(key, false);
    return value==null ? def : parseInteger(key, value);
  }

  public long getLong(String key, long def) throws Exception {
    String value = getValue(key, false);
    if(value==null)
      return def;
    try {
      // getLong has no required form; "12L" or a decimal point throws.
      return Long.parseLong(value.trim());
    } catch(NumberFormatException e) {
      throwException(parseError(key, value, "an integer"));
      return 0;
    }
  }

  private double parseDouble(String key, String value) throws Exception {
    try {
      return Double.parseDouble(value.trim());
    } catch(NumberFormatException e) {
      throwException(parseError(key, value, "a number"));
      return 0;
    }
  }

  public double getDouble(String key) throws Exception {
    return parseDouble(key, getValue(key, true));
  }

  public double getDouble(String key, double def) throws Exception {
    String value = getValue(key, false);
    return value==null ? def : parseDouble(key, value);
  }

  public float getFloat(String key, float def) throws Exception {
    String value = getValue(key, false);
    // Parsed as double and then narrowed, so "1e40" becomes float infinity instead of throwing.
    return value==null ? def : (float)parseDouble(key, value);
  }

  public boolean getBoolean(String key, boolean def) throws Exception {
    String value = getValue(key, false);
    if(value==null)
      return def;
    // Exact match without trimming: "True" or " true" throws.
    if(value.equals("true"))
      return true;
    if(!value.equals("false"))
      throwException(parseError(key, value, "true or false"));
    return false;
  }

  public SDFNode getSDFNode(String key) throws Exception {
    return (SDFNode)getSDFNodeBase(key);
  }

  public SDFNode getSDFNode(String key, SDFNode def) throws Exception {
    Object value = get(key);
    // A key holding a string returns def rather than throwing.
    return value instanceof SDFNode ? (SDFNode)value : def;
  }

  public Object getObject(String key) throws Exception {
    Object value = get(key);
    if(value==null)
      throwException("property '" + key + "' not found");
    return value;
  }

  /**
   * Unlike getString with a default, any stored type is returned, nested nodes included.
   */
  public Object getObject(String key, Object def) {
    Object value = get(key);
    return value==null ? def : value;
  }

  public SDFNode cloneSDFNode() {
    // Relies on cloneSDFNodeBase producing an SDFNode; otherwise the cast throws
    // ClassCastException.
    return (SDFNode)cloneSDFNodeBase();
  }

  public void setString(String key, String value) {
    put(key, value);
  }

  public void setInteger(String key, int value) {
    // Stored as decimal text, so getInteger and getString both read it back, for example 5 as "5".
    put(key, Integer.toString(value));
  }

  public void setBoolean(String key, boolean value) {
    // Writes exactly the two spellings getBoolean accepts.
    put(key, value ? "true" : "false");
  }
}
