package valnovex.phototracker.utils;

/**
 * Mutable int box, e.g. lets an anonymous class count from its enclosing scope.
 */
public class IntHolder {

    private int mValue;

    public IntHolder(int value) {
        mValue = value;
    }

    public synchronized int getValue() { return mValue; }

    public synchronized void increment() { mValue++; }

}
