/*
 * Completion callback that hands over a User on success, or an error message on failure.
 */
package valnovex.phototracker.backend;

import valnovex.phototracker.model.User;

public interface OnUserOperationCompleted {
    void onTaskCompleted(User user);
    void onTaskFailed(String errorMessage);
}
