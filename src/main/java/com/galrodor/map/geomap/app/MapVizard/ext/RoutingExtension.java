/*
 * Declares a routing extension's lifecycle (init with the SWT shell, then dispose) and four
 * feature switches, each an enable method paired with a query.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import org.eclipse.swt.widgets.Shell;

public interface RoutingExtension
{
	public void init(Shell shell);
	public void dispose();
	
	public void enableRouting();
	public boolean isRouting();
	public void enableSimulation();
	public boolean isSimulation();
	public void enableWayDescription();
	public boolean isWayDescription();
	public void enableExport();
	public boolean isExport();
}
