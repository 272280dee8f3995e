/*
 * Serializes an SDFNodeSimple tree to SDF text. write builds the whole text in a StringBuffer
 * first, through writeEntries and writeValue. These recurse through sub nodes and vectors and pass
 * the indent down, two spaces deeper per level; the text is encoded and written only at the end.
 * The package-private compact mode passes a null indent, which every step checks in order to leave
 * out spaces and line breaks.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.parser.Lexer;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes a node as SDF text (see SDFParserSimple), one entry per line, keys sorted, sub nodes
 * indented by two spaces. Strings are quoted with '"'; a string holding '"' cannot be written.
 * The text is encoded as ISO-8859-1, as the parser reads it.
 */
public class SDFWriter {

  public static void write(OutputStream out, SDFNodeSimple node) throws Exception {
    write(out, node, false);
  }

  static void write(OutputStream out, SDFNodeSimple node, boolean compact) throws Exception {
    StringBuffer buffer = new StringBuffer();
    writeEntries(buffer, node, compact ? null : "");
    out.write(buffer.toString().getBytes("ISO-8859-1"));
    out.flush();
  }

  // indent is null for the compact form, which has no spaces or line breaks at all.
  private static void writeEntries(StringBuffer buffer, SDFNodeSimple node, String indent) throws Exception {
    Vector keys = new Vector();
    for(Enumeration en = node.getKeys(); en.hasMoreElements(); )
      keys.addElement(en.nextElement());
    // Sorting makes the output independent of the order in which the node enumerates its keys.
    Collections.sort(keys);

    for(int i = 0; i<keys.size(); i++) {
      String key = (String)keys.elementAt(i);
      if(indent!=null)
        buffer.append(indent);
      // Empty keys, keys starting with '.' and non-identifiers are quoted; an empty bare key would
      // write nothing at all.
      if(key.length()>0 && key.charAt(0)!='.' && Lexer.isIdentifier(key))
        buffer.append(key);
      else
        writeString(buffer, key);
      if(indent!=null)
        buffer.append(' ');
      writeValue(buffer, node.get(key), indent);
      if(indent!=null)
        buffer.append('\n');
    }
  }

  private static void writeValue(StringBuffer buffer, Object value, String indent) throws Exception {
    String inner = indent==null ? null : indent + "  ";
    if(value instanceof SDFNodeSimple) {
      buffer.append(indent==null ? "{" : "{\n");
      writeEntries(buffer, (SDFNodeSimple)value, inner);
      if(indent!=null)
        buffer.append(indent);
      buffer.append('}');
    } else if(value instanceof Vector) {
      Vector vec = (Vector)value;
      buffer.append('[');
      for(int i = 0; i<vec.size(); i++) {
        // Each element goes on its own line at the inner indent; an empty vector at indent ""
        // comes out as "[\n]".
        if(indent!=null)
          buffer.append('\n').append(inner);
        writeValue(buffer, vec.elementAt(i), inner);
      }
      if(indent!=null)
        buffer.append('\n').append(indent);
      buffer.append(']');
    } else
      writeString(buffer, (String)value);
  }

  private static void writeString(StringBuffer buffer, String str) throws Exception {
    // The syntax has no escapes, so a '"' would end the string early; it is rejected instead.
    if(str.indexOf('"')>=0)
      throw new Exception("string value contains '\"': " + str);
    buffer.append('"').append(str).append('"');
  }
}
