/*
 * Drives WorkerThread, Scheduler, FifoBuffer and TimerThread with tasks that log to a shared
 * Recorder, so each test can compare the exact order of listener events and task runs. The
 * asserted logs show event type 1 before execute, 2 after a normal return, 4 after an exception
 * and 3 for an abort. Latches let a test hold a task inside execute, or wait until it has started,
 * so the worker's state is known before the next call.
 */
package com.galrodor.map.geomap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.util.thread.FifoBuffer;
import com.galrodor.map.geomap.util.thread.Scheduler;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.map.geomap.util.thread.WorkerThread;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadTest {

  /** Records "name:type" for each task event and "name" when a task executes. */
  static class Recorder implements TaskListener {
    /**
     * Synchronized because listeners and execute run on worker threads while the test thread reads
     * the log.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public void handleTaskEvent(TaskEvent event) {
      // Only NamedTask instances can reach this listener; any other task would fail the cast.
      log.add(((NamedTask) event.task).name + ":" + event.type);
    }
  }

  static class NamedTask extends Task {
    final String name;
    final Recorder recorder;
    /**
     * started is counted down once execute runs, so a test can wait until the task is really on
     * the worker; release, when set, keeps execute blocked until the test counts it down.
     */
    final CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = null;
    boolean fail = false;

    NamedTask(String name, Recorder recorder) { this.name = name; this.recorder = recorder; }

    public void execute() throws Exception {
      recorder.log.add(name);
      started.countDown();
      if (release != null) release.await();
      // The name is logged before the throw, so the log shows that the task ran before its failure
      // event.
      if (fail) throw new Exception("failed " + name);
    }
  }

  @Test
  public void workerThreadRunsTasksInOrderAndReportsFailures() throws Exception {
    Recorder rec = new Recorder();
    WorkerThread thread = new WorkerThread("test");
    NamedTask a = new NamedTask("a", rec), b = new NamedTask("b", rec), c = new NamedTask("c", rec);
    b.fail = true;
    thread.addTask(a, rec);
    thread.addTask(b, rec);
    thread.addTask(c, rec);
    // waitForIdle returns once the queue is drained, so the log is complete; b's failure does not
    // stop c from running.
    thread.waitForIdle();
    assertEquals("[a:1, a, a:2, b:1, b, b:4, c:1, c, c:2]", rec.log.toString());
    thread.dispose();
  }

  @Test
  public void abortedTasksAreNotExecuted() throws Exception {
    Recorder rec = new Recorder();
    WorkerThread thread = new WorkerThread("test");
    NamedTask running = new NamedTask("r", rec), q1 = new NamedTask("q1", rec), q2 = new NamedTask("q2", rec);
    running.release = new CountDownLatch(1);
    thread.addTask(running, rec);
    assertTrue(running.started.await(5, TimeUnit.SECONDS));
    thread.addTask(q1, rec);
    thread.addTask(q2, rec);
    // a queued task is aborted at once on the caller's thread
    thread.abortTask(q1);
    assertEquals("[r:1, r, q1:3]", rec.log.toString());
    // the running task only gets the flag and reports the abort when it returns
    thread.abortAllTasks();
    // abort is only a field on the task, and this execute never reads it, so the running task
    // continues until it is released.
    assertTrue(running.abort);
    assertEquals("[r:1, r, q1:3, q2:3]", rec.log.toString());
    running.release.countDown();
    thread.waitForIdle();
    // r returned normally, yet it is logged as 3, not 2.
    assertEquals("[r:1, r, q1:3, q2:3, r:3]", rec.log.toString());
    thread.dispose();
  }

  @Test
  public void schedulerResultsArriveThroughBlockingFifo() throws Exception {
    // the tile renderer's pattern: tasks run on several threads, the caller waits in next()
    final FifoBuffer finished = new FifoBuffer();
    final Recorder rec = new Recorder();
    TaskListener listener = new TaskListener() {
      public void handleTaskEvent(TaskEvent event) {
        if (event.type == 2) finished.put(event.task);
      }
    };
    // Two threads run the six tasks, so they finish in no fixed order; the names are sorted before
    // comparing.
    Scheduler scheduler = new Scheduler(2);
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < 6; i++) scheduler.addTask(new NamedTask("t" + i, rec), listener);
    // next() blocks until the listener has put a task, so six calls wait for all six completions.
    for (int i = 0; i < 6; i++) names.add(((NamedTask) finished.next()).name);
    Collections.sort(names);
    assertEquals("[t0, t1, t2, t3, t4, t5]", names.toString());
    // An empty buffer after six takes shows that no task sent a second type 2 event.
    assertTrue(finished.isEmpty());
    scheduler.dispose();
  }

  @Test
  public void timerRunsByDueTimeAndRemoveCancels() throws Exception {
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch done = new CountDownLatch(1);
    Runnable a = new Runnable() { public void run() { log.add("a"); } };
    Runnable b = new Runnable() { public void run() { log.add("b"); done.countDown(); } };
    Runnable c = new Runnable() { public void run() { log.add("c"); } };
    TimerThread timer = TimerThread.defaultTimer();
    // Tasks run by due time, not by order of appending: a at 10, c at 30, b at 60.
    timer.append(60, b);
    timer.append(30, c);
    timer.append(10, a);
    // c is due before b, so it would run first if remove did not drop it
    timer.remove(c);
    // b is due last, so once it has run, a would already have run.
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertEquals("[a, b]", log.toString());
    TimerThread.disposeDefaultTimer();
  }
}
