/*
 * FriendOperationTask reports success or failure, with the error text, through this callback.
 */
package valnovex.phototracker.backend;

public interface OnFriendOperationCompleted {
    void onTaskCompleted();
    void onTaskFailed(String errorMessage);
}
