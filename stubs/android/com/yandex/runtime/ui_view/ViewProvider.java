// Stand-in for the Yandex MapKit runtime class com.yandex.runtime.ui_view.ViewProvider, not served
// here: a view used as the icon of a placemark.
package com.yandex.runtime.ui_view;

import android.view.View;

public class ViewProvider {

    private final View mView;

    public ViewProvider(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
