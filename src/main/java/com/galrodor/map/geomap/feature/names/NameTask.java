package com.galrodor.map.geomap.feature.names;

/**
 * A filtering specification for identifying names.
 */
public class NameTask
{
    /**
     * If set to true the query is considered aborted and the run can terminate.
     */
    public boolean abort = false;

    public boolean highQuality = false;

    /**
     * The selectors to provide filtering criteria for the search if any.
     */
    public Name[] selectors = null;

    /**
     * Can be used to make clear, which location type is searched.
     */
    public String type = null;
    /**
     * The search string to use.
     */
    public String value = null;

    /**
     * If the query should be stopped at a certain number of matches,
     * this is the maximal number of matches.
     */
    public int maxNames = 0;

    public NameTask()
    {
        abort = false;
        selectors = null;
        value = null;
        maxNames = 0;
    }

    /**
     * A null type or value appears as "null". abort and maxNames are appended only while selectors
     * is set.
     */
    public void toStringBuffer(final StringBuffer result)
    {
        result.append("search ").append(type).append('=').append(value);
        if(selectors != null) {
            result.append("  selectors: \n");
            for(int i = 0; i < selectors.length; i++)
            {
                result.append("    ");
                // Every selector entry must be non-null.
                selectors[i].toStringBuffer(result);
                result.append('\n');
            }
            result.append("  abort=").append(abort);
            result.append(", maxNames=").append(maxNames);
        }
    }

    public String toString()
    {
        final StringBuffer result = new StringBuffer();
        toStringBuffer(result);
        return result.toString();
    }
}
