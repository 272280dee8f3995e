/*
 * Measures elapsed time from start_time and hands each frame its fraction of duration and the gap
 * since the previous frame. Subclasses do the drawing work in prepareNextFrame.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.debug.Debug;

/**
 * An animation over a fixed duration. Each frame gets the elapsed fraction of the duration (0 to
 * 1) and the milliseconds since the previous frame; the subclass sets done when it has finished.
 */
public abstract class TimedAnimationTask
{
	protected AnimationRenderable	renderable;
	protected int					duration	= 1000;
	/**
	 * Timing starts when the task is built; setStartTimeNow restarts it and resets the frame
	 * count.
	 */
	protected long					start_time	= System.currentTimeMillis();
	protected long					last_time	= start_time;
	protected int					frames		= 0;

	public boolean					done		= false;

	public TimedAnimationTask(AnimationRenderable renderable)
	{
		this.renderable = renderable;
	}

	/**
	 * Duration in milliseconds.
	 */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setStartTimeNow()
	{
		start_time = last_time = System.currentTimeMillis();
		frames = 0;
	}

	public abstract void prepareNextFrame(RenderContext context, RenderEngine engine, double factor, long time_diff);

	/**
	 * A duration of 0 or less gives factor 1 at once.
	 */
	public void nextFrame(RenderContext context, RenderEngine engine)
	{
		long	now = System.currentTimeMillis();
		// A duration of 1000 at 250 ms gives 0.25; beyond the duration the factor stays at 1.
		double	factor = duration <= 0 ? 1.0 : Math.min(1.0, (now - start_time) / (double)duration);

		// On the first frame the gap is measured from the start time.
		prepareNextFrame(context, engine, factor, now - last_time);
		last_time = now;
		frames++;
	}

	public void printFPS()
	{
		long time = Math.max(1, last_time - start_time);
		// Integer division: 30 frames in 1500 ms print 20 fps; time is at least 1 to avoid
		// division by zero.
		Debug.output("animation: " + frames + " frames in " + time + "ms (" + (frames * 1000 / time) + " fps)");
	}
}
