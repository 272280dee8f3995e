/*
 * Holds four feature switches as plain booleans that start false. Each enable method sets its
 * switch to true, and the matching is-method reports it. No method turns a switch back off, and
 * init and dispose do nothing, so the switches keep their values across dispose.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import org.eclipse.swt.widgets.Shell;

public class RoutingExtensionImpl implements RoutingExtension
{
	private boolean routing			= false;
	private boolean simulation		= false;
	private boolean wayDescription	= false;
	private boolean export			= false;
	
	@Override
	public void init(Shell shell)
	{}

	@Override
	public void enableRouting()
	{
		routing = true;
	}

	@Override
	public void enableSimulation()
	{
		simulation = true;
	}

	@Override
	public void enableWayDescription()
	{
		wayDescription = true;
	}

	@Override
	public void enableExport()
	{
		export = true;		
	}

	@Override
	public boolean isRouting()
	{
		return routing;
	}

	@Override
	public boolean isSimulation()
	{
		return simulation;
	}

	@Override
	public boolean isWayDescription()
	{
		return wayDescription;
	}

	@Override
	public boolean isExport()
	{
		return export;
	}
	
	public void dispose()
	{}
}
