/*
 * Makes a thread calling after() wait until some thread has called before(); the flag never
 * resets, so later after() calls return at once.
 */
package com.elderex.sdk.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One-shot latch: after() blocks until before() has been called once.
 */
public class TimeSynchronizer {
  protected final Lock mutex = new ReentrantLock();
  protected final Condition latchedCondition = mutex.newCondition();
  protected boolean latched = false;

  public void before() {
    mutex.lock();
    try {
      if(!latched) {
        latched = true;
        latchedCondition.signalAll();
      }
    } finally {
      mutex.unlock();
    }
  }

  public void after() {
    mutex.lock();
    try {
      while(!latched) {
        try {
          latchedCondition.await();
        } catch(InterruptedException e) {
          // Interrupts are swallowed and waiting resumes, so after() returns only once latched is
          // set.
          continue;
        }
      }
    } finally {
      mutex.unlock();
    }
  }
}
