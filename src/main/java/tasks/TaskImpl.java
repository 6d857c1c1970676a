/*
 * Task subclass holding a lock and a fresh completion helper.
 */
package tasks;

public class TaskImpl<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private TaskCompletionHelper<TResult> completionHelper = new TaskCompletionHelper<>();
}
