package org.apache.hadoop.ipc;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PriorityCallQueue has two blocking queue highQueue and lowQueue
 * the high priority methods will be add to the highQueue
 * the remaining methods which are default low priority will be add to the lowQueue
 * if high priority is disabled (see CallQueueUtil),
 * it will only use the queue
 * it will take elements from the two queue randomly according to a fixed percentage
 */
public class PriorityCallQueue<E extends Schedulable> extends AbstractQueue<E>
    implements BlockingQueue<E> {

  public static final String IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_KEY =
      "ipc.call.queue.high.priority.factor";
  public static final float IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_DEFAULT = 0.75f;

  public static final String IPC_CALL_QUEUE_HIGH_PRIORITY_CAPACITY_FACTOR_KEY =
      "ipc.call.queue.high.priority.capacity.factor";
  public static final float IPC_CALL_QUEUE_HIGH_PRIORITY_CAPACITY_FACTOR_DEFAULT
  = 0.05f;

  private static final int PERCENTAGE = 100;
  private static final Logger LOG =
      LoggerFactory.getLogger(PriorityCallQueue.class);
  // sleep time in ms between polls when waiting on both queues
  private static final long QUEUE_TAKE_PERIOD = 2;

  private BlockingQueue<E> highQueue;
  private BlockingQueue<E> lowQueue;
  private BlockingQueue<E> queue = null;
  private CallQueueUtil util;
  private Random random = new Random();
  private int highPriorityFactor;

  private boolean isDisabled;

  /**
   * When disabled, only the single queue is created and highQueue and lowQueue stay null. Every
   * method therefore checks isDisabled before touching them.
   */
  public PriorityCallQueue(int priorityLevels, int capacity, String ns,
      Configuration conf) {
    util = new CallQueueUtil(conf);
    isDisabled = util.isDisabled();
    if (isDisabled) {
      LOG.info("Using LinkedBlockingQueue.");
      queue = new LinkedBlockingQueue<>(capacity);
      return;
    }

    // Stored as a percentage. The default 0.75 becomes 75, so 75% of polls try highQueue first.
    highPriorityFactor = (int)(conf.getFloat(IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_KEY,
        IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_DEFAULT) * PERCENTAGE);
    float highPriorityCapacityFactor = conf.getFloat
        (IPC_CALL_QUEUE_HIGH_PRIORITY_CAPACITY_FACTOR_KEY,
            IPC_CALL_QUEUE_HIGH_PRIORITY_CAPACITY_FACTOR_DEFAULT);
    // Truncated toward zero, but at least 1. With capacity 1000 and the default 0.05, highQueue
    // holds 50 and lowQueue 950, so the total stays equal to capacity.
    int highCapacity = Math.max(1, (int) (highPriorityCapacityFactor * capacity));
    highQueue = new LinkedBlockingQueue<>(highCapacity);
    lowQueue = new LinkedBlockingQueue<>(capacity-highCapacity);
    LOG.info("Using PriorityCallQueue. highQueue's capacity is {}, lowQueue's capacity is {}"
        , highQueue.remainingCapacity(), lowQueue.remainingCapacity());
  }

  //should take element from highQueue according to highPriorityFactor
  private boolean isHighPriority() {
    // Values 0..99 are compared against the factor, so a factor of 100 or more always picks high
    // and 0 never does.
    return random.nextInt(PERCENTAGE) < highPriorityFactor;
  }

  @Override
  public boolean offer(E e) {
    if (isDisabled) {
      return queue.offer(e);
    }
    // Routing depends only on the method name. The levels passed to the constructor are not used
    // here.
    if (util.isHighPriorityMethods(e)) {
      return highQueue.offer(e);
    }
    return lowQueue.offer(e);
  }

  /**
   * Non-blocking. The other queue is tried when the chosen one is empty, so this returns null only
   * when both are empty.
   */
  private E pollInternal() {
    if (isHighPriority()) {
      E eObj = highQueue.poll();
      if (eObj != null) {
        return eObj;
      }
      // if got nothing from highQueue, try lowQueue.
      // May not get the correct priority, but make
      // more throughput
      return lowQueue.poll();
    } else {
      E eObj = lowQueue.poll();
      if (eObj != null) {
        return eObj;
      }
      // if got nothing from lowQueue, try highQueue.
      return highQueue.poll();
    }
  }

  @Override
  public E poll() {
    if (isDisabled) {
      return queue.poll();
    }
    return pollInternal();
  }

  @Override
  public E peek() {
    if (isDisabled) {
      return queue.peek();
    }

    // Picked randomly like poll, so two consecutive peeks may return different elements, and a
    // peek need not match the next poll.
    if (isHighPriority()) {
      E eObj = highQueue.peek();
      if (eObj != null) {
        return eObj;
      }
      // if got nothing from highQueue, peek lowQueue instead
      return lowQueue.peek();
    } else {
      E eObj = lowQueue.peek();
      if (eObj != null) {
        return eObj;
      }
      // if got nothing from lowQueue, peek highQueue instead
      return highQueue.peek();
    }
  }

  @Override
  public void put(E e) throws InterruptedException {
    if (isDisabled) {
      queue.put(e);
      return;
    }
    if (util.isHighPriorityMethods(e)) {
      highQueue.put(e);
    } else {
      lowQueue.put(e);
    }
  }

  @Override
  public boolean offer(E e, long timeout, TimeUnit unit)
      throws InterruptedException {
    if (isDisabled) {
      return queue.offer(e, timeout, unit);
    }
    if (util.isHighPriorityMethods(e)) {
      return highQueue.offer(e, timeout, unit);
    }
    return lowQueue.offer(e, timeout, unit);
  }

  @Override
  public E take() throws InterruptedException {
    if (isDisabled) {
      return queue.take();
    }
    // Neither queue can be waited on alone, so both are polled without blocking with a 2 ms sleep
    // between rounds until one of them has an element.
    if (isHighPriority()) {
      E eObj = highQueue.poll();
      if (eObj != null) {
        return eObj;
      }
      // if got nothing from highQueue, take from either queue instead
    }
    E eObj;
    while ((eObj = pollInternal()) == null) {
      Thread.sleep(QUEUE_TAKE_PERIOD);
    }
    return eObj;
  }

  @Override
  public E poll(long timeout, TimeUnit unit) throws InterruptedException {
    if (isDisabled) {
      return queue.poll(timeout, unit);
    }

    // Neither queue can be waited on alone, so both are polled without blocking with a 2 ms sleep
    // between rounds, and once more when the timeout has passed.
    long endTime = Time.monotonicNow() + unit.toMillis(timeout);
    while (Time.monotonicNow() < endTime) {
      // poll without block. if got nothing, sleep small time to avoid high CPU.
      E eObj = pollInternal();
      if (eObj != null) {
        return eObj;
      }
      Thread.sleep(QUEUE_TAKE_PERIOD);
    }
    return pollInternal();
  }

  @Override
  public int remainingCapacity() {
    if (isDisabled) {
      return queue.remainingCapacity();
    }
    return highQueue.remainingCapacity() + lowQueue.remainingCapacity();
  }

  @Override
  public boolean remove(Object o) {
    if (isDisabled) {
      return queue.remove(o);
    }
    // Short-circuits, so an element is removed from at most one queue.
    return highQueue.remove(o) || lowQueue.remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    if (isDisabled) {
      return queue.containsAll(c);
    }
    // Only supported in disabled mode. The same holds for iterator and toArray below.
    throw new UnsupportedOperationException("containsAll is not supported");
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    if (isDisabled) {
      return queue.addAll(c);
    }
    // Goes through offer for each element, so each one is routed by priority.
    return super.addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    if (isDisabled) {
      return queue.removeAll(c);
    }
    // Both are evaluated before combining so that each queue is always processed.
    boolean ret1 = highQueue.removeAll(c);
    boolean ret2 = lowQueue.removeAll(c);
    return ret1 || ret2;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    if (isDisabled) {
      return queue.retainAll(c);
    }
    boolean ret1 = highQueue.retainAll(c);
    boolean ret2 = lowQueue.retainAll(c);
    return ret1 || ret2;
  }

  @Override
  public void clear() {
    if (isDisabled) {
      queue.clear();
      return;
    }
    highQueue.clear();
    lowQueue.clear();
  }

  @Override
  public int size() {
    if (isDisabled) {
      return queue.size();
    }
    return highQueue.size() + lowQueue.size();
  }

  @Override
  public boolean isEmpty() {
    if (isDisabled) {
      return queue.isEmpty();
    }
    return highQueue.isEmpty() && lowQueue.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    if (isDisabled) {
      return queue.contains(o);
    }
    return highQueue.contains(o) || lowQueue.contains(o);
  }

  @Override
  public Iterator<E> iterator() {
    if (isDisabled) {
      return queue.iterator();
    }
    throw new UnsupportedOperationException("iterator is not supported");
  }

  @Override
  public Object[] toArray() {
    if (isDisabled) {
      return queue.toArray();
    }
    throw new UnsupportedOperationException("toArray is not supported");
  }

  @Override
  public <T> T[] toArray(T[] a) {
    if (isDisabled) {
      return queue.toArray(a);
    }
    throw new UnsupportedOperationException("toArray is not supported");
  }

  @Override
  public int drainTo(Collection<? super E> c) {
    if (isDisabled) {
      return queue.drainTo(c);
    }
    return highQueue.drainTo(c) + lowQueue.drainTo(c);
  }

  @Override
  public int drainTo(Collection<? super E> c, int maxElements) {
    if (isDisabled) {
      return queue.drainTo(c, maxElements);
    }
    // High priority elements are drained first, and lowQueue only gets the remaining quota. With
    // maxElements 10 and 4 high elements, up to 6 come from lowQueue.
    int count = highQueue.drainTo(c, maxElements);
    if (count < maxElements) {
      count += lowQueue.drainTo(c, maxElements-count);
    }
    return count;
  }
}
