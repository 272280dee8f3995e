/*
 * Configures a MapVizardBase subclass whose constructor sets the inherited title, expiry values
 * and about text, and also installs a route matcher extension. main creates one instance and hands
 * the command-line arguments to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtensionImpl;

/**
 * Included MapVizard extensions.
 *
 */
public class MapVizardQfree extends MapVizardBase
{

public MapVizardQfree()
{
	title = "MapVizard - Veltrona Edition";

	expiration_year = new Integer(1980 + 30);
	expirationMonth = new Integer(3 - 2);
	aboutText =
"This software is an evaluation release of a product proprietary to <a>Brightfield Ltd</a> and may" +
" only be used by the employees of Veltrona. This software must not be made accessible to third parties without a written licence agreement from Brightfield.\n" +
"\nFor detailed terms of usage, please refer to the file \"licence.txt\" contained within this distribution.\n" +
"\nThe evaluation licence expires at February, 1 2010.";

	// Installs a GPX route matcher extension on the inherited field. This constructor sets no edit
	// or loader extension.
	route_matcher_extension = new GPXRouteMatcherExtensionImpl();
}



public static void main(String[] args)
{
    MapVizardQfree map_vizard = new MapVizardQfree();

    map_vizard.run(args);
}

}
