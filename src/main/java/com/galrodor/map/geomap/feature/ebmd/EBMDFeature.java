package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;

/**
   EBMD geometry feature
 */
public class EBMDFeature {

  long id = 0;

  double start_x = 0;
  double start_y = 0;
  int type = 0;
  boolean oneway = false;

  boolean edgeBBExists = false;
  double min_x = 0;
  double min_y = 0;
  double max_x = 0;
  double max_y = 0;

  /**
   * -1 marks the bit sizes as not yet set, and cleanup restores that value.
   */
  int nodeBitSizeX = -1,nodeBitSizeY = -1;

  EBMDFeatureNode[] nodeList = null;
  int node_num = 0;
  boolean nameExists = false;

  Feature target_feature = null;

  EBMDConfig config = null;

  /**
     @param config the ebmd configuration
     @param nodeListSize the initial node array size of this feature
   */
  EBMDFeature(EBMDConfig config, int nodeListSize) {
    this.config = config;
    // nodeListSize must be at least 1. addNode grows the array by doubling, so a zero-length array
    // would stay empty and nodeList[node_num] would throw.
    nodeList = new EBMDFeatureNode[nodeListSize];
  }

  /**
     create new ebmd feature
     @param config the ebmd configuration
   */
  EBMDFeature(EBMDConfig config) {
    this(config, 2);
  }

  /**
     give the ebmd feature instance free (clear all locally allocated data and
     reset internal attributes)
   */
  void cleanup() {
    // Only the node list and the fields below are reset. id, start point, type, oneway and the
    // min/max values keep their old values.
    try {
      for (int i=0;i<node_num;i++) {
        nodeList[i].recycle();
        // Slots are nulled after recycling, so addNode never hands out a node that was already
        // given back.
        nodeList[i] = null;
      }
      node_num = 0;

      target_feature = null;

      edgeBBExists = false;
      nameExists = false;
      nodeBitSizeX = -1;
      nodeBitSizeY = -1;
    }
    catch (Exception e) {
      Debug.error("error while cleaning EBMD feature",e);
    }
  }

  /**
     add and create new node to the current feature.
     (the EBMD feature node instance is logically considered to be located
     at the end of the current node list. Refer to the node objects using
     index numbers reflecting this order.)
     If the node array is full, it is replaced by one of twice the size.
     @return the newly created node
   */
  public EBMDFeatureNode addNode() {

    // enlarge the array if needed

    if (node_num == nodeList.length) {
      // Doubling keeps growth amortised, e.g. 2, 4, 8 slots.
      EBMDFeatureNode[] new_feature_node_list = new EBMDFeatureNode[node_num*2];
      System.arraycopy(nodeList,0,new_feature_node_list,0,node_num);
      nodeList = new_feature_node_list;
    }

    // reuse or create a node at the end of the list

    EBMDFeatureNode result = null;
    // Slot node_num is always in bounds here because of the growth step above.
    result = nodeList[node_num];
    if (result == null) {
      try {
        result = (EBMDFeatureNode)EBMDFeatureNode.allocate();
      }
      catch (Exception e) {
        Debug.error("error while borrow feature node",e);
      }
      nodeList[node_num] = result;
    }
    else {
      result.cleanup();
    }
    node_num++;
    return result;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("id=");
    sb.append(id);
    sb.append(" min_x=");
    sb.append(min_x);
    sb.append(" min_y=");
    sb.append(min_y);
    sb.append(" max_x=");
    sb.append(max_x);
    sb.append(" max_y=");
    sb.append(max_y);
    sb.append(" start=(");
    sb.append(start_x);
    sb.append(",");
    sb.append(start_y);
    sb.append(")");

    sb.append(" type=");
    sb.append(type);

    sb.append(" nnum=");
    sb.append(node_num);
    sb.append(" nbits=");
    sb.append(nodeBitSizeX);
    sb.append(",");
    sb.append(nodeBitSizeY);

    sb.append(" nodes=(");
    for (int i=0;i<node_num;i++) {
      EBMDFeatureNode node = nodeList[i];
      sb.append(node.toString());
    }
    sb.append(")");

    return sb.toString();
  }

}
