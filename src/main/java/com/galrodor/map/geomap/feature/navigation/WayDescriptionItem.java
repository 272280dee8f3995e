/*
 * Describes one navigation maneuver and renders it as text. Each item holds a maneuver type, turn
 * type, compass direction, road names and numbers, and two distances. getText takes the template
 * from the attached WayDescriptionText, resolves its bracketed alternative groups and %-variables
 * from those fields under a WayDescriptionTextConfig, and capitalizes the first letter.
 * getDistanceString turns meters into a short rounded label and serves both getText and toString.
 * The constructor derives the compass direction from the crossing's absolute heading.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.sdf.util.SDFStringTokenizer;

public class WayDescriptionItem
{
  public static final int TYPE_INVALID        =  0;
  public static final int TYPE_START          =  1;
  public static final int TYPE_END            =  2;
  public static final int TYPE_MESSAGE        =  3;
  
  public static final int TYPE_ROUNDABOUT_ENTRY  =  10;
  public static final int TYPE_ROUNDABOUT_EXIT   =  11;
  public static final int TYPE_ROUNDABOUT_PASS   =  12;
  
  public static final int TYPE_CROSSING        =  20;
  
  public static final int TURN_INVALID            =  0;
  public static final int TURN_STRAIGHT           =  1;
  public static final int TURN_BACK               =  2;

  public static final int TURN_LEFT               = 10;
  public static final int TURN_LEFT_SLIGHTLY      = 11;
  public static final int TURN_LEFT_KEEP          = 12;
  public static final int TURN_LEFT_SHARPLY       = 13;
 

  public static final int TURN_RIGHT              = 20;
  public static final int TURN_RIGHT_SLIGHTLY     = 21;
  public static final int TURN_RIGHT_KEEP         = 22;
  public static final int TURN_RIGHT_SHARPLY      = 23;
  
  public static final int DIR_UNKNOWN = 30;
  public static final int DIR_NORTH = 31;
  public static final int DIR_NORTH_EAST = 32;
  public static final int DIR_EAST = 33;
  public static final int DIR_SOUTH_EAST = 34;
  public static final int DIR_SOUTH = 35;
  public static final int DIR_SOUTH_WEST = 36;
  public static final int DIR_WEST = 37;
  public static final int DIR_NORTH_WEST = 38;

  /**
   * Used by the no-argument getText, so defaults replace every variable, use metric units and use
   * '.' as separator.
   */
  private static WayDescriptionTextConfig DEFAULT_TEXT_CONFIG = null;
  
  public CrossingDescriptionItem crossing = null;
  
  /**
   * Stays -1 only until the constructor sets type and turnType to their INVALID values.
   */
  public int type = -1;
  public String fromRoadName = null;
  public String fromRoadNumber = null;
  public String toRoadName = null;
  public String toRoadNumber = null;
  /**
   * -1 marks an unset distance; getDistanceString returns null for any value at or below zero, so
   * a %D or %E variable without a distance is deleted rather than filled.
   */
  public double distanceToManeuver = -1;  
  public double distanceNextManeuver = -1;
  public int turnType  = -1;
  public int direction = -1;
  
  public WayDescriptionText text = null;
  public String iconId = null;

  static {
    DEFAULT_TEXT_CONFIG = new WayDescriptionTextConfig();
  }

  public WayDescriptionItem(CrossingDescriptionItem crossing)
  {
    this.crossing = crossing;

    type = TYPE_INVALID;
    turnType = TURN_INVALID;
    // Without a crossing there is no heading to classify.
    if (crossing == null)
      direction = DIR_UNKNOWN;
    else
      direction = getDirection(crossing.absoluteDirection);
  }

  public String typeToString()
  {
    return type == TYPE_INVALID       ? "invalid" :
           type == TYPE_START         ? "start" :
           type == TYPE_END           ? "end" :
           type == TYPE_MESSAGE       ? "message" :
           type == TYPE_ROUNDABOUT_ENTRY    ? "roundabout entry" :
           type == TYPE_ROUNDABOUT_EXIT     ? "roundabout exit" :
           type == TYPE_CROSSING      ? "crossing" : "unknown";
  }
  
  public String getText()
  {
    return getText(DEFAULT_TEXT_CONFIG);
  }
  
  /**
   * For example, "[turn onto %N|turn] now" with toRoadName "Main St" keeps the first alternative
   * and gives "Turn onto Main St now"; with toRoadName null the %N is deleted without a value, so
   * "turn" is kept and the result is "Turn now". A group where no alternative qualifies is removed
   * entirely.
   */
  public String getText(WayDescriptionTextConfig cfg)
  {
    String tt, stt;
    int i, j;
    int k;

    if (text == null)
      return null;
    
    tt = text.getText();
    if (tt == null)
      return null;
    
    // Resolve each [alt1|alt2|...] group: the first alternative whose %-variables
    // were replaced, or which has no variables and is not empty, is kept.
    while (true)
    {
      i = tt.indexOf('[');
      if (i < 0)
        break ;
      // A '[' without a later ']' stops resolution, leaving that group and the rest of the text as
      // written.
      j = tt.indexOf(']', i);
      if (j < 0)
        break ;

      String prefix, postfix, sargs;

      prefix = tt.substring(0, i);
      sargs  = tt.substring(i+1, j);
      postfix = tt.substring(j+1);

      // One tokenizer is taken per group and handed back with recycle at the end of the same pass.
      SDFStringTokenizer st = SDFStringTokenizer.allocate();
      st.reset(sargs, "|");

      boolean done = false;
      while (st.hasMoreTokens() && !done)
      {
        sargs = st.nextToken();
        
        k = 0;
        // v records that the alternative held a '%', r that at least one variable received a
        // value.
        boolean v = false, r = false;
        while (true)
        { 
          k = sargs.indexOf('%', k);
          if (k < 0)
            break;
          v = true;
          // A '%' as the last character stays in the text but still counts as a variable.
          if (k+1 >= sargs.length())
            break ;
          stt = null;
          char c = sargs.charAt(k+1);
          // '%%' is put back unchanged and counts as a replacement; an unknown letter, a disabled
          // flag or a null field leaves stt null, so the two characters are deleted.
          if (c == '%')
            stt = "%%";
          else if (c == 'F' && cfg.replaceFromRoadNumber)
            stt = fromRoadNumber;
          else if (c == 'T' && cfg.replaceToRoadNumber)
            stt = toRoadNumber;
          else if (c == 'M' && cfg.replaceFromRoadName)
            stt = fromRoadName;
          else if (c == 'N' && cfg.replaceToRoadName)
            stt = toRoadName;
          else if (c == 'D' && cfg.replaceDistanceToManeuver)
            stt = getDistanceString(cfg.decimalSeparator, cfg.measurementSystem, distanceToManeuver);
          else if (c == 'E' && cfg.replaceDistanceNextManeuver)
            stt = getDistanceString(cfg.decimalSeparator, cfg.measurementSystem, distanceNextManeuver);
          // After a deletion k is not moved, so the scan resumes on the text that followed the
          // variable.
          String tpre  = sargs.substring(0, k);
          String tpost = sargs.substring(k+2);
          if (stt != null)
          {
            sargs = tpre + stt + tpost;
            r = true;
            // The whole inserted value is skipped, so a '%' in a road name is not scanned as a
            // variable.
            k += stt.length();
          }
          else
            sargs = tpre + tpost;
        }
        if (v && r)
          done = true;
        else if (!v && sargs.length() > 0)
          done = true;
      }
      // Each pass removes one bracket pair, so the outer loop ends once no complete group remains.
      if (done)
        tt = prefix + sargs + postfix;
      else
        tt = prefix + postfix;
        
      st.recycle();
    }

    // Only the first character is upper-cased; a one-character result is returned as is.
    if (tt.length()>1)
      tt = tt.substring(0, 1).toUpperCase() + tt.substring(1);

    return tt;
  }
  
  public String turnTypeToString()
  {
    return turnType == TURN_INVALID         ? "invalid" :
    	     turnType == TURN_STRAIGHT        ? "straight" :
    	     turnType == TURN_BACK            ? "back" :
    	     
           turnType == TURN_LEFT            ? "left" :
           turnType == TURN_LEFT_SLIGHTLY   ? "slightly left" : 
           turnType == TURN_LEFT_KEEP       ? "keep left" :
           turnType == TURN_LEFT_SHARPLY    ? "sharply left" :

           turnType == TURN_RIGHT           ? "right" :
           turnType == TURN_RIGHT_SLIGHTLY  ? "slightly right" : 
           turnType == TURN_RIGHT_KEEP      ? "keep right" :
           turnType == TURN_RIGHT_SHARPLY   ? "sharply right" : "unknown";
  }

  public String dirToString()
  {
    return direction == DIR_NORTH ? "north" :
    	     direction == DIR_NORTH_EAST ? "north east" :
           direction == DIR_EAST ? "east" :
           direction == DIR_SOUTH_EAST ? "south east" :
           direction == DIR_SOUTH ? "south" :
           direction == DIR_SOUTH_WEST ? "south west" : 
           direction == DIR_WEST ? "west" :
           direction == DIR_NORTH_WEST ? "north west" : "unknown";
  }

  /**
   * Distances appear only when not negative, road fields only when set.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer(); 
    buf.append("text="); 
    buf.append(this.text.toString());
    buf.append(",  type="); 
    buf.append(typeToString()); buf.append(" (");
    buf.append(type); buf.append(")");
    buf.append(", turn="); buf.append(turnTypeToString()); buf.append(" ("); buf.append(turnType); buf.append(")");
    buf.append(", dir="); buf.append(dirToString()); buf.append(" ("); buf.append(direction); buf.append(")");
    if (distanceToManeuver >= 0)
      buf.append(", dist to=").append(getDistanceString(distanceToManeuver));
    if (distanceNextManeuver >= 0)
      buf.append(", dist next=").append(getDistanceString(distanceNextManeuver));
    if (fromRoadName != null)
      buf.append(", from road name=").append(fromRoadName);
    if (fromRoadNumber != null)
      buf.append(", from road number=").append(fromRoadNumber);
    if (toRoadName != null)
      buf.append(", to road name=").append(toRoadName);
    if (toRoadNumber != null)
      buf.append(", to road number=").append(toRoadNumber);

    if (crossing != null)
    {
      buf.append(" | crossing: ");
      buf.append(crossing.toString());
    }

    return buf.toString();
  }
  
  /**
   * h is in degrees, 0 maps to north and positive values to western sectors, in 45-degree sectors
   * centered on each compass point: 90 gives DIR_WEST, -100 gives DIR_EAST, and values below
   * -157.5, from 157.5 up, or NaN give DIR_SOUTH.
   */
  private int getDirection(double h)
  {
    return h < -157.5 ? DIR_SOUTH      :
           h < -112.5 ? DIR_SOUTH_EAST :
           h < -67.5  ? DIR_EAST       :
           h < -22.5  ? DIR_NORTH_EAST :
           h < 22.5   ? DIR_NORTH      :
           h < 67.5   ? DIR_NORTH_WEST :
           h < 112.5  ? DIR_WEST       :
           h < 157.5  ? DIR_SOUTH_WEST :
           DIR_SOUTH; 
  }

  /**
   * Metric units with '.' as separator.
   */
  public static String getDistanceString(double d)
  {
    return getDistanceString('.', 0, d);
  }
  
  /**
   * d is in meters (1609.344 per mile); measurementSystem 1 gives yards and miles, 2 feet and
   * miles, any other value meters and kilometers. Mid-range values round to a tenth: 2345 m gives
   * round(23.45)=23 and "2.3km", while 3000 m gives 30, a whole number, so "3km".
   */
  public static String getDistanceString(char decimalSeparator, int measurementSystem, double d)
  {
    String res;
    
    // Zero, negative values and the unset -1 all yield null.
    if (d <= 0)
      return null;
    
    if (measurementSystem == 1)
    {
      // Under 10 yd whole yards, under 50 yd down to a multiple of 5, under 0.1 mi (176 yd) down
      // to a multiple of 10, under 10 mi a tenth of a mile, then truncated whole miles.
      double mile = d / 1609.344;
      double yard = mile * 1760;
	    if (yard < 10)
	      res = Integer.toString((int)yard) + "yd";
	    else if (yard < 50)
		    res = Integer.toString(((int)yard/5)*5) + "yd";
	    else if (mile < 0.1)
	      res = Integer.toString(((int)yard/10)*10) + "yd";
	    else if (mile < 10)
	    {
        double v;
        v = Math.round(mile*10.0);
        if (((int)v % 10) == 0)
          res = Integer.toString((int)(v / 10.0)) + "mi";
	    	else
	        res = Double.toString(v / 10.0) + "mi";
	    }
	    else
	      res = Integer.toString((int)mile) + "mi";
    }
    else if (measurementSystem == 2)
    {
      double mile = d / 1609.344;
      double feet = mile * 5280;
	    // Below 0.1 mi (528 ft) feet are cut down to a multiple of 10, with no finer step.
	    if (mile < 0.1)
	      res = Integer.toString(((int)feet/10)*10) + "ft";
	    else if (mile < 10)
	    {
        double v;
        v = Math.round(mile*10.0);
        if (((int)v % 10) == 0)
          res = Integer.toString((int)(v / 10.0)) + "mi";
	    	else
	        res = Double.toString(v / 10.0) + "mi";
	    }
	    else
	      res = Integer.toString((int)mile) + "mi";
    }
    else
    {
	    if (d < 10)
	      res = Integer.toString((int)d) + "m";
	    else if (d < 50)
		    res = Integer.toString(((int)d/5)*5) + "m";
	    else if (d < 1000)
	      res = Integer.toString(((int)d/10)*10) + "m";
	    else if (d < 10000)
	    {
	      double v;
	      v = Math.round(d / 100.0);
	      if (((int)v % 10) == 0)
	        res = Integer.toString((int)(v / 10.0)) + "km";
	  	  else
          res = Double.toString(v / 10.0) + "km";
	    }
	    else
	      res = Integer.toString((int)(d / 1000.0)) + "km";
    }
    
    // Applied last, so the Double.toString output of every branch gets the configured separator.
    if (decimalSeparator != '.')
      res = res.replace('.', decimalSeparator);
    
    return res;
  }
}
