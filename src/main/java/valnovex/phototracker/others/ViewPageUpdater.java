/*
 * Lets a page receive an onPageSelected notification when it is selected.
 */
package valnovex.phototracker.others;

public interface ViewPageUpdater {
    void onPageSelected();
}
