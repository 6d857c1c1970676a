/*
 * Abstract generic base for task types; declares no members.
 */
package tasks;

public abstract class Task<TResult> {
}
