/*
 * Exposes the parse calls of one SDFParserSimple and makes them build SDFNode trees. Each method
 * installs this object as the node factory, delegates, then clears the factory again, so the
 * wrapped parser holds it only during the call. Because every node comes from createSDFNodeBase,
 * the returned roots can be cast to SDFNode.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFNodeSimple;
import com.galrodor.sdf.input.StreamFactory;

import java.io.InputStream;

public class SDFParser implements SDFNodeBaseFactory {

  SDFParserSimple parser = null;

  public SDFParser()
  {
    // Created with no factory; one is installed per call.
    parser = new SDFParserSimple(null);
  }

  // implementation of createSDFNodeBase
  public SDFNodeSimple createSDFNodeBase()
  {
    // Every node the wrapped parser creates is an SDFNode, which makes the casts below succeed.
    return new SDFNode();
  }
  
  public SDFNode parseStream(InputStream in) throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseStream(in);
    // Cleared only when the parse returns normally; an exception skips this line.
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

  public SDFNode parseStream(InputStream in, String base_name)
    throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseStream(in, base_name);
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

  public SDFNode parseStream(InputStream in, String base_name, StreamFactory locator)
    throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseStream(in, base_name, locator);
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

  /**
   * The increment variants fill the given node instead of returning a new root.
   */
  public void parseStreamIncrement(InputStream in, String base_name, StreamFactory locator, SDFNode node)
    throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    parser.parseStreamIncrement(in, base_name, locator, node);
    parser.setSDFNodeBaseFactory(null);
  }

  public SDFNode parseResource(String resource, StreamFactory locator) 
    throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseResource(resource, locator);
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

  public void parseResourceIncrement(String resource, StreamFactory locator, SDFNode node) 
    throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    parser.parseResourceIncrement(resource, locator, node);
    parser.setSDFNodeBaseFactory(null);
  }

  public SDFNode parseString(String str) throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseString(str);
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

  /**
   * Unlike parseStream, this also takes a node to pass to the wrapped parser.
   */
  public SDFNode parseString(String str, SDFNodeSimple node) throws Exception
  {
    parser.setSDFNodeBaseFactory(this);
    SDFNode result = (SDFNode)parser.parseString(str, node);
    parser.setSDFNodeBaseFactory(null);
    return result;
  }

}
