/*
 * Configures a MapVizardBase subclass that sets the inherited title and about text, asks for the
 * about text at start-up and installs a native loader extension. main creates one instance and
 * hands the command-line arguments to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.NativeEBMDLoaderExtensionImpl;

/**
 * Special MapVizard edition.
 *
 */
public class MapVizardXplova extends MapVizardBase
{

public MapVizardXplova()
{
	title = "MapVizard - Quillmark Edition";

	aboutText =
"This software is a release of a product proprietary to <a>Brightfield Ltd</a> and may" +
" only be used by the employees of Quillmark. This software must not be made accessible to third parties without a written licence agreement from Brightfield.\n" +
"\nFor detailed terms of usage, please refer to the file \"licence.txt\" contained within this distribution.";

	// Set in the constructor, so it is already in place when main calls run.
	showAboutAtStart = true;

	native_ebmd_loader_extension = new NativeEBMDLoaderExtensionImpl();
}

public static void main(String[] args)
{
    MapVizardXplova map_vizard = new MapVizardXplova();

    map_vizard.run(args);
}

}
