/*
 * Mutable boolean box, false unless set otherwise, whose value can be read and replaced after the
 * box is shared.
 */
package valnovex.phototracker.utils;

public class BooleanHolder {

    private boolean mValue;

    public BooleanHolder() {
        mValue = false;
    }

    public BooleanHolder(boolean value) {
        mValue = value;
    }

    public boolean getValue() { return mValue; }

    public void setValue(boolean value) { mValue = value; }

}
