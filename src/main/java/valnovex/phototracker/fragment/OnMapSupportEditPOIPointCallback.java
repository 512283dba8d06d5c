/*
 * Callback for entering POI move mode and receiving a changed POI.
 */
package valnovex.phototracker.fragment;

import valnovex.phototracker.model.POI;

public interface OnMapSupportEditPOIPointCallback {
    void onEnterMovePOIPointMode();
    void onPOIChanged(POI poi);
}
