package org.apache.calcite.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spark_project.guava.base.Preconditions;

/**
 * Cancellation flag.
 *
 * <p>Typically a thread that has the ability to interrupt a long-running
 * process passes an instance of this class to the process, and a
 * {@link Thread}.
 *
 * <p>If the process wishes to be notified if a thread is interrupted,
 * it should check {@link #isCancelRequested()} periodically.
 */
public class CancelFlag {
  /**
   * Shared with whoever created it, so a set or clear through this flag is seen by every holder of
   * the same AtomicBoolean.
   */
  public final AtomicBoolean atomicBoolean;


  /** Creates a cancellation flag with a given boolean.
   *
   * @param atomicBoolean Atomic boolean that holds the cancellation flag
   */
  public CancelFlag(
      AtomicBoolean atomicBoolean){
    // A null boolean is rejected at construction rather than on the first check.
    this.atomicBoolean = Preconditions.checkNotNull( atomicBoolean );
  }

  /** Returns whether a cancellation has been requested. */
  public boolean isCancelRequested(){
    return this.atomicBoolean.get();
  }

  /** Sets the cancel flag. */
  public void requestCancel() {
    // Setting an already set flag leaves it set; it stays set until clearCancel.
    this.atomicBoolean.compareAndSet( false, true );
  }

  /** Clears the cancel flag. */
  public void clearCancel() {
    this.atomicBoolean.compareAndSet( true, false );
  }
}
