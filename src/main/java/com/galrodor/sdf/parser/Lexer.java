/*
 * Splits SDF text into tokens while running control instructions embedded between control
 * characters. An include pushes a new reader onto a reader stack, a conditional pushes a Boolean
 * onto an if stack whose top decides whether tokens are dropped, and resource and line
 * instructions override the position used in parse errors. read() hides the reader stack, so an
 * included resource is read in place and reading then resumes in the including stream. nextToken
 * is the entry point: it uses node_root and node to evaluate conditions and returns at most one
 * token pushed back through unread. One shared char buffer collects identifiers, strings and
 * instructions.
 */
package com.galrodor.sdf.parser;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class Lexer {

  public static final String INCLUDE = "include";

  private static final String ELSE = "else";
  private static final String IFDEF = "ifdef";
  private static final String IFNDEF = "ifndef";
  private static final String IFEXISTS = "ifexists";
  private static final String IFNEXISTS = "ifnexists";
  private static final String IF = "if";
  private static final String ENDIF = "endif";
  private static final String RESOURCE = "resource";
  private static final String LINE = "line";
  private static final String PRINT = "print";

  private static final String NO_RESOURCE = "<no resource>";

  private static final int CHAR_ARRAY_SIZE = 8*1024; // 8 kb

  /**
   * Lookup tables indexed by char value, one entry for every 16-bit char, filled once below so
   * classifying a character is a single array access.
   */
  private static boolean[] IS_WHITESPACE = null;
  private static boolean[] IS_IDENTIFIER_START = null;
  private static boolean[] IS_IDENTIFIER_PART = null;

  /**
   * Whitespace is space, tab, newline and carriage return. Identifier parts also allow '.', which
   * starts do not, so "a.b" is one identifier but ".a" is not.
   */
  static
  {
    IS_WHITESPACE = new boolean[Character.MAX_VALUE+1];
    IS_IDENTIFIER_START = new boolean[Character.MAX_VALUE+1];
    IS_IDENTIFIER_PART = new boolean[Character.MAX_VALUE+1];

    int i;
    for(i=0;i<IS_WHITESPACE.length;i++)
      IS_WHITESPACE[i] = " \t\n\r".indexOf(i) >= 0;

    for(i=0;i<IS_IDENTIFIER_START.length;i++)
      IS_IDENTIFIER_START[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"abcdefghijklmnopqurstuvwxyz" +
		"_0123456789*?|!").indexOf(i) >= 0;

    for(i=0;i<IS_IDENTIFIER_PART.length;i++)
      IS_IDENTIFIER_PART[i] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"abcdefghijklmnopqurstuvwxyz" +
		"_0123456789*?|!.").indexOf(i) >= 0;
  }

  /**
   * Per-stream state: the stream, the name reported in errors, the current line and one
   * pushed-back character, where -1 means none. Each included resource gets its own, so its lines
   * count from 1 and the outer count resumes after it.
   */
  class ReaderInfo {

    InputStream input = null;
    String resource_string = null;
    int line_number = 1;
    int unread_char = -1;

    public ReaderInfo()
    {
    }

    public ReaderInfo(InputStream input, String resource_string)
    {
      this.input = input;
      this.resource_string = resource_string;
      this.line_number = 1;
      this.unread_char = -1;
    }
  }


  private char[] charArray = new char[CHAR_ARRAY_SIZE];

  private StreamFactory streamFactory = null;
  /**
   * Type 0 marks the slot as empty; unread fills it and nextToken empties it.
   */
  private Token unread_token = new Token();

  /**
   * One Boolean per open conditional; a false top means the current block is skipped.
   */
  private Stack if_stack = new Stack();
  /**
   * Flipped by quote characters inside skipped blocks, so control characters in quoted text there
   * are not run as instructions.
   */
  boolean masked = false;

  /**
   * Keys are include parameters already seen; including the same name again does nothing.
   */
  private Hashtable included_resources = new Hashtable();

  /**
   * Readers suspended by include, resumed last-in first-out as each included stream ends.
   */
  private Stack reader_stack = new Stack();
  private ReaderInfo current_reader = null;

  public Lexer(){
  }

  /**
   * Without a stream factory, include fails with a parse exception and checkExistence reports
   * false.
   */
  public Lexer(InputStream input, String resource_string, StreamFactory streamFactory){
    this.streamFactory = streamFactory;
    current_reader = new ReaderInfo(input, resource_string);
  }

  /**
   * Resource name and line come from the reader active now, so an error inside an included
   * resource points into that resource.
   */
  public final ParseException createParseException(String reason)
  {
    return new ParseException(getCurrentResourceString(), getCurrentLineNumber(), reason);
  }

  public final String getCurrentResourceString()
  {
    return current_reader != null ? current_reader.resource_string: NO_RESOURCE;
  }


  private final void setCurrentResourceString(String resource)
  {
    if(current_reader!=null)
      current_reader.resource_string = resource;
  }

  public final int getCurrentLineNumber()
  {
    return current_reader != null ? current_reader.line_number: -1;
  }

  private final void setCurrentLineNumber(int number)
  {
    if(current_reader!=null)
      current_reader.line_number = number;
  }

  private final void incCurrentLineNumber()
  {
    if(current_reader!=null)
      current_reader.line_number++;
  }


  /**
   * A pending pushed-back character is returned first. At end of stream the stream is closed and
   * the including reader is popped, looping in case that one is exhausted too; -1 comes back only
   * when no reader remains on the stack.
   */
  private final int read() throws Exception
  {
    int rc;
    do{
      if(current_reader!=null){
        if(current_reader.unread_char>=0){
          rc = current_reader.unread_char;
          current_reader.unread_char = -1;
          break;
        }
        rc = current_reader.input.read();
        if(rc!=-1)
          break;
        current_reader.input.close();
      }                                                         
      if(reader_stack.empty()){
        rc = -1;
        break;
      }
      current_reader = (ReaderInfo)reader_stack.pop();
    } while(true);
    return rc;
  }

  /**
   * The slot holds one token; a second unread before nextToken takes the first throws.
   */
  public final void unread(Token t) throws Exception
  {
    if(unread_token.type!=0)
      throw new Exception("multiple unreads not supported");
    unread_token.copyFrom(t);
  }


  /**
   * An empty string passes because the loop never runs; "x.y" passes, ".x" fails.
   */
  public final static boolean isIdentifier(String str)
  {
    int i, len = str.length();
    for(i=0;i<len;i++)
      if(i==0){
        if (!IS_IDENTIFIER_START[str.charAt(i)])
          return false;
      }
      else if (!IS_IDENTIFIER_PART[str.charAt(i)])
        return false;
    return true;
  }

  /**
   * Stops at the first character that is not an identifier part and pushes it back for the next
   * read. The loop throws once 8192 characters are stored, so the longest accepted identifier is
   * 8191 characters.
   */
  private final void getIdentifier(StringBuffer buffer) throws Exception {
    buffer.setLength(0);

    int rc, i=0;
    // nextToken pushes the first character back before calling here, so it is taken from the slot.
    rc = current_reader.unread_char;
    if(rc>=0)
      current_reader.unread_char = -1;
    else
      rc = read();

    if(rc<0)
      return;

    char c = (char)rc;
    if(!IS_IDENTIFIER_START[c]){
      // Not an identifier start: left for the caller and the buffer stays empty.
      current_reader.unread_char = rc;
      return;
    }
    synchronized(charArray)
    {
      charArray[i++] = c;

      while(i<CHAR_ARRAY_SIZE && (rc=read())!=-1) {
        c = (char)rc;

        if(!IS_IDENTIFIER_PART[c]){
          current_reader.unread_char = rc;
          break;
        }
        charArray[i++] = c;
      }
    

      if(i>=CHAR_ARRAY_SIZE)
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");

      buffer.append(charArray, 0, i);
    }
  }

  private final void getReference(StringBuffer buffer) throws Exception
  {
    getIdentifier(buffer);
  }

  /**
   * Collects characters up to the closing control character, which is consumed but not stored; the
   * opening one was already read by nextToken. End of input before the closing character throws.
   */
  private final void getControlInstruction(StringBuffer buffer) throws Exception
  {
    int rc;
    buffer.setLength(0);

    char c;

    int i=0;
    synchronized(charArray)
    {
      while(i<CHAR_ARRAY_SIZE){
        rc = read();
        if(rc==-1)
          throw createParseException("Unexpected EOF when reading control instruction");

        c = (char)rc;
        if(c==SDFParserSimple.CHAR_CONTROL)
          break;
        charArray[i++] = c;
      }

      if(i>=CHAR_ARRAY_SIZE)
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");

      buffer.append(charArray, 0, i);
    }

    return;
  }

  /**
   * Ends at either masking character, so a string opened with one may be closed by the other. The
   * closing quote is consumed but not stored.
   */
  private final void getString(StringBuffer buffer) throws Exception
  {
    buffer.setLength(0);

    int rc;
    char c;
    
    int i = 0;
    synchronized(charArray)
    {
      while(i<CHAR_ARRAY_SIZE){
        rc = read();
        if(rc==-1)
          throw createParseException("Unexpected EOF when reading value");

        c = (char)rc;

        if(c==SDFParserSimple.CHAR_MASKING1 || c==SDFParserSimple.CHAR_MASKING2)
          break;
        // Strings may span lines, so newlines inside still advance the error position.
        if(c=='\n')
          incCurrentLineNumber();
        charArray[i++] = c;
      }

      if(i>=CHAR_ARRAY_SIZE)
        throw new Exception("size of identifier exceeded ("+CHAR_ARRAY_SIZE+")");

      buffer.append(charArray, 0, i);
    }
  }

  /**
   * No open conditional means nothing is disabled. Conditionals nested in a skipped block always
   * push false, so checking only the top is enough.
   */
  private final boolean disabledByIf()
  {
    return if_stack.empty() ? false : !((Boolean)if_stack.peek()).booleanValue();
  }

  /**
   * A double-quoted operand is taken literally with quotes removed, so ' "abc" ' gives abc. Any
   * other operand is looked up relative to node's full name; a missing name gives null and a
   * non-string value throws.
   */
  private final String resolveValue(String argStr, SDFNodeSimple node_root, SDFNodeSimple node)
    throws Exception
  {
    String str = argStr.trim();

    Object o;
    if(str.startsWith("\"") && str.endsWith("\""))
      o = str.substring(1, str.length()-1);
    else{
      o = node_root.getTraverseNamespace(node.getFullName(), str);

      if(o==null)
        o = null;
      else if(o instanceof String)
        o = (String)o;
      else
        throw createParseException("Value in '"+str+"\" is not a string value");
    }
    return (String)o;
  }

  /**
   * Returns whether the test holds. "!=" is checked before "=" because "a!=b" also contains "=".
   * For "=", two nulls count as equal; for "!=", one null operand makes the test true and two
   * nulls make it false. Example: "x = \"1\"" with x holding "1" gives true.
   */
  private final boolean checkProperty(String property, SDFNodeSimple node_root, SDFNodeSimple node)
    throws Exception
  {
    boolean is_equal;

    int i;

    if((i = property.indexOf("!=")) >=0){

      String p1 = resolveValue(property.substring(0, i), node_root, node);
      String p2 = resolveValue(property.substring(i+"!=".length(), property.length()), node_root, node);


      if(p1 == p2)
        is_equal = false; // both strings are null
      else if(p1 == null || p2 == null || !p1.equals(p2))
        is_equal = true;
      else
        is_equal = false;
    }
    else if((i = property.indexOf("=")) >=0)
    {
      String p1 = resolveValue(property.substring(0, i), node_root, node);
      String p2 = resolveValue(property.substring(i+"=".length(), property.length()), node_root, node);


      if(p1 == p2)
        is_equal = true; // both strings are null
      else if(p1 == null || p2 == null)
        is_equal = false;
      else
        is_equal = p1.equals(p2);
    }
    else{
      throw createParseException("Malformed if-test ("+property+")");
    }

    return is_equal;
  }

  /**
   * The first space-separated word is the command. Returns true when handled and false for unknown
   * commands, which nextToken hands to its caller; the tokenizer is recycled before returning
   * false or rethrowing.
   */
  private final boolean handleControlInstruction(String instruction, SDFNodeSimple node_root, SDFNodeSimple node)
    throws Exception
  {
    SDFStringTokenizer tok = SDFStringTokenizer.allocate();

    tok.reset(instruction, " ");

    try{

      if (!tok.hasMoreTokens())
        throw createParseException("Malformed instruction '" + instruction + "'");

      String cmd = tok.nextToken();

      if(cmd.equals(INCLUDE)){

        if(streamFactory==null)
          throw createParseException("include instruction not usable without stream factory");

        if (!tok.hasMoreTokens())
          throw createParseException("Malformed instruction '" + instruction + "'");

        String param = tok.nextToken();

        // Only the first include of a name opens a stream.
        Integer include_counter = (Integer)included_resources.get(param);

        // each resource is included only once
        if(include_counter==null){

          included_resources.put(param, new Integer(1));

          InputStream in = streamFactory.getStream(param);
          if(in==null)
            throw createParseException("resource "+param+" not found");

          // push current reader on reader_stack
          if(current_reader!=null)
            reader_stack.push(current_reader);

          // The next read() now pulls from the included resource; the outer reader resumes when it
          // ends.
          current_reader = new ReaderInfo(in, param);
        }
      }
      else if(cmd.equals(RESOURCE)){
        if (!tok.hasMoreTokens())
          throw createParseException("Malformed instruction '" + instruction + "'");
        setCurrentResourceString(tok.nextToken());
      }
      else if(cmd.equals(LINE)){
        // A missing or non-numeric number is reported as a malformed instruction.
        try{
          setCurrentLineNumber(Integer.parseInt(tok.nextToken()));
        }
        catch(Exception e){
          throw createParseException("Malformed instruction '" + instruction + "'");
        }
      }
      else if(cmd.equals(IF)){
        // Inside a skipped block false is pushed without evaluating, so the matching endif still
        // pops one level.
        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else{
          // The condition is the whole text after "if", so it may contain spaces, for example "if
          // a = \"b\"".
          String param = instruction.substring(instruction
            .indexOf(IF)+IF.length(), instruction.length());
          if_stack.push(new Boolean(checkProperty(param, node_root, node)));
        }
      }
      else if(cmd.equals(IFDEF)){
        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else{
          if (!tok.hasMoreTokens())
            throw createParseException("Malformed instruction '" + instruction + "'");
          // True when the name resolves to any value.
          Object o = node_root.getTraverseNamespace(node.getFullName(), tok.nextToken());
          if_stack.push(new Boolean(o!=null));
        }
      }
      else if(cmd.equals(IFNDEF)){
        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else{
          if (!tok.hasMoreTokens())
            throw createParseException("Malformed instruction '" + instruction + "'");
          Object o = node_root.getTraverseNamespace(node.getFullName(), tok.nextToken());
          if_stack.push(new Boolean(o==null));
        }
      }
      else if(cmd.equals(IFEXISTS)){
        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else{
          if (!tok.hasMoreTokens())
            throw createParseException("Malformed instruction '" + instruction + "'");
          // Existence is decided by whether the stream factory returns a stream.
          if_stack.push(new Boolean(checkExistence(tok.nextToken())));
        }
      }
      else if(cmd.equals(IFNEXISTS)){
        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else{
          if (!tok.hasMoreTokens())
            throw createParseException("Malformed instruction '" + instruction + "'");
          if_stack.push(new Boolean(!checkExistence(tok.nextToken())));
        }
      }
      else if(cmd.equals(ELSE)){
        if(if_stack.empty())
          throw createParseException("else without preceeding if");

        // Stays false while an outer block is skipped; otherwise the branch flips. Example: outer
        // false, inner if pushed false; a plain flip would wrongly enable the inner else.
        Boolean b = (Boolean)if_stack.pop();

        if(disabledByIf())
          if_stack.push(new Boolean(false));
        else
          if_stack.push(new Boolean(!b.booleanValue()));
      }
      else if(cmd.equals(ENDIF)){
        if(if_stack.empty())
          throw createParseException("endif without preceeding if");

        if_stack.pop();
      }
      else if(cmd.equals(PRINT)){
        if (!tok.hasMoreTokens())
          throw createParseException("Malformed instruction '" + instruction + "'");

        String param = tok.nextToken();

        // Quoted text is cut between the first and last double quote of the whole instruction, so
        // spaces inside survive the word split.
        if(param.startsWith("\"")){
          int i1, i2;
          i1 = instruction.indexOf('"');
          i2 = instruction.lastIndexOf('"');
          System.out.println(instruction.substring(i1+1, i2));

        }else{
          // A non-quoted parameter prints the looked-up value between banner lines.
          Object o = node_root.getTraverseNamespace(node.getFullName(), param);
          System.out.println("**** printing node "+param+" ****");
          if(o==null)
            System.out.println("<node not found>");
          else
            System.out.print(o.toString());
          System.out.println("**** end of node "+param+" ****");
        }
      }
      else{
        // unrecognizable instruction
        // let the caller handle it
        tok.recycle();
        return false;
      }
      return true;
    }
    catch(Exception e){
      tok.recycle();
      throw e;
    }
  }

  /**
   * Returns false only when all input, including open includes, is exhausted. The loop skips
   * whitespace and comments, counts newlines, runs instructions and drops everything in skipped
   * blocks until a token is ready.
   */
  public final boolean nextToken(Token token, SDFNodeSimple node_root, SDFNodeSimple node) throws Exception{

    if(unread_token.type==0){

      char c;
      int rc;
      while(true){
        rc = read();

        if(rc==-1){
          return false;
        }

        c = (char)rc;

        if(c=='\n'){
          incCurrentLineNumber();
          continue;
        }

        if(IS_WHITESPACE[c])
          continue;

        // A comment runs to end of line; its newline is counted unless end of input cut it off.
        if(c==SDFParserSimple.CHAR_COMMENT){
          // comment skip until EOL
          while((rc=current_reader.input.read())!=-1 && (char)rc!='\n');
          if(rc!=-1)
            incCurrentLineNumber();
          continue;
        }

        // Control instructions are handled before the disabledByIf check, so if/else/endif inside
        // a skipped block are still seen and nesting stays balanced. Inside a quoted string in a
        // skipped block the control character is dropped like any other character.
        if(c==SDFParserSimple.CHAR_CONTROL && !(masked && disabledByIf())){

          getControlInstruction(token.buffer);

          String instruction = token.buffer.toString();

          // An unknown command returns as type 6 with the instruction text still in the token
          // buffer.
          if(!handleControlInstruction(instruction, node_root, node)){

            // unrecognized control instruction
            // let the caller handle it

            token.type = 6; // instruction
            return true;
          }
          continue;
        }

        // Quote characters still flip masked here so the control check above ignores control
        // characters inside quoted text.
        if(disabledByIf())
        {
          // ignore all tokens in this block
          if(c==SDFParserSimple.CHAR_MASKING1 || c==SDFParserSimple.CHAR_MASKING2)
            masked = !masked;
          continue;
        }

        if(c==SDFParserSimple.CHAR_MASKING1 || c==SDFParserSimple.CHAR_MASKING2)
        {
          token.type = 3; // quoted string
          getString(token.buffer);
        }
        else if(c==SDFParserSimple.CHAR_REF_OPEN){
          token.type = 4; // reference open

          getReference(token.buffer);
        }
        else if(c==SDFParserSimple.CHAR_REF_CLOSE){
          token.buffer.setLength(0);
          token.type = 5; // reference close
        }
        else if(("ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
                "abcdefghijklmnopqurstuvwxyz"+
                "_0123456789*?|!").indexOf(c)>=0)
        {
          // Pushed back so getIdentifier reads it as the start; this set matches the
          // identifier-start table.
          current_reader.unread_char = rc;
          token.type = 2; // identifier

          getIdentifier(token.buffer);
        }
        else{
          token.type = 1; // single character
          token.character = c;
        }
        return true;
      }
    }
    else{
      // A pending token is returned unchanged and the slot cleared; no characters are read.
      token.copyFrom(unread_token);
      unread_token.type = 0;
    }

    return true;
  }


  /**
   * Any exception, including one from a missing stream factory, counts as not existing; the
   * outcome is logged through Debug.output.
   */
  private boolean checkExistence(String location) {

    boolean res = false;
    try{
      if(streamFactory.getStream(location)!=null)
        res = true;
      else
        res = false;
    }
    catch(Exception e){ }

    Debug.output("check existence of '"+location+"': "+((res)?"yes":"no"));
    return res;
  }
}
