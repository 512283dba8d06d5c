/*
 * Completion callback with a no-argument success call and a failure call carrying an error
 * message.
 */
package valnovex.phototracker.backend;

public interface OnCommentOperationCompleted {
    void onTaskCompleted();
    void onTaskFailed(String errorMessage);
}
