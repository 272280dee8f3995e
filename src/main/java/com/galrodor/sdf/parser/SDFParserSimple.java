/*
 * Recursive descent parser over Lexer tokens. parseBody reads key/value pairs into a node and uses
 * parseVector and parseScalar for values, recursing for '{' blocks. The Lexer is handed the root
 * and the current node on every token, so instructions can look up names. All public entry points
 * end in parseStreamIncrement, which makes one Lexer per call and fills a given node, so several
 * calls can add to the same tree. A reference is resolved against what has been parsed so far and
 * its value is copied.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parses SDF text into SDFNodeSimple trees (created by the SDFNodeBaseFactory, if one is set).
 * Input bytes are read as ISO-8859-1 characters.
 *
 * Syntax:
 *   # comment up to the end of the line
 *   key "string value"             values are strings in "..." (no escapes, so no '"' inside;
 *                                  line breaks are kept)
 *   key 42                         an identifier (A-Z a-z 0-9 _ * ? | ! and later also .)
 *   key -1.5                       is a string too; a leading '-' or '+' is joined to it
 *   a.b.c "x"                      a dotted key stores into (and creates) sub nodes;
 *   "any key" "x"                  a key may also be quoted
 *   node { key "v" sub { x 1 } }   sub node; a second block with the same key adds to it
 *   vec [ "a" 2 { x 1 } [ "b" ] ]  vector of strings, nodes and vectors (whitespace separated)
 *   copy <styles.road>             copy of the value found under that name, searched from the
 *                                  current node's namespace up to the root
 *   @include other.cfg@            reads another resource in place (once per parse; the name
 *                                  goes to the StreamFactory, it is not relative to the includer;
 *                                  done even inside a false @if@ block)
 *   @if key="v"@ .. @else@ .. @endif@   also key!="v", a=b (names looked up like references),
 *                                  @ifdef name@, @ifndef name@, @ifexists res@, @ifnexists res@
 *   @print "text"@  @print name@   @resource name@  @line 12@   (positions for error messages)
 * Entries are separated by whitespace only. A later entry replaces an earlier one with the same
 * key. Inside a false @if@ block, an '@' even within a string starts an instruction. Errors are
 * ParseExceptions "reason (resource:line)".
 */
public class SDFParserSimple {

  public static final char CHAR_COMMENT = '#';
  public static final char CHAR_CONTROL = '@';
  public static final char CHAR_MASKING1 = '"';
  // The Lexer ends a string at either masking char, so a second quote char would only forbid
  // one more char inside strings: both are '"'.
  public static final char CHAR_MASKING2 = '"';
  /**
   * The Lexer yields "<name" as a type 4 token and '>' as type 5; parseScalar expects them in that
   * order.
   */
  public static final char CHAR_REF_OPEN = '<';
  public static final char CHAR_REF_CLOSE = '>';

  /**
   * When null, createNode makes plain SDFNodeSimple objects.
   */
  private SDFNodeBaseFactory factory;

  public SDFParserSimple(SDFNodeBaseFactory factory) {
    this.factory = factory;
  }

  public void setSDFNodeBaseFactory(SDFNodeBaseFactory factory) {
    this.factory = factory;
  }

  private SDFNodeSimple createNode() {
    return factory!=null ? factory.createSDFNodeBase() : new SDFNodeSimple();
  }

  public SDFNodeSimple parseStream(InputStream in) throws Exception {
    return parseStream(in, null, null);
  }

  public SDFNodeSimple parseStream(InputStream in, String base_name) throws Exception {
    return parseStream(in, base_name, null);
  }

  public SDFNodeSimple parseStream(InputStream in, String base_name, StreamFactory locator) throws Exception {
    SDFNodeSimple node = createNode();
    parseStreamIncrement(in, base_name, locator, node);
    return node;
  }

  /** Parses into node; base_name is the resource name used in error messages. */
  public void parseStreamIncrement(InputStream in, String base_name, StreamFactory locator, SDFNodeSimple node)
    throws Exception
  {
    Lexer lexer = new Lexer(in, base_name, locator);
    // base_name may be null, as with parseStream(in), and is then also the name given to the
    // Lexer.
    node.setRessourcePosition(base_name, 1);
    // Root and current node are the same object at the top level; in_block false lets end of input
    // finish normally and makes a stray '}' an error.
    parseBody(lexer, node, node, false);
  }

  public SDFNodeSimple parseResource(String resource, StreamFactory locator) throws Exception {
    SDFNodeSimple node = createNode();
    parseResourceIncrement(resource, locator, node);
    return node;
  }

  public void parseResourceIncrement(String resource, StreamFactory locator, SDFNodeSimple node) throws Exception {
    InputStream in = locator.getStream(resource);
    if(in==null)
      throw new ParseException(resource, 0, "resource " + resource + " not found");
    parseStreamIncrement(in, resource, locator, node);
  }

  public SDFNodeSimple parseString(String str) throws Exception {
    return parseString(str, createNode());
  }

  public SDFNodeSimple parseString(String str, SDFNodeSimple node) throws Exception {
    // "<string>" stands in error messages for the resource name.
    parseStreamIncrement(new ByteArrayInputStream(str.getBytes("ISO-8859-1")), "<string>", null, node);
    return node;
  }

  ///////////////////////////////////////////////////////////////////////////

  private static boolean isChar(Token t, char c) {
    // Only single-character tokens (type 1) carry a meaningful character.
    return t.type==1 && t.character==c;
  }

  private static ParseException unexpected(Lexer lexer, Token t) {
    String what;
    switch(t.type) {
      case 1: what = "'" + t.character + "'"; break;
      case 3: what = "string \"" + t.buffer + "\""; break;
      case 4: what = "reference " + CHAR_REF_OPEN + t.buffer; break;
      case 5: what = "'" + CHAR_REF_CLOSE + "'"; break;
      case 6: what = "instruction '" + t.buffer + "'"; break;
      default: what = "'" + t.buffer + "'";
    }
    return lexer.createParseException("unexpected " + what);
  }

  private Token next(Lexer lexer, SDFNodeSimple root, SDFNodeSimple node) throws Exception {
    Token t = new Token();
    // nextToken returns false at end of input, which is an error wherever a value or closing
    // bracket is still required.
    if(!lexer.nextToken(t, root, node))
      throw lexer.createParseException("unexpected end of input");
    return t;
  }

  /** Reads key/value entries into node up to '}' (in_block) or the end of input. */
  private void parseBody(Lexer lexer, SDFNodeSimple root, SDFNodeSimple node, boolean in_block) throws Exception {
    Token t = new Token();
    while(lexer.nextToken(t, root, node)) {
      // Outside a block a '}' is not matched here and falls through to "unexpected '}'".
      if(in_block && isChar(t, '}'))
        return;
      // A key must be an identifier (2) or a quoted string (3).
      if(t.type!=2 && t.type!=3)
        throw unexpected(lexer, t);
      String key = t.buffer.toString();

      Token v = next(lexer, root, node);
      if(isChar(v, '{')) {
        Object old = node.get(key);
        // A second block with the same key extends the existing node: "a { x 1 } a { y 2 }" gives
        // a with x and y. An earlier string or vector under the key is replaced by a new node.
        SDFNodeSimple sub = old instanceof SDFNodeSimple ? (SDFNodeSimple)old : createNode();
        if(sub!=old) {
          sub.setRessourcePosition(lexer.getCurrentResourceString(), lexer.getCurrentLineNumber());
          // The node is stored before its body is parsed, as with vector elements, so put can give
          // it its name and namespace before references inside it are resolved.
          put(lexer, node, key, sub);
        }
        parseBody(lexer, root, sub, true);
      } else if(isChar(v, '[')) {
        Vector vec = new Vector();
        put(lexer, node, key, vec);
        // At the first level the vector is its own top.
        parseVector(lexer, root, node, key, vec, vec);
      } else
        put(lexer, node, key, parseScalar(lexer, root, node, v));
    }
    if(in_block)
      throw lexer.createParseException("unexpected end of input, '}' missing");
  }

  private static void put(Lexer lexer, SDFNodeSimple node, String key, Object value) throws Exception {
    try {
      node.put(key, value);
    } catch(ClassCastException e) {
      throw lexer.createParseException("'" + key + "' passes through a value that is not a node");
    }
  }

  /** Reads the elements of vec up to ']'; top is the vector stored under key in node. */
  private void parseVector(Lexer lexer, SDFNodeSimple root, SDFNodeSimple node, String key, Vector vec, Vector top)
    throws Exception
  {
    while(true) {
      // next throws at end of input, so an unclosed '[' is an error.
      Token t = next(lexer, root, node);
      if(isChar(t, ']'))
        return;
      if(isChar(t, '{')) {
        SDFNodeSimple sub = createNode();
        sub.setRessourcePosition(lexer.getCurrentResourceString(), lexer.getCurrentLineNumber());
        vec.addElement(sub);
        // Always the outermost vector is put again, even from a nested vector.
        node.put(key, top); // names the new element ([i]) and sets its namespace
        parseBody(lexer, root, sub, true);
      } else if(isChar(t, '[')) {
        Vector inner = new Vector();
        vec.addElement(inner);
        // Nested vectors keep key and top, so nodes inside them are named through the same outer
        // entry.
        parseVector(lexer, root, node, key, inner, top);
      } else
        vec.addElement(parseScalar(lexer, root, node, t));
    }
  }

  /** A string, an identifier, a signed identifier or a reference. */
  private Object parseScalar(Lexer lexer, SDFNodeSimple root, SDFNodeSimple node, Token t) throws Exception {
    if(t.type==2 || t.type==3)
      return t.buffer.toString();
    // A sign is joined to the following identifier: "-1.5" gives "-1.5" and "+3" gives "3". Space
    // between sign and number is accepted.
    if(isChar(t, '-') || isChar(t, '+')) {
      Token n = next(lexer, root, node);
      if(n.type!=2)
        throw unexpected(lexer, n);
      return (t.character=='-' ? "-" : "") + n.buffer;
    }
    if(t.type==4) {
      String name = t.buffer.toString();
      Token close = next(lexer, root, node);
      if(close.type!=5)
        throw unexpected(lexer, close);
      // The search starts in the current node's namespace and goes up to the root.
      Object value = root.getTraverseNamespace(node.getFullName(), name);
      if(value==null)
        throw lexer.createParseException("reference " + name + " not found");
      // Nodes are cloned and vectors copied element by element, so the entry does not share the
      // found node or vector object.
      return copy(value);
    }
    throw unexpected(lexer, t);
  }

  private static Object copy(Object value) {
    if(value instanceof SDFNodeSimple)
      return ((SDFNodeSimple)value).cloneSDFNodeBase();
    if(value instanceof Vector) {
      Vector v = (Vector)value, result = new Vector(v.size());
      for(int i = 0; i<v.size(); i++)
        result.addElement(copy(v.elementAt(i)));
      return result;
    }
    // Strings are immutable and returned as they are.
    return value;
  }
}
