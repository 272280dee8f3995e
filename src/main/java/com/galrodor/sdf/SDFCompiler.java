/*
 * Runs the SDF tool from the command line: `run` reads the options, sets `compile_mode`, builds
 * one `CombinedStreamFactory` from the resource directories and then takes one of three paths.
 * With --list-values it parses the sources and prints the matching string values. With --source it
 * compiles all sources into one output. With --indir and --outdir it compiles each file on its own
 * into a file of the same name. Every compile goes through `compile(String[], ...)`, which reads
 * `compile_mode`, so the mode must be set before any compile call. The parsed modes (compile and
 * compress) build one shared tree with `parse`.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.input.CombinedStreamFactory;
import com.galrodor.sdf.input.FileStreamFactory;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
** SDFCompiler is the main class of all compile operations on sdf files
**
**  
*/
public class SDFCompiler {

    /**
     * Output modes: preprocess is the default, compile writes text SDF via `SDFWriter`, and
     * compress writes through `CSDFWriter`.
     */
    private final static int COMPILEMODE_PREPROCESS = 1;
    private final static int COMPILEMODE_COMPILE = 2;
    private final static int COMPILEMODE_COMPRESS = 3;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////


    private final static String USAGE = 
        "Usage:\n" +
        "  SDFCompiler <options> --source <source files> [--out <target file>]\n" +
        "  SDFCompiler <options> --indir <source directory> --outdir <target directory>\n" +
        "\n" +
        "Options:\n" +
        "  --resourcedir <directory>\n" +
        "                   append resource directory\n" +
        "  --preprocess     only preprocess files (default)\n" +
        "      --include-comments\n" +
        "                   do not remove comments\n" +
        "      --skip-resource-refs\n" +
        "                   do not include resource references\n" +
        "  --compile        parse files completely and write result\n" +
        "  --compress       write target csdf files\n" +
        "  --list-values <pattern>\n" +
        "                   print all values that match the given pattern\n" +
        "";


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    int compile_mode = COMPILEMODE_PREPROCESS;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void compile(String source,
                         StreamFactory stream_factory,
                         OutputStream out,
                         CommandLineArgs cmd_line)
    throws
        Exception
    {
        // Wraps the single file in a one-element array, so directory mode uses the same code path
        // as an explicit source list.
        String[] sources = new String[] { source };
        compile(sources, stream_factory, out, cmd_line);
    }


    /**
     * Parses all sources into one tree.
     */
    private SDFNode parse(String[] sources,
                          StreamFactory stream_factory)
    throws
        Exception
    {

        // One parser and one target node serve all sources; each `parseResourceIncrement` call
        // gets the same node, in array order.
        SDFParser parser = new SDFParser();

        SDFNode parsed_sdf_node = new SDFNode();

        // An empty sources array returns an empty node without parsing anything.
        for(int i = 0; i<sources.length; i++) {
            String source = sources[i];
            parser.parseResourceIncrement(source,
                                          stream_factory,
                                          parsed_sdf_node);
        }

        return parsed_sdf_node;
    }


    private void compile(String[] sources,
                         StreamFactory stream_factory,
                         OutputStream  out,
                         CommandLineArgs cmd_line)
    throws
        Exception
    {
        // Preprocessing hands the sources to `SDFPreprocess` without building a tree. Comments are
        // dropped unless --include-comments is given, and resource references are kept unless
        // --skip-resource-refs is given.
        if(compile_mode==COMPILEMODE_PREPROCESS) {

            SDFPreprocess preprocess = new SDFPreprocess();
            preprocess.enableIncludeComments(cmd_line.isParamSet("include-comments"));
            preprocess.enableIncludeResourceRefs(!cmd_line.isParamSet("skip-resource-refs"));

            preprocess.preprocess(sources,
                                  stream_factory,
                                  out);

        } else {

            // Compile and compress both parse the full tree first and differ only in the writer:
            // `SDFWriter.write` is static, while `CSDFWriter` needs an instance.
            SDFNode parsed_sdf_node = parse(sources, stream_factory);

            if(compile_mode==COMPILEMODE_COMPILE) {
                // compile only
                SDFWriter.write(out, parsed_sdf_node);
            }

            else {
                CSDFWriter writer = new CSDFWriter();

                writer.write(out, parsed_sdf_node);
            }

        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void addValues(Object in_values,
                           WildcardMatcher  filter,
                           Hashtable out_values) {

        // Collects only String values into the table, keyed by the string itself, so duplicates
        // collapse. For example, two properties that both hold "red" give one entry. Vectors and
        // nodes are walked recursively; node keys and values of other types are ignored. A null
        // filter accepts every string.
        if(in_values instanceof String) {
            String str = (String)in_values;
            if(filter==null || filter.matches(str)) {
                out_values.put(str, str);
            }
        }

        else if(in_values instanceof java.util.Vector) {
            Vector vec = (Vector)in_values;
            for(int i = 0; i<vec.size(); i++) {
                addValues(vec.elementAt(i), filter, out_values);
            }
        }

        else if(in_values instanceof SDFNode) {
            SDFNode node = (SDFNode)in_values;

            Enumeration en = node.getElements();
            while(en.hasMoreElements()) {
                addValues( en.nextElement(), filter, out_values);
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void dumpValues(String[] sources,
                            StreamFactory stream_factory,
                            String pattern)
    throws
        Exception
    {

        // The values are printed in the order the `Hashtable` enumerates them, not in source
        // order.
        SDFNode parsed_sdf_node = parse(sources, stream_factory);

        Hashtable values = new Hashtable();
        if(pattern!=null) {
            addValues(parsed_sdf_node, new WildcardMatcher(pattern), values);
        } else {
            addValues(parsed_sdf_node, null, values);
        }

        Enumeration en = values.elements();
        while(en.hasMoreElements()) {
            System.out.println( en.nextElement() );
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void run(CommandLineArgs cmd_line)
    throws
        Exception
    {

        ///////////////////////////////
        //
        // Set the compile mode
        //
        ///////////////////////////////

        if(cmd_line.isParamSet("compile"))
            compile_mode = COMPILEMODE_COMPILE;
        // Checked after --compile, so passing both flags selects compress.
        if(cmd_line.isParamSet("compress"))
            compile_mode = COMPILEMODE_COMPRESS;

        ///////////////////////////////
        //
        // set up the resource stream for the parser
        //
        ///////////////////////////////

        CombinedStreamFactory stream_factory = new CombinedStreamFactory();

        // Each --resourcedir value adds its own `FileStreamFactory` in the order the values are
        // enumerated. Without any such value, one factory built with the no-argument constructor
        // is used.
        if( cmd_line.getParamValueCount("resourcedir")>0 ) {
            Enumeration resource_dirs = cmd_line.getParamValues("resourcedir");
            while(resource_dirs.hasMoreElements()) {
                String dir = (String)resource_dirs.nextElement();
                FileStreamFactory file_factory = new FileStreamFactory(dir);
                stream_factory.append(file_factory);
            }
        } else {
            // no resource directory given: use the default file stream factory
            stream_factory.append(new FileStreamFactory());
        }

        ///////////////////////////////

        String indir_str;
        // Declared here and assigned only in the directory-mode branch, except `out`, which both
        // output branches set.
        String outdir_str;
        File indir;
        File outdir;
        OutputStream out;


        ///////////////////////////////
        //
        // Run the compiler in list values mode
        //
        ///////////////////////////////

        if(cmd_line.isParamSet("list-values")) {

            // --list-values takes priority: no output file is written, and the values come from
            // the --source files.
            String[] sources = cmd_line.getParamValueArray("source");
            dumpValues(sources,
                       stream_factory,
                       cmd_line.getParamValue("list-values"));
        }


        ///////////////////////////////
        //
        // Run the compiler in compile mode
        //
        ///////////////////////////////

        else {
            ///////////////////////////////
            //
            //  source files
            //
            ///////////////////////////////
    
            String[] sources = cmd_line.getParamValueArray("source");
            // Explicit sources are compiled together into a single output. That output is stdout
            // unless --out names a file, and a name ending in ".gz", such as "result.sdf.gz", is
            // also gzip-compressed.
            if(sources.length>0) {
                out = System.out;
                String out_filename = cmd_line.getParamValue("out");
                if(out_filename!=null) {
                    out = new FileOutputStream(out_filename);
                    if(out_filename.endsWith(".gz")) {
                        out = new GZIPOutputStream(out);
                    }
                }

                compile(sources,
                        stream_factory,
                        out,
                        cmd_line);
    
                // Closing is needed so a `GZIPOutputStream` writes its trailer and any buffered
                // data reaches the file.
                out.close();
            }
    
    
            ///////////////////////////////
            //
            // compile and move files
            //
            ///////////////////////////////
    
            else {
                // Directory mode needs both --indir and --outdir; if either is missing, the usage
                // text is printed instead.
                indir_str = cmd_line.getParamValue("indir");
                outdir_str = cmd_line.getParamValue("outdir");
    
                if(indir_str!=null && outdir_str!=null) {
    
                    indir = new File(indir_str);
                    outdir = new File(outdir_str);
                    File infile, outfile;
                    // Only the top level of the input directory is processed: entries that are not
                    // regular files are skipped, not descended into.
                    File[] files = indir.listFiles();
    
                    for(int i = 0; i<files.length; i++) {
                        infile = files[i];
                        if(infile.isFile()) {
                            // The output keeps the input file name unchanged, whatever the mode.
                            outfile = new File(outdir, infile.getName());
                            out = new FileOutputStream(outfile);
    
                            // Each file is compiled alone with its absolute path as the source, so
                            // nothing parsed from one file carries into the next.
                            compile(infile.getAbsolutePath(),
                                    stream_factory,
                                    out,
                                    cmd_line);
    
                            out.close();
                        }
                    }
    
                }
    
                else
                    System.out.println(USAGE);
    
            }

        }

    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static void main(String[] args)
    throws
        Exception
    {
        // With no parameters or with --help, only the usage text is printed. Any exception from
        // parsing the arguments or running prints its message, stack trace and the usage text,
        // then exits with status 1.
        try {
            CommandLineArgs cmd_line = new CommandLineArgs(args);

            if(cmd_line.getParamCount()==0 || cmd_line.isParamSet("help")) {
                System.out.println(USAGE);
            } else {
                SDFCompiler compiler = new SDFCompiler();
                compiler.run(cmd_line);
            }
        } catch(Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
            System.out.println(USAGE);
            System.exit(1);
        }
    }
}
