/*
 * Registers the application with ReportBuilder at startup, both as the source of extra report
 * content and as a crash listener. That content is a list of each entry in the map data folder
 * with its size and timestamp, followed by the in-memory logs.
 */
package com.galrodor.android.mapdroyd;

import com.galrodor.android.geomap.MapApplication;
import com.galrodor.android.reporting.ReportBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class MapDroydApplication
	extends MapApplication
	implements ReportBuilder.ExtraReportContentCreator
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ReportBuilder.setExtraReportContentCreator(this);
		ReportBuilder.registerCrashListener(this);
	}

	/**
		Overridden from ReportBuilder.ExtraReportContentCreator
		Add map files names, size, and timestamp and the memory logs to exception reports.
	*/
	@Override
	public void addExtraReportContent(PrintWriter writer)
	{
		writer.println("*** Installed maps ***");
		File data_folder=new File("/sdcard/MapDroyd/data");
		writer.println("MapDroyd data files (name, size, timestamp):");
		// The listing is not recursive, so subfolders appear as single entries; an IOException
		// from the logs is printed and the report still ends with a blank line.
		if(data_folder.exists() && data_folder.isDirectory())
		{
			File[] list=data_folder.listFiles();
			for(int i=0;list!=null && i<list.length;i++)
			{
				File file=list[i];
				writer.println(file.getName()+", "+file.length()+", "+file.lastModified());
			}
		}
		writer.println();
		writer.println("*** Log file ***");
		try
		{
			logWriter.getMemoryLogs(writer);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		writer.println();
	}
}
