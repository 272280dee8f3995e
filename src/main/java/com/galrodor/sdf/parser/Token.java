/*
 * Mutable token the Lexer fills; type tells whether character or buffer holds the content.
 */
package com.galrodor.sdf.parser;

/**
 * A token of the Lexer. type: 0 empty, 1 single character (in character), 2 identifier,
 * 3 quoted string, 4 reference open, 5 reference close, 6 unrecognized instruction (text in
 * buffer for 2, 3, 4 and 6).
 */
public class Token {

  public int type = 0;
  public StringBuffer buffer = new StringBuffer();
  public char character = 0;

  public void copyFrom(Token t) {
    type = t.type;
    // Clearing first makes the copy replace the old text rather than extend it, without sharing
    // the other token's buffer.
    buffer.setLength(0);
    buffer.append(t.buffer);
    character = t.character;
  }
}
