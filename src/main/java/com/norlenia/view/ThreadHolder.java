/*
 * Tracks threads by name and interrupts one or all of them, ignoring unknown names and threads
 * that have already finished.
 */
package com.norlenia.view;

import java.util.HashMap;

class ThreadHolder {
  private final HashMap<String, Thread> threads = new HashMap<>();

  public void addThread(String threadName, Thread thread) {
    // A reused name replaces the earlier thread, which this holder can then no longer interrupt.
    threads.put(threadName, thread);
  }

  public void interruptAll() {
    for (Thread thread : threads.values()) {
      interruptThread(thread);
    }
  }

  public void interruptByName(String threadName) {
    interruptThread(threads.get(threadName));
  }

  private void interruptThread(Thread thread) {
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
    }
  }
}
