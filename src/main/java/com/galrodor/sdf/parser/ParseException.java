package com.galrodor.sdf.parser;

/**
 * A syntax error; the message is "reason (resource:line)".
 */
public class ParseException extends Exception {

  public ParseException(String resource, int line, String reason) {
    // A line of 0 or below drops the ":line" part, e.g. "x (a.cfg)" instead of "x (a.cfg:3)".
    super(reason + " (" + resource + (line>0 ? ":" + line : "") + ")");
  }
}
