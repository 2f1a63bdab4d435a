/*
 * Checks the alarm manager singleton. Listeners with a delay run no earlier than that delay and in
 * delay order, whatever order they were added in. A zero delay runs at once on the calling thread.
 * An interrupt to the timer thread while it is idle does not stop later alarms.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class CATAlarmManagerTest
{
  @Test public void callsListenersAfterTheirDelaysEarliestFirstAndAtOnceForNoDelay() throws Exception
  {
    final List calls = new Vector();
    final CountDownLatch done = new CountDownLatch(3);
    CATAlarmManager manager = CATAlarmManager.getInstance();
    long start = System.currentTimeMillis();
    // The alarms are added out of order (400, 150, 250), and each records whether its own delay
    // had passed when it ran.
    for (final long delay : new long[] {400, 150, 250})
      manager.create(delay, new CATIAlarmListener() {
        public void alarm()
        {
          calls.add(delay + "@" + (System.currentTimeMillis() - start >= delay));
          done.countDown();
        }
      });
    final Thread caller = Thread.currentThread();
    manager.create(0, new CATIAlarmListener() {
      public void alarm() { calls.add("now@" + (Thread.currentThread() == caller)); }
    });
    // Only the zero-delay listener has run by now: it ran on this thread before create returned.
    assertEquals("[now@true]", calls.toString());
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertEquals("[now@true, 150@true, 250@true, 400@true]", calls.toString());
  }

  @Test public void firesAfterTheTimerThreadIsInterruptedWhileIdle() throws Exception
  {
    CATAlarmManager manager = CATAlarmManager.getInstance();
    Field f = CATAlarmManager.class.getDeclaredField("alarmThread");
    f.setAccessible(true);
    Thread timer = (Thread) f.get(manager);
    // Waits up to 100 × 50 ms = 5 s for the private alarmThread, read by reflection, to park in
    // WAITING, so that the interrupt hits it while idle.
    for (int i = 0; i < 100 && timer.getState() != Thread.State.WAITING; i++)
      Thread.sleep(50);
    timer.interrupt();
    final CountDownLatch done = new CountDownLatch(1);
    manager.create(100, new CATIAlarmListener() {
      public void alarm() { done.countDown(); }
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }
}
