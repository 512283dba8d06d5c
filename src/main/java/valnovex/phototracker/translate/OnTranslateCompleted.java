/*
 * Callback contract through which a finished translation or failure message is reported.
 */
package valnovex.phototracker.translate;

import valnovex.phototracker.model.Translation;

public interface OnTranslateCompleted {
   void onTaskCompleted(Translation translation);
   void onTaskFailed(String message);
}
