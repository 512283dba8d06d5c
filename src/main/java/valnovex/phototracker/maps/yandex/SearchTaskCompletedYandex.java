/*
 * Callback a Yandex search task invokes when it finishes or is cancelled.
 */
package valnovex.phototracker.maps.yandex;

public interface SearchTaskCompletedYandex {
    void onTaskCompleted();
}
