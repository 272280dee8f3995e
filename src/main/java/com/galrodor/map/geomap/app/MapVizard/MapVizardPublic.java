/*
 * Configures a MapVizardBase subclass whose constructor sets the inherited title, expiry year and
 * month, and about text. main creates one instance and passes the command-line arguments to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

/**
 * Public MapVizard.
 *
 */
public class MapVizardPublic extends MapVizardBase
{

public MapVizardPublic()
{
	title = "MapVizard - Public Edition";

	expiration_year = new Integer(1980 + 31);
	expirationMonth = new Integer(0);
	aboutText =
"This software is a demo release of a product proprietary to " +
"<a>Brightfield Ltd</a>." +
" For terms of usage, please" +
" refer to the file \"licence.txt\" contained within this distribution.\n" +
"\nThe demo licence expires at January, 1 2011";
}

public static void main(String[] args)
{
    MapVizardPublic map_vizard = new MapVizardPublic();

    map_vizard.run(args);
}

}
