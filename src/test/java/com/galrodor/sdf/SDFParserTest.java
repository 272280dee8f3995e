/*
 * Tests SDFParser on texts served from memory by a StreamFactory, covering @include, conditionals,
 * references resolved from the current namespace upwards, vector and node syntax, round trips
 * through SDFWriter and CSDFWriter, error messages and typed getters. The helper error parses a
 * text as main.cfg and returns the ParseException message, turning any other exception, or a parse
 * that succeeds, into a test failure, so each expected message also pins the resource name and
 * line number the parser reports.
 */
package com.galrodor.sdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.parser.ParseException;
import com.galrodor.sdf.parser.SDFParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class SDFParserTest {

  // resources held in memory
  private static StreamFactory resources(final String... nameText) {
    // Arguments alternate resource name and text; every call here passes them in pairs.
    final Hashtable map = new Hashtable();
    for(int i = 0; i<nameText.length; i += 2)
      map.put(nameText[i], nameText[i+1]);
    return new StreamFactory() {
      public InputStream getStream(String name) throws Exception {
        String text = (String)map.get(name);
        // Unknown names give null rather than an exception, which the parser then reports as a
        // missing resource, as the nope.cfg check shows.
        return text==null ? null : new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
      }
    };
  }

  private static String error(String text, StreamFactory factory) {
    try {
      new SDFParser().parseStream(new ByteArrayInputStream(text.getBytes()), "main.cfg", factory);
    } catch(ParseException e) {
      return e.getMessage();
    } catch(Exception e) {
      throw new AssertionError(e);
    }
    // fail throws, so the return below is never reached.
    fail("no error for " + text);
    return null;
  }

  @Test
  public void includeReadsEachResourceOnceInPlace() throws Exception {
    // a starts at 1 and the first include sets it to 2 before b copies it, so b is 2; the second
    // include shares its line with c 3, which still parses.
    StreamFactory factory = resources("main.cfg", "a 1\n@include inc.cfg@\nb <a>\n@include inc.cfg@ c 3",
                                      "inc.cfg", "# included\na 2\n");
    SDFNode node = new SDFParser().parseResource("main.cfg", factory);
    assertEquals("2", node.getString("a"));
    assertEquals("2", node.getString("b"));
    assertEquals(3, node.getInteger("c"));
    assertEquals("resource nope.cfg not found (main.cfg:2)", error("a 1\n@include nope.cfg@", factory));
  }

  @Test
  public void conditionalsSeeValuesParsedBefore() throws Exception {
    SDFNode profile = new SDFNode();
    profile.put("mode", "night");
    String text = "@if mode=\"night\"@ bg \"black\" @else@ bg \"white\" @endif@\n"
        + "@if mode!=\"night\"@ x 1 @if mode=\"night\"@ y 1 @endif@ @endif@\n"
        + "@ifdef bg@ hasBg true @endif@ @ifndef nothing@ noNothing true @endif@\n"
        + "@ifexists main.cfg@ exists 1 @endif@ @ifnexists other.cfg@ missing 1 @endif@";
    // mode is night, so bg becomes black, and the whole mode != night block, nested if included,
    // is skipped, leaving x and y undefined.
    SDFNode node = new SDFParser().parseString(text, profile);
    assertEquals("black", node.getString("bg"));
    assertFalse(node.isDefined("x") || node.isDefined("y"));
    assertEquals(true, node.getBoolean("hasBg", false) && node.getBoolean("noNothing", false));
    // Without a profile mode is undefined, so bg is white; the factory knows main.cfg but not
    // other.cfg, so exists and missing are both 1.
    node = new SDFParser().parseStream(new ByteArrayInputStream(text.getBytes()), "main.cfg", resources("main.cfg", ""));
    assertEquals("white", node.getString("bg"));
    assertEquals(2, node.getInteger("exists", 0) + node.getInteger("missing", 0));
    assertEquals("endif without preceeding if (main.cfg:2)", error("a 1\n@endif@", null));
  }

  @Test
  public void namesAreLookedUpFromTheCurrentNamespaceUp() throws Exception {
    // The if inside road sees style's size 2 rather than the outer 1, and the second style block
    // adds area to the same style node, where fill also takes 2.
    SDFNode node = new SDFParser().parseString("size 1\nstyle { size 2 road { @if size=\"2\"@ width <size> @endif@ } }\n"
        + "style { area { fill <size> } } copy <style.road>\nlist [ { a 1 } ] whole <style>");
    assertEquals("2", node.getString("style.road.width"));
    assertEquals("2", node.getString("style.area.fill"));
    assertEquals("2", node.getString("style.size"));
    assertEquals("2", node.getSDFNode("copy").getString("width"));
    assertEquals("style.road", node.getSDFNode("style.road").getFullName());
    // Nodes inside a vector are named by their index in brackets.
    assertEquals("[0]", ((SDFNode)node.getVector("list").elementAt(0)).getName());
    assertEquals("whole.road", node.getSDFNode("whole.road").getFullName());  // a copy's sub nodes follow its new name
    assertEquals("reference nowhere not found (main.cfg:1)", error("a { b <nowhere> }", null));
  }

  @Test
  public void vectorsAndNodesSurviveWriteAndRead() throws Exception {
    // The dotted key a.b.c builds nested nodes; v mixes numbers, strings, a node and nested
    // vectors, and the quoted key holds a newline.
    SDFNode node = new SDFParser().parseString("a.b.c \"deep\"\nv [ 1 -2.5 \"two words\" { x \"\" } [ \"inner\" [ ] ] ]\n"
        + "\"odd key\" { \"line\nbreak\" \"ü\" }");
    Vector v = node.getVector("v");
    assertEquals("-2.5", v.elementAt(1));
    assertEquals("inner", ((Vector)v.elementAt(4)).elementAt(0));
    assertEquals("deep", node.getSDFNode("a").getString("b.c"));
    assertEquals("ü", node.getSDFNode("odd key").getString("line\nbreak"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SDFWriter.write(out, node);
    // The written text must parse back into a node equal to the original; the same check is then
    // repeated for CSDFWriter's output.
    assertEquals(node, new SDFParser().parseStream(new ByteArrayInputStream(out.toByteArray())));
    out.reset();
    new CSDFWriter().write(out, node);
    assertEquals(node, new SDFParser().parseStream(new ByteArrayInputStream(out.toByteArray())));
  }

  @Test
  public void errorsNameResourceAndLine() throws Exception {
    assertEquals("unexpected '}' (main.cfg:3)", error("a {\n b 1 }\n}", null));
    assertEquals("unexpected end of input, '}' missing (main.cfg:2)", error("a {\n b 1", null));
    assertEquals("unexpected '[' (main.cfg:1)", error("[ 1 ]", null));
    assertEquals("unexpected instruction 'foo' (main.cfg:1)", error("@foo@", null));
    assertEquals("unexpected end of input (main.cfg:2)", error("a\n", null));
    assertEquals("Unexpected EOF when reading value (main.cfg:2)", error("a \"x\nb", null));
    assertEquals("include instruction not usable without stream factory (main.cfg:1)", error("@include x@", null));
  }

  @Test
  public void typedAccessGivesDefaultsForOtherKinds() throws Exception {
    SDFNode node = new SDFParser().parseString("n { x 1 } s \"abc\" b true");
    // Typed getters with a default return that default when the value is of another kind: a node
    // read as a string or an integer, or a string read as a node.
    assertNull(node.getString("n", null));
    assertNull(node.getSDFNode("s", null));
    assertEquals(7, node.getInteger("n", 7));
    assertEquals(true, node.getBoolean("b", false));
    try {
      // A string that is not an integer throws instead of returning the default, and the message
      // names the node, the key, the value and the position.
      node.getInteger("s", 0);
      fail();
    } catch(Exception e) {
      assertEquals("In SDFNodeBase '': property 's' value 'abc' is not an integer (<string>:1)", e.getMessage());
    }
  }
}
