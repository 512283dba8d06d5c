// Stand-in for the Yandex MapKit class com.yandex.mapkit.Animation, not served here: how a camera move
// is animated. The stand-in map moves at once, so it only carries the values.
package com.yandex.mapkit;

public class Animation {

    public enum Type {
        SMOOTH
    }

    private final Type mType;
    private final float mDuration;

    /** duration in seconds */
    public Animation(Type type, float duration) {
        mType = type;
        mDuration = duration;
    }
}
