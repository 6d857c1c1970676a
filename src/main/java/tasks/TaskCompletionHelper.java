/*
 * Final generic helper holding only a private lock object.
 */
package tasks;

public final class TaskCompletionHelper<TResult> {
  private Object lock = new Object();
}
