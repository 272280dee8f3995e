/*
 * Reports the state of a FeatureLoadBlock to RequestListeners. The constructor taking an exception
 * always uses type 5 and keeps the exception; the other constructor leaves exception null.
 */
package com.galrodor.map.geomap.feature.loader;

/**
 * State of a requested FeatureLoadBlock. type: 1 started, 2 loading step (new features), 3
 * finished, 4 aborted, 5 failed with exception.
 */
public class RequestEvent
{
    public FeatureLoadBlock block;
    public int type;
    public Exception exception = null;

    public RequestEvent(FeatureLoadBlock block, int type)
    {
        this.block = block;
        this.type = type;
    }

    public RequestEvent(FeatureLoadBlock block, Exception exception)
    {
        this(block, 5);
        this.exception = exception;
    }
}
