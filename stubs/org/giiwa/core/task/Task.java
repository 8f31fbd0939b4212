/*
 * Stand-in for the host framework's Task: runs onExecute once after a delay, then onFinish.
 */
package org.giiwa.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Task {

  static Log                      log  = LogFactory.getLog(Task.class);

  static ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
                                         Thread t = new Thread(r);
                                         t.setDaemon(true);
                                         return t;
                                       });

  public abstract void onExecute();

  public void onFinish() {
  }

  public void schedule(long ms) {
    pool.schedule(() -> {
      try {
        onExecute();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      } finally {
        onFinish();
      }
    }, ms, TimeUnit.MILLISECONDS);
  }

}
