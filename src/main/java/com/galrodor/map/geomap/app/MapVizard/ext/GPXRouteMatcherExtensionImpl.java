/*
 * Adapts a GPXRouteMatcher to the GPXRouteMatcherExtension interface by forwarding each call to
 * one matcher instance. init must run before any other method, because it creates the matcher.
 * After dispose the field is null, so later calls throw NullPointerException until init runs
 * again.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.GPXRouteMatcher;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

public class GPXRouteMatcherExtensionImpl implements GPXRouteMatcherExtension
{
	GPXRouteMatcher route_matcher = null;

	@Override
	public void init(Shell shell)
	{
		route_matcher = new GPXRouteMatcher(shell);
	}

	public void setDataset(String dataset_name)
	{
		route_matcher.setDataset(dataset_name);
	}

	public void enableDebug(boolean value)
	{
		route_matcher.enableDebug(value);
	}

	public void enableRealtime(boolean value)
	{
		route_matcher.enableRealtime(value);
	}

	public File[] matchFiles(File[] files)
	{
		// The service URL is set on every call, just before matching, so any URL set on the
		// matcher beforehand is replaced.
		route_matcher.setURL("http://service.example/api/Matcher.matchGPX");
		return route_matcher.matchFiles(files);
	}

	@Override
	public void dispose()
	{
		route_matcher.dispose();
		route_matcher = null;
	}

	@Override
	public void setModel(String model)
	{
		route_matcher.setModel(model);
	}

}
