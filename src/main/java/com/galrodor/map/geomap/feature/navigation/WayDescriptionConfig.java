/*
 * Turns the crossing list of a route into a WayDescription. Typecode shortcuts from readShortcuts,
 * filtered by restrictToAllowedFeatureTypes, feed CrossingDescriptionItem.getPattern.
 * createWayDescription looks each pattern up in the ordered rule list built by setDefaultRules or
 * readRulesExcel and fills an item from the first match. Verbosity and merging then decide which
 * matched crossings are kept.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.csv.CSVReader;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Guidance rules that turn the crossings of a route into maneuvers. A crossing is encoded by
 * CrossingDescriptionItem.getPattern (branch slots 0-15 as type shortcuts, index 16 the roundabout
 * exit, index 17 the slot taken). The first rule whose wildcard pattern matches gives the item's
 * type, turn, text and icon; the keys "start" and "end" give the first and last item. A rule
 * whose level exceeds the verbosity gives no item.
 */
public class WayDescriptionConfig
{
    /** Shortcut of a typecode without one of its own. */
    public static final char DEFAULT_SHORTCUT = 'o';

    /**
     * Indexed by slot number, giving the character at pattern index 17.
     */
    static final String SLOTS = "0123456789abcdef";

    /**
     * Maps a typecode to a Character; while empty, every allowed type gets DEFAULT_SHORTCUT.
     */
    protected Hashtable shortcuts = new Hashtable();
    /**
     * Null means every typecode is allowed.
     */
    protected Hashtable allowed_types = null;
    /**
     * Searched in insertion order and the first match wins, so rule order decides precedence.
     */
    protected Vector rules = new Vector();
    protected boolean merging_allowed = true;
    /**
     * Highest rule level kept; Integer.MAX_VALUE keeps all.
     */
    protected int verbosity = Integer.MAX_VALUE;

    /**
     * One guidance rule; type and turn hold WayDescriptionItem constants, and level is compared
     * with the verbosity.
     */
    static class Rule
    {
        WildcardMatcher pattern;
        int type;
        int turn;
        int level;
        String text;
        String icon;
    }

    public WayDescriptionConfig()
    { setDefaultRules(); }

    /** Types not in the list get the shortcut CrossingDescriptionItem.CODE_INVALID. */
    public void restrictToAllowedFeatureTypes(String[] type_codes)
    {
        // Replaces any earlier list; an empty array makes every type invalid.
        allowed_types = new Hashtable();
        for(int i = 0; i < type_codes.length; i++)
        { allowed_types.put(type_codes[i], type_codes[i]); }
    }

    public char getShortcut(String type_code)
    {
        // A null typecode is invalid even without a list.
        if(type_code == null || (allowed_types != null && allowed_types.get(type_code) == null))
        { return(CrossingDescriptionItem.CODE_INVALID); }
        Character c = (Character)shortcuts.get(type_code);
        return((c == null) ? DEFAULT_SHORTCUT : c.charValue());
    }

    public void setDefaultShortcuts()
    { shortcuts.clear(); }

    /** Lines "typecode,shortcut"; lines without a shortcut are skipped. */
    public void readShortcuts(InputStream in) throws Exception
    {
        // Cleared first, so the stream replaces the table rather than extending it; a repeated
        // typecode keeps its last shortcut.
        shortcuts.clear();
        CSVReader reader = new CSVReader(in, false);
        while(reader.nextRecord() > 0)
        {
            String code = reader.getData(0);
            String shortcut = reader.getData(1);
            // Only the first character after trimming counts, so the line "road, r" maps road to
            // 'r'.
            if(code != null && shortcut != null && shortcut.trim().length() > 0)
            { shortcuts.put(code.trim(), Character.valueOf(shortcut.trim().charAt(0))); }
        }
        reader.close();
    }

    public void setMergingAllowed(boolean value)
    { merging_allowed = value; }

    public void setVerbosity(int value)
    { verbosity = value; }

    protected void addRule(String pattern, int type, int turn, int level, String text, String icon)
    {
        Rule r = new Rule();
        r.pattern = new WildcardMatcher(pattern);
        r.type = type;
        r.turn = turn;
        r.level = level;
        r.text = text;
        r.icon = icon;
        rules.addElement(r);
    }

    /** English rules by roundabout exit and by the direction of the slot taken. */
    public void setDefaultRules()
    {
        // Start and end get level 0, so they stay at any verbosity of 0 or more.
        rules.removeAllElements();
        addRule("start", WayDescriptionItem.TYPE_START, WayDescriptionItem.TURN_INVALID, 0, "start[ on %N]", "start");
        addRule("end", WayDescriptionItem.TYPE_END, WayDescriptionItem.TURN_INVALID, 0, "[in %D ]you have reached your destination", "end");
        // The exit rules come before the slot rules, so a pattern with an exit digit at index 16
        // is described as a roundabout exit whatever slot it took; only exits 0 to 9 have rules.
        for(int d = 0; d <= 9; d++)
        {
            addRule("????????????????" + d + "?", WayDescriptionItem.TYPE_ROUNDABOUT_EXIT, WayDescriptionItem.TURN_INVALID, 1,
                    "[in %D ]take exit " + d + " at the roundabout[ onto %N]", "roundabout" + d);
        }
        String[] texts = { "turn back", "turn sharply left", "turn left", "turn slightly left", "go straight on",
                           "turn slightly right", "turn right", "turn sharply right" };
        int[] turns = { WayDescriptionItem.TURN_BACK, WayDescriptionItem.TURN_LEFT_SHARPLY, WayDescriptionItem.TURN_LEFT,
                        WayDescriptionItem.TURN_LEFT_SLIGHTLY, WayDescriptionItem.TURN_STRAIGHT, WayDescriptionItem.TURN_RIGHT_SLIGHTLY,
                        WayDescriptionItem.TURN_RIGHT, WayDescriptionItem.TURN_RIGHT_SHARPLY };
        // slot -> index into texts: 0 back, 1-2 sharp, 3-5 left, 6-7 slight, 8 straight, mirrored to the right
        int[] slot_turn = { 0, 1, 1, 2, 2, 2, 3, 3, 4, 5, 5, 6, 6, 6, 7, 7 };
        // Levels per text: going straight on is 3 and slight turns are 2, so verbosity 2 drops
        // straight crossings and verbosity 1 also drops slight turns.
        int[] levels = { 1, 1, 1, 2, 3, 2, 1, 1 };
        // Example: slot 3 maps to text 2, giving "turn left", level 1, icon "turn2" and a pattern
        // of seventeen '?' followed by '3'.
        for(int s = 0; s < 16; s++)
        {
            int t = slot_turn[s];
            addRule("?????????????????" + SLOTS.charAt(s), WayDescriptionItem.TYPE_CROSSING, turns[t], levels[t],
                    "[in %D ]" + texts[t] + "[ onto %N]", "turn" + t);
        }
    }

    /**
     * Reads rules from tab separated text with a header line. Columns "pattern", "type", "turn",
     * "level" and "icon" (type and turn as WayDescriptionItem constants) and one text column per
     * language, named like "de_AT" or "de": the language_region column is used, else the language
     * column. Rows without text are skipped.
     */
    public void readRulesExcel(InputStream in, String language, String region) throws Exception
    {
        CSVReader reader = new CSVReader(in, false);
        reader.setDelimiter('\t');
        reader.readHeader();
        // With language "de" and region "AT" the "de_AT" column is tried first, then "de"; a null
        // region gives "de_null", which falls back to "de".
        int text_col = reader.getHeaderIndex(language + "_" + region);
        if(text_col < 0)
        { text_col = reader.getHeaderIndex(language); }
        // Thrown before the rules are cleared, so the current rules survive a missing language.
        if(text_col < 0)
        { throw new Exception("no guidance texts for language " + language + "_" + region); }
        // From here on a malformed type, turn or level throws, leaving only the rules read so far.
        rules.removeAllElements();
        while(reader.nextRecord() > 0)
        {
            String text = reader.getData(text_col);
            String pattern = reader.getData("pattern");
            // Rows without a pattern are skipped as well.
            if(text == null || text.length() == 0 || pattern == null || pattern.length() == 0)
            { continue; }
            addRule(pattern, Integer.parseInt(reader.getData("type").trim()), Integer.parseInt(reader.getData("turn").trim()),
                    Integer.parseInt(reader.getData("level").trim()), text, reader.getData("icon"));
        }
        reader.close();
    }

    /**
     * Null when no rule matches; createWayDescription then makes no item for that crossing.
     */
    protected Rule findRule(String key)
    {
        for(int i = 0; i < rules.size(); i++)
        {
            Rule r = (Rule)rules.elementAt(i);
            if(r.pattern.matches(key))
            { return(r); }
        }
        return(null);
    }

    /**
     * One item for the start, each crossing whose rule is within the verbosity and the end. With
     * merging allowed, going straight on along the same street gives no item.
     */
    WayDescription createWayDescription(CrossingDescription crossings)
    {
        WayDescription result = new WayDescription();
        int n = crossings.getNumOfItems();
        CrossingDescriptionItem prev = null;
        WayDescriptionItem last = null;
        for(int i = 0; i < n; i++)
        {
            CrossingDescriptionItem c = crossings.getItem(i);
            // The first crossing is always looked up as "start" and the last as "end", whatever
            // their branches; a single crossing counts as start only.
            Rule r = findRule((i == 0) ? "start" : (i == n - 1) ? "end" : c.getPattern(this));
            // With merging allowed, a straight-on crossing with the same street name as the
            // crossing before it gives no item; a null street name never merges.
            boolean merge = merging_allowed && r != null && r.turn == WayDescriptionItem.TURN_STRAIGHT
                            && prev != null && c.streetName != null && c.streetName.equals(prev.streetName);
            if(r != null && r.level <= verbosity && !merge)
            {
                WayDescriptionItem item = new WayDescriptionItem(c);
                item.type = r.type;
                item.turnType = r.turn;
                item.text = new WayDescriptionText(r.text);
                item.iconId = r.icon;
                item.toRoadName = c.streetName;
                item.toRoadNumber = c.streetNumber;
                // prev is the crossing just before this one, kept or not, so the from-road is the
                // street arriving at this crossing.
                if(prev != null)
                {
                    item.fromRoadName = prev.streetName;
                    item.fromRoadNumber = prev.streetNumber;
                }
                if(last != null)
                {
                    // Measured from the last kept item, so skipped crossings widen the gap: a last
                    // item at 200 and this crossing at 650 put 450 into both fields. The first
                    // item gets no distance here.
                    item.distanceToManeuver = c.absoluteDistance - last.crossing.absoluteDistance;
                    last.distanceNextManeuver = item.distanceToManeuver;
                }
                result.addItem(item);
                last = item;
            }
            // Advances for every crossing, including those that gave no item.
            prev = c;
        }
        return(result);
    }
}
