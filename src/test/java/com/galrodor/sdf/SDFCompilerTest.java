/*
 * Runs SDFCompiler.main as a command-line tool over two config files in a temporary folder, where
 * main.cfg includes base.cfg and uses a comment, a conditional and a vector. run appends --out and
 * reads the output file back, stdout captures what main prints, and results are compared with what
 * SDFParser builds from the same sources. The last test starts a separate JVM because main exits
 * the process on error.
 */
package com.galrodor.sdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.parser.SDFParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDFCompilerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = tmp.newFolder("res");
    // Sources are written as ISO-8859-1, the same charset run uses to read the output back.
    write(new File(dir, "base.cfg"), "# base\nstyle { color \"#ff0000\" width 2 }\n");
    write(new File(dir, "main.cfg"), "@include base.cfg@\nname \"Example\" # the name\n"
          + "@if name=\"Example\"@ dpi 300 @else@ dpi 96 @endif@\nlayers [ \"streets\" { z -1 } ]\n");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
  }

  private String run(String... args) throws Exception {
    File out = new File(tmp.getRoot(), "out");
    String[] all = Arrays.copyOf(args, args.length+2);
    all[args.length] = "--out";
    all[args.length+1] = out.getPath();
    SDFCompiler.main(all);
    return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
  }

  private String stdout(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The old stream is restored in finally, so a failing run does not leave System.out captured
    // for later tests.
    System.setOut(new PrintStream(bytes, true));
    try {
      SDFCompiler.main(args);
    } finally {
      System.setOut(old);
    }
    return bytes.toString();
  }

  private static SDFNode parse(InputStream in) throws Exception {
    return new SDFParser().parseStream(in, "out");
  }

  @Test
  public void preprocessExpandsIncludesAndStripsComments() throws Exception {
    // With no mode flag, main preprocesses: includes are inlined with @resource name@@line n@
    // markers, comments are dropped, and @if is left for the parser to evaluate.
    String text = run("--resourcedir", dir.getPath(), "--source", "main.cfg");
    assertTrue(text.contains("style {") && text.contains("@resource base.cfg@@line 1@"));
    assertTrue(text.contains("@resource main.cfg@@line 1@") && text.contains("@if name=\"Example\"@"));
    assertFalse(text.contains("@include") || text.contains("# base") || text.contains("# the name"));
    // the preprocessed text parses like the sources
    assertEquals(new SDFParser().parseResource("main.cfg", new FileStreamFactory(dir.getPath())),
                 parse(new FileInputStream(new File(tmp.getRoot(), "out"))));

    // --include-comments keeps the # comments, and --skip-resource-refs omits the @resource
    // markers.
    text = run("--preprocess", "--include-comments", "--skip-resource-refs", "--resourcedir", dir.getPath(), "--source", "main.cfg");
    assertTrue(text.contains("# base") && text.contains("# the name") && !text.contains("@resource"));
  }

  @Test
  public void compileAndCompressWriteTheParsedTree() throws Exception {
    // In the reference tree, name is "Example", so the @if chose dpi 300.
    SDFNode expected = new SDFParser().parseResource("main.cfg", new FileStreamFactory(dir.getPath()));
    assertEquals("300", expected.getString("dpi"));

    // main.cfg exists only in the second resource dir, so lookup continues past the first; the
    // output is then read through GZIPInputStream.
    SDFCompiler.main(new String[] { "--compile", "--resourcedir", tmp.getRoot().getPath(), "--resourcedir", dir.getPath(),
        "--source", "main.cfg", "--out", new File(tmp.getRoot(), "a.sdf.gz").getPath() });
    assertEquals(expected, parse(new GZIPInputStream(new FileInputStream(new File(tmp.getRoot(), "a.sdf.gz")))));

    String compressed = run("--compress", "--resourcedir", dir.getPath(), "--source", "main.cfg");
    // Compressed output has no newlines or spaces at all, yet it parses to the same tree.
    assertFalse(compressed.contains("\n") || compressed.contains(" "));
    assertEquals(expected, new SDFParser().parseString(compressed));
  }

  @Test
  public void directoryModeCompilesEachFile() throws Exception {
    File outdir = tmp.newFolder("outdir");
    // Directory mode writes one output for each file in --indir, under the same name in --outdir.
    SDFCompiler.main(new String[] { "--compile", "--resourcedir", dir.getPath(), "--indir", dir.getPath(), "--outdir", outdir.getPath() });
    assertEquals("Example", parse(new FileInputStream(new File(outdir, "main.cfg"))).getString("name"));
    assertEquals("#ff0000", parse(new FileInputStream(new File(outdir, "base.cfg"))).getString("style.color"));
  }

  @Test
  public void listValuesPrintsMatchingStrings() throws Exception {
    // Only the string values matching *e* are printed, Example and streets; #ff0000, 300 and -1
    // contain no e, and keys are not printed. Sets ignore order and repeats.
    String out = stdout("--list-values", "*e*", "--resourcedir", dir.getPath(), "--source", "main.cfg");
    assertEquals(new HashSet(Arrays.asList("Example", "streets")), new HashSet(Arrays.asList(out.trim().split("\\s+"))));
  }

  @Test
  public void usageWithoutArgumentsOrWithHelp() throws Exception {
    assertTrue(stdout().startsWith("Usage:"));
    assertTrue(stdout("--help").startsWith("Usage:"));
  }

  @Test
  public void missingSourceFailsWithStatus1() throws Exception {
    // main calls System.exit(1), so it runs in a child JVM
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), SDFCompiler.class.getName(), "--compile", "--source", "missing.cfg")
        .redirectErrorStream(true).start();
    // Error output is merged into stdout, and reading it fully before waitFor keeps the child from
    // blocking on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    // The error names the missing resource and is followed by the usage text.
    assertTrue(out, out.startsWith("Error: resource missing.cfg not found") && out.contains("Usage:"));
  }
}
