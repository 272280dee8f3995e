/*
 * Holds one crossing of a route, with its position, distances and times along the route and the
 * branches leaving it, and encodes those branches as an 18-character pattern. getPattern sorts
 * each branch by its relative direction into one of 16 angular slots 22.5 degrees wide, using the
 * static ANGLES table as slot boundaries. When a slot is taken, the branch moves to a neighbouring
 * free slot. The pattern then gets a roundabout code and the slot of the taken branch. The branch
 * arrays run in parallel, with index i of each describing the same branch.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.util.ArrayTools;

public class CrossingDescriptionItem
{
    public int rawIndex = -1;

    //location
    public double longitude = 0.0;
    public double latitude = 0.0;
    public int pointIndex = -1;

    //crossing
    public String typeCode; //encoded type
    public String streetName;
    public String streetNumber;
    public double absoluteDistance = 0.0; //to start of the route
    public double relativeDistance = 0.0; //to the previous point
    public double absoluteDirection = 0.0;
    public double relativeDirection = 0.0;
    public double absoluteTime = 0.0; //to start of the route
    public double relativeTime = 0.0; //to the previous point

    /**
     * branchSize counts the valid entries of the parallel branch arrays; branchNumber indexes the
     * taken branch and is read by getPattern when branchSize is above zero.
     */
    public int branchSize = 0;
    public int branchNumber = 0;
    public String branchTypeCode[] = null; //encoded type
    public double branchAbsoluteDirection[] = null;
    public double branchRelativeDirection[] = null;
    public boolean[] branchForbidden = null;

    /**
     * getPattern maps this through CODE_NUMBERS, so it must lie in -1..9.
     */
    public int roundaboutNumber = -1;
    public int crossingCounter = -1;

    //rule
    public int ruleId = -1;

    public static final char CODE_INVALID = '-';

    /**
     * Slot boundaries in descending order; slot i covers directions above ANGLES[i] up to
     * ANGLES[i-1], and slot 0 takes both ends beyond ±168.75.
     */
    private static double ANGLES[] = null;
    private static final String CODE_NUMBERS = "-0123456789";
    private static final String CODE_BRANCH_NUMBER = "0123456789abcdef";
    private static final char CODE_FORBIDDEN = 'X';

    static {
        ANGLES = new double[16];
        ANGLES[0] = 168.75;
        ANGLES[1] = 146.25;
        ANGLES[2] = 123.75;
        ANGLES[3] = 101.25;
        ANGLES[4] = 78.75;
        ANGLES[5] = 56.25;
        ANGLES[6] = 33.75;
        ANGLES[7] = 11.25;
        ANGLES[8] = -11.25;
        ANGLES[9] = -33.75;
        ANGLES[10] = -56.25;
        ANGLES[11] = -78.75;
        ANGLES[12] = -101.25;
        ANGLES[13] = -123.75;
        ANGLES[14] = -146.25;
        ANGLES[15] = -168.75;
    }

    public CrossingDescriptionItem()
    {
    }

    public CrossingDescriptionItem(final CrossingDescriptionItem orig)
    {
        copyFrom(orig);
    }

    public void copyFrom(final CrossingDescriptionItem orig)
    {
        rawIndex = orig.rawIndex;
        longitude = orig.longitude;
        latitude = orig.latitude;
        pointIndex = orig.pointIndex;
        typeCode = orig.typeCode;
        streetName = orig.streetName;
        streetNumber = orig.streetNumber;
        absoluteDistance = orig.absoluteDistance;
        relativeDistance = orig.relativeDistance;
        absoluteDirection = orig.absoluteDirection;
        relativeDirection = orig.relativeDirection;
        absoluteTime = orig.absoluteTime;
        relativeTime = orig.relativeTime;
        branchSize = orig.branchSize;
        branchNumber = orig.branchNumber;
        // Branch arrays go into new arrays, so changing the copy leaves orig untouched; all four
        // arrays of orig must be non-null, or reading .length throws NullPointerException.
        branchTypeCode = new String[orig.branchTypeCode.length];
        System.arraycopy(orig.branchTypeCode, 0, branchTypeCode, 0, orig.branchTypeCode.length);
        branchAbsoluteDirection = new double[orig.branchAbsoluteDirection.length];
        System.arraycopy(orig.branchAbsoluteDirection, 0, branchAbsoluteDirection, 0, orig.branchAbsoluteDirection.length);
        branchRelativeDirection = new double[orig.branchRelativeDirection.length];
        System.arraycopy(orig.branchRelativeDirection, 0, branchRelativeDirection, 0, orig.branchRelativeDirection.length);
        branchForbidden = new boolean[orig.branchForbidden.length];
        System.arraycopy(orig.branchForbidden, 0, branchForbidden, 0, orig.branchForbidden.length);
        roundaboutNumber = orig.roundaboutNumber;
        crossingCounter = orig.crossingCounter;
        ruleId = orig.ruleId;
    }

    /**
     * Returns the first slot whose boundary lies below the direction: 90 fails against 101.25 and
     * passes 78.75, giving slot 4. Directions at or below -168.75 pass no boundary and fall back
     * to slot 0.
     */
    private int getPatternIndex(final double direction)
    {
        for(int i = 0; i < ANGLES.length; i++)
            if(direction > ANGLES[i])
                return i;
        return 0;
    }

    /**
     * Gives the distance to the nearest slot boundary, from 0 to 11.25: for 100 the first i with
     * 100 > ANGLES[i] - 11.25 is 3, giving |100 - 101.25| = 1.25. For 90 the index is 4, giving
     * 11.25. Directions of 180 or more, or of -180 or less, yield 0.
     */
    private double getAngleDiff(final double direction)
    {
        if(direction >= 180.0) return 0;
        for(int i = 0; i < ANGLES.length; i++)
        {
            if(direction > ANGLES[i] - 11.25)
                return Math.abs(direction - ANGLES[i]);
        }
        return 0;
    }

    public String getPattern(final WayDescriptionConfig config)
    {
        // Slots 0 to 15 hold branch codes, slot 16 the roundabout code and slot 17 the taken
        // branch's slot. angles keeps each slot's direction, with Double.MAX_VALUE marking an
        // empty slot.
        final char buffer[] = new char[18];
        final double angles[] = new double[16];
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = CODE_INVALID;
        for(int i = 0; i < angles.length; i++)
            angles[i] = Double.MAX_VALUE;

        final int sortedBuffer[] = new int[branchSize];
        //Since the array cannot be sorted using a comparator (primitive int array)
        //the angle difference and the branch index are packed into one int and sorted
        int i = 0;
        for(i = 0; i < branchSize; i++)
        {
            // The difference is kept to two decimals and stored above the low byte, with the
            // branch index in that byte; at most 1125*256+255, it fits an int. Sorting orders
            // branches by nearness to a boundary, with the index breaking ties, and & 255 recovers
            // the index while branchSize stays at most 256.
            final int angle = (int)(100.0*getAngleDiff(branchRelativeDirection[i]));
            sortedBuffer[i] = 256*angle + i;
        }
        ArrayTools.sort(sortedBuffer);

        for(i = 0; i < branchSize; i++)
        {
            final int bIndex = sortedBuffer[i] & 255;
            final double direction = branchRelativeDirection[bIndex];
            //try to find a place in the pattern
            int l = getPatternIndex(direction);
            if(buffer[l] != CODE_INVALID)
            {
                //if the place is taken, decide in which direction a free place is searched
                //consider the exception where left and right are near zero
                boolean moveRight = false;
                // A newcomer whose direction is at most the occupant's moves towards higher slots,
                // which hold smaller directions. If the occupant's direction is at least 180 in
                // magnitude, a non-negative newcomer moves the other way instead.
                if(direction <= angles[l]) moveRight = true;
                if(Math.abs(angles[l]) >= 180.0 && direction >= 0)
                    moveRight = false;
                if(moveRight)
                {
                    //search for an empty place to the right
                    if(l == 0) l = 16;
                    for(; l <= 15 && buffer[l] != CODE_INVALID; l++);

                    // With no free slot to the right, the search looks left for a free slot.
                    // Entries from there up to slot 15 move one slot down to free slot 15 for the
                    // new branch.
                    if(l == 16)
                    {
                        //if no search for an empty place to the left
                        for(l--; l >= 1 && buffer[l] != CODE_INVALID; l--);
                        //and shift the entries to free the last place
                        for( ; l < 15; l++)
                        {
                            buffer[l] = buffer[l + 1];
                            angles[l] = angles[l + 1];
                        }
                        l = 15;
                    }
                }
                else
                {
                    //search for an empty place to the left
                    for(; l >= 1 && buffer[l] != CODE_INVALID; l--);

                    // When the left search reaches slot 0, the branch ends in slot 1, so a
                    // displaced branch never lands in slot 0.
                    if(l == 0)
                    {
                        //if no search for an empty place to the right
                        for(l = 0, l++; l <= 15 && buffer[l] != CODE_INVALID; l++);
                        //and shift the entries to free the first place
                        for( ; l > 1; l--)
                        {
                            buffer[l - 1] = buffer[l];
                            angles[l - 1] = angles[l];
                        }
                        l = 1;
                    }
                }
            }
            // A forbidden branch shows CODE_FORBIDDEN, except in slot 0, which it can reach only
            // by direct placement.
            char code = config.getShortcut(branchTypeCode[bIndex]);
            //mark forbidden branches, except at the returning position
            if(l > 0 && branchForbidden[bIndex])
                code = CODE_FORBIDDEN;
            buffer[l] = code;
            angles[l] = direction;
        }
        // -1 encodes as '-', 0 as '0', 3 as '3'.
        buffer[16] = CODE_NUMBERS.charAt(roundaboutNumber + 1);

        if(branchSize > 0)
        {
            // The nearest filled slot to the taken branch's direction becomes a hex digit. At 40
            // degrees, with slots holding 45 and 20, the result is slot 6 ('6'); beyond ±170 slot
            // 0 is used directly.
            final double centerDir = branchRelativeDirection[branchNumber];
            if(Math.abs(centerDir) > 170.0)
            {
                buffer[17] = CODE_BRANCH_NUMBER.charAt(0);
            }
            else
            {
                int nearest = -1;
                double nearestDist = Double.MAX_VALUE;
                for(i = 0; i < angles.length; i++)
                {
                    if(angles[i] < Double.MAX_VALUE)
                    {
                        final double diff = Math.abs(angles[i] - centerDir);
                        if(diff < nearestDist)
                        {
                            nearestDist = diff;
                            nearest = i;
                        }
                    }
                }
                buffer[17] = CODE_BRANCH_NUMBER.charAt(nearest);
            }
        }
        else
        {
            // Without branches, the crossing's own direction decides: 180 or more gives slot 0;
            // anything else gives slot 8, which covers -11.25 to 11.25.
            if(relativeDirection >= 180)
                buffer[17] = CODE_BRANCH_NUMBER.charAt(0);
            else
                buffer[17] = CODE_BRANCH_NUMBER.charAt(8);
        }

        return String.valueOf(buffer);
    }

    /**
     * Counts branches strictly between the two directions, in either argument order; a branch
     * exactly on a bound is excluded, and a null direction array gives 0.
     */
    public int getNumOfBranches(final double startPos, final double endPos)
    {
        if(branchRelativeDirection != null)
        {
            final double startDir, endDir;
            if(startPos < endPos) {startDir = startPos; endDir = endPos; } else { startDir = endPos; endDir = startPos; }
            int counter = 0;
            for(int i = 0; i < branchSize; i++)
            {
                final double dir = branchRelativeDirection[i];
                if(dir > startDir && dir < endDir)
                    counter++;
            }
            return counter;
        }
        else {
            return 0;
        }
    }

    /**
     * Each branch prints as [code,relative,absolute,forbidden], with directions truncated to whole
     * degrees; a field whose array is null or too short stays blank.
     */
    public String branchesToString(final String sp)
    {
        String str = "";
        for(int i = 0; i < branchSize; i++)
        {
            if(i > 0) str += sp;
            str += "[";
            if(branchTypeCode != null && i < branchTypeCode.length)
                str += branchTypeCode[i];
            str += ",";
            if(branchRelativeDirection != null && i < branchRelativeDirection.length)
                str += (int)branchRelativeDirection[i];
            str += ",";
            if(branchAbsoluteDirection != null && i < branchAbsoluteDirection.length)
                str += (int)branchAbsoluteDirection[i];
            str += ",";
            if(branchForbidden != null && i < branchForbidden.length)
                str += branchForbidden[i] ? "forbidden" : "allowed";
            str += "]";
        }
        return str;
    }

    public String toString()
    {
        // Distances, times and directions are truncated to whole numbers; null or empty type code,
        // street name and number are left out.
        String str = ""; //$NON-NLS-1$
        str += "[";
        str += rawIndex;
        str += "] ";
        str += "position: ";
        str += longitude;
        str += ", "; //$NON-NLS-1$
        str += latitude;
        str += " (";
        str += pointIndex;
        str += ")";
        str += ", rule:";
        str += ruleId;
        str += ", distance: ";
        str += (int)relativeDistance;
        str += "m (";
        str += (int)absoluteDistance;
        str += "m)";
        str += ", time: ";
        str += (int)relativeTime;
        str += "s (";
        str += (int)absoluteTime;
        str += "s)";
        str += ", direction: ";
        str += (int)relativeDirection;
        str += " (";
        str += (int)absoluteDirection;
        str += ")";
        if(typeCode != null && typeCode.length() > 0)
        {
            str += ", code: ";
            str += typeCode;
        }
        if(streetName != null && streetName.length() > 0)
        {
            str += ", name: "; //$NON-NLS-1$
            str += streetName;
        }
        if(streetNumber != null && streetNumber.length() > 0)
        {
            str += ", nr: "; //$NON-NLS-1$
            str += streetNumber;
        }
        str += ", roundabout: ";
        str += roundaboutNumber;
        str += ", crossing: ";
        str += crossingCounter;
        str += ", branch: ";
        str += branchNumber;
        str += " (";
        str += branchSize;
        str += ")";
        str += ", branches:\n";
        str += branchesToString("\n");
        return str;
    }
}
