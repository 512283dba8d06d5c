// Stand-in for the Yandex MapKit runtime class com.yandex.runtime.image.ImageProvider, not served here:
// the icon of a placemark.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {

    private final Bitmap mBitmap;

    private ImageProvider(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap);
    }

    public Bitmap getImage() {
        return mBitmap;
    }
}
