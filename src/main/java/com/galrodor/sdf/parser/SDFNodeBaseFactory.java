/*
 * Lets callers have the parser create their own SDFNodeSimple objects for every node.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SDFNodeSimple;

/**
 * Creates the nodes the parser fills.
 */
public interface SDFNodeBaseFactory {

  public SDFNodeSimple createSDFNodeBase();
}
