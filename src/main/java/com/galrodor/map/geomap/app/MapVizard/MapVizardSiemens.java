/*
 * Configures a MapVizardBase subclass that sets only the inherited title and about text, so the
 * expiry fields keep whatever the base gives them. main runs one instance with the command-line
 * arguments.
 */
package com.galrodor.map.geomap.app.MapVizard;

/**
 * Evaluation MapVizard.
 *
 */
public class MapVizardSiemens extends MapVizardBase
{

public MapVizardSiemens()
{
	title = "MapVizard - Harlowe Edition";

	// The about text ends with a blank line and carries no expiry sentence.
	aboutText =
"This software is an evaluation release of a product proprietary to <a>Brightfield Ltd</a> and may" +
" only be used by the employees of Harlowe. This software must not be made accessible to third parties without a written licence agreement from Brightfield.\n" +
"\nFor detailed terms of usage, please refer to the file \"licence.txt\" contained within this distribution.\n" +
"\n";
}

public static void main(String[] args)
{
    MapVizardSiemens map_vizard = new MapVizardSiemens();

    map_vizard.run(args);
}

}
