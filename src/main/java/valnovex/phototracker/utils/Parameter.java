package valnovex.phototracker.utils;

/**
 * A named request parameter. The value is sent through its toString(); subclasses carry binary
 * values such as image bytes.
 */
public class Parameter {

    private final String mName;
    private final Object mValue;

    public Parameter(String name, Object value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * "name=value", the form the Mail.ru signature is built from.
     */
    @Override
    public String toString() {
        return mName + "=" + mValue;
    }
}
