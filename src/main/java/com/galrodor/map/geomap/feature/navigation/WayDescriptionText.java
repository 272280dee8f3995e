/*
 * Wraps the raw rule text unchanged; getText and toString both return it, leaving all resolution
 * to WayDescriptionItem.getText.
 */
package com.galrodor.map.geomap.feature.navigation;

/**
 * The text of a guidance rule, with the variables and [alt1|alt2] groups that
 * WayDescriptionItem.getText resolves.
 */
public class WayDescriptionText
{
    protected String text;

    public WayDescriptionText(String text)
    { this.text = text; }

    public String getText()
    { return(text); }

    public String toString()
    { return(text); }
}
