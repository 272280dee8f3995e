/*
 * Builds an 800x600 AWT frame around a single tile component made from the command-line arguments.
 * Any exception thrown by that component's constructor passes straight out of this constructor.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** The window of the --browse-* options: shows a GeoMapTileComponent; closing it ends the program. */
public class GeoMapTileBrowser extends Frame {
	private static final long serialVersionUID = 1L;

	public GeoMapTileBrowser(CommandLineArgs cmd_args) throws Exception {
		super("GeoMapTiler");
		final GeoMapTileComponent component = new GeoMapTileComponent(cmd_args);
		add(component);
		setSize(800, 600);
		addWindowListener(new WindowAdapter() {
			// Focus is requested only once the window has opened, because focus cannot move into a
			// component that is not yet displayed.
			public void windowOpened(WindowEvent e) {
				component.requestFocusInWindow();
			}
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}
}
