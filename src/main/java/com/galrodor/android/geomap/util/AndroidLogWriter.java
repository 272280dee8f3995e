/*
 * Formats each message with the milliseconds elapsed since construction and sends it to a
 * MemoryLogWriter, the Android log, or both, with the Android priority chosen from a numeric
 * level. Every public method is synchronized on the instance, so the shared buffer and the memory
 * log reference are only touched by one thread at a time. Calling enableMemoryLog replaces the
 * current memory log, so getMemoryLogs returns only messages logged after that call.
 */
package com.galrodor.android.geomap.util;

import android.util.Log;

import com.galrodor.debug.LogWriter;
import com.galrodor.debug.MemoryLogWriter;

/** Log writer that writes messages to the Android log and optionally to a memory log */
public class AndroidLogWriter implements LogWriter
{
    String logTag = "OSA";
    MemoryLogWriter memory_log = null;
    /**
     * Base for the relative timestamps, set once in the constructor.
     */
    long start_time = 0;
    /**
     * Reused for every message instead of building a new string builder; sharing it depends on log
     * being synchronized.
     */
    StringBuffer buffer = null;
    boolean androidLogEnabled = true;
    
    public AndroidLogWriter()
    {
        start_time = System.currentTimeMillis();
        buffer = new StringBuffer();
    }
    
    public AndroidLogWriter(String logTag)
    {
        this();
        this.logTag = logTag;
    }

    public synchronized void enableMemoryLog(int size)
    {
        // A size of zero or less turns the memory log off.
        if (size > 0)
            memory_log = new MemoryLogWriter(size);
        else
            memory_log = null;
    }
    
    public synchronized void enableAndroidLog(boolean value)
    {
    	androidLogEnabled = value;
    }

    /** message log */
    @Override
    public synchronized void log(int level, String msg, Throwable e)
    {
    	// When both outputs are off, formatting is skipped entirely.
    	if (memory_log == null && !androidLogEnabled)
    		return;

        buffer.setLength(0);
        // For example, msg "x" logged 1500 ms after construction becomes "1500ms: x".
        buffer.append(System.currentTimeMillis() - start_time);
        buffer.append("ms: ");
        buffer.append(msg);
        String s = buffer.toString();

        // The memory log receives every level, including values outside 1 to 5 that the switch
        // below ignores.
        if (memory_log != null)
            memory_log.log(level, s, e);

        if (androidLogEnabled)
        {
	        // levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose
	        switch (level)
	        {
	        case 1:
	        	if (e == null)
	        		Log.e(logTag, s);
	        	else
	        		Log.e(logTag, s, e);
	            break;
	        case 2:
	        	if (e == null)
	        		Log.w(logTag, s);
	        	else
	        		Log.w(logTag, s, e);
	            break;
	        case 3:
	        	if (e == null)
	        		Log.i(logTag, s);
	        	else
	        		Log.i(logTag, s, e);
	            break;
	        case 4:
	        	if (e == null)
	        		Log.d(logTag, s);
	        	else
	        		Log.d(logTag, s, e);
	            break;
	        case 5:
	        	if (e == null)
	        		Log.v(logTag, s);
	        	else
	        		Log.v(logTag, s, e);
	            break;
	        }
        }
    }
    
    public synchronized void getMemoryLogs(java.io.Writer writer) throws java.io.IOException
    {
        // Writes nothing when the memory log is disabled.
        if (memory_log != null)
            memory_log.getLogs(writer);
    }
}
