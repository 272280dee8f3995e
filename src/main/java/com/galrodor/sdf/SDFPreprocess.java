/*
 * Flattens one or more SDF sources into a single ISO-8859-1 text and writes it to an output
 * stream. preprocess reads each source through the StreamFactory and passes it to process. process
 * scans it character by character: quoted strings are copied whole, '#' comments are dropped or
 * kept, and @include@ instructions are expanded by recursion. The Hashtable of included names is
 * shared by one source's recursion but is new for every source, so a resource included by two
 * sources appears twice. With resource references on, @resource@ and @line@ instructions are
 * written at the start of each resource and after each inclusion.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.parser.Lexer;
import com.galrodor.sdf.parser.ParseException;
import com.galrodor.sdf.parser.SDFParserSimple;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes SDF sources as one text: include instructions are replaced by the included text (each
 * resource once per source, as the parser does), comments are removed unless enabled, and all
 * other text and instructions are copied. With resource references on, resource/line
 * instructions mark where each part came from, so errors found when parsing the result name
 * the original file and line.
 */
public class SDFPreprocess {

  /**
   * False by default, so '#' comments up to the end of the line are dropped from the output.
   */
  private boolean include_comments = false;
  private boolean include_resource_refs = true;

  public void enableIncludeComments(boolean value) {
    include_comments = value;
  }

  public void enableIncludeResourceRefs(boolean value) {
    include_resource_refs = value;
  }

  public void preprocess(String source, StreamFactory factory, OutputStream out) throws Exception {
    preprocess(new String[] { source }, factory, out);
  }

  public void preprocess(String[] sources, StreamFactory factory, OutputStream out) throws Exception {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i<sources.length; i++) {
      String text = read(factory, sources[i], null, 0);
      process(buffer, text, sources[i], factory, new Hashtable());
      // Ends each source with a line break, so the next source's @resource@ instruction or first
      // entry does not join the last line of the previous one.
      if(buffer.length()>0 && buffer.charAt(buffer.length()-1)!='\n')
        buffer.append('\n');
    }
    // ISO-8859-1 maps every char 0-255 back to one byte, so bytes read by read are written out
    // unchanged.
    out.write(buffer.toString().getBytes("ISO-8859-1"));
    out.flush();
  }

  // Reads a resource as ISO-8859-1 text; the error names the including position.
  private static String read(StreamFactory factory, String name, String from, int line) throws Exception {
    InputStream in = factory.getStream(name);
    if(in==null)
      throw new ParseException(from==null ? name : from, line, "resource " + name + " not found");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while((n = in.read(b))>0)
      bytes.write(b, 0, n);
    in.close();
    return new String(bytes.toByteArray(), "ISO-8859-1");
  }

  private void process(StringBuffer out, String text, String resource, StreamFactory factory, Hashtable included)
    throws Exception
  {
    if(include_resource_refs)
      out.append(SDFParserSimple.CHAR_CONTROL + "resource " + resource + SDFParserSimple.CHAR_CONTROL
                 + SDFParserSimple.CHAR_CONTROL + "line 1" + SDFParserSimple.CHAR_CONTROL);
    int line = 1, len = text.length();
    for(int i = 0; i<len; i++) {
      char c = text.charAt(i);
      // Strings may span lines and may contain '#' or '@', so they are copied as a block while
      // their line breaks are still counted.
      if(c==SDFParserSimple.CHAR_MASKING1 || c==SDFParserSimple.CHAR_MASKING2) {
        // a string ends at either quote char, as in the Lexer
        int end = i+1;
        while(end<len && text.charAt(end)!=SDFParserSimple.CHAR_MASKING1
              && text.charAt(end)!=SDFParserSimple.CHAR_MASKING2)
          end++;
        // Math.min keeps an unterminated string inside the text: for "a \"xy" (length 5), i=2
        // finds end=5 and copies substring(2,5).
        String str = text.substring(i, Math.min(end+1, len));
        for(int k = str.indexOf('\n'); k>=0; k = str.indexOf('\n', k+1))
          line++;
        out.append(str);
        // The loop's i++ then moves past the closing quote.
        i = end;
      } else if(c==SDFParserSimple.CHAR_COMMENT) {
        int end = text.indexOf('\n', i);
        if(end<0)
          end = len;
        if(include_comments)
          out.append(text.substring(i, end));
        // end-1 makes the loop's i++ land on the '\n', which the last branch copies and counts, so
        // line numbers stay right even when the comment is dropped.
        i = end-1;
      } else if(c==SDFParserSimple.CHAR_CONTROL) {
        int end = text.indexOf(SDFParserSimple.CHAR_CONTROL, i+1);
        if(end<0)
          throw new ParseException(resource, line, "Unexpected EOF when reading control instruction");
        String instruction = text.substring(i+1, end).trim();
        // Words are split on spaces only, so "include a.cfg" gives ["include", "a.cfg"].
        String[] words = instruction.split(" +");
        if(words[0].equals(Lexer.INCLUDE) && words.length>1) {
          // Only the first @include@ of a name is expanded; a repeat is dropped without output.
          if(included.get(words[1])==null) {
            included.put(words[1], words[1]);
            // A missing included resource is reported at the includer's resource and line.
            process(out, read(factory, words[1], resource, line), words[1], factory, included);
            // Switches the position back to the includer at the include's line, so text after the
            // instruction on that line keeps its true line number.
            if(include_resource_refs)
              out.append(SDFParserSimple.CHAR_CONTROL + "resource " + resource + SDFParserSimple.CHAR_CONTROL
                         + SDFParserSimple.CHAR_CONTROL + "line " + line + SDFParserSimple.CHAR_CONTROL);
          }
        } else
          out.append(text.substring(i, end+1));
        // Skips the closing '@'. Line breaks inside an instruction are not counted.
        i = end;
      } else {
        if(c=='\n')
          line++;
        out.append(c);
      }
    }
  }
}
