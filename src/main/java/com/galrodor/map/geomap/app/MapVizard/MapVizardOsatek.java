/*
 * Configures a MapVizardBase subclass and starts it. The constructor sets inherited fields: the
 * window title, the expiry year and month, the about text and an edit extension. main builds one
 * instance and hands the command-line arguments to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.EditExtensionImpl;

/**
 * Limited MapVizard.
 *
 */
public class MapVizardOsatek extends MapVizardBase
{

public MapVizardOsatek()
{
	title = "MapVizard - Larkspur Edition";

	expiration_year = new Integer(1980 + 30);
	expirationMonth = new Integer(1 + 2);
	aboutText =
"This software is an evaluation release of a product proprietary to <a>Brightfield Ltd</a> and may" +
" only be used by the employees of Larkspur. This software must not be made accessible to third parties without a written licence agreement from Brightfield.\n" +
"\nFor detailed terms of usage, please refer to the file \"licence.txt\" contained within this distribution.\n" +
"\nThe evaluation licence expires at April, 1 2010.";

	editExtension = new EditExtensionImpl();
}

/**
 * Runs the base defaults first so that only the theme choice is replaced afterwards; later base
 * settings are not undone.
 */
protected void initDefaultConfig()
{
	super.initDefaultConfig();
	theme = themes[5];
}

public static void main(String[] args)
{
    MapVizardOsatek map_vizard = new MapVizardOsatek();

    map_vizard.run(args);
}

}
