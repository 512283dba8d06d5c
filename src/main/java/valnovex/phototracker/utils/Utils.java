/*
 * Null-handling helpers built on isNull: a null check for a single value or a varargs list,
 * selection of the first non-null value, and an equality test that tolerates null.
 */
package valnovex.phototracker.utils;

public class Utils {
    /**
     * Returns true if the array itself is null or any element is null; an empty array gives false.
     */
    public static boolean isNullVarArgs(final Object ...objects) {
        if (isNull(objects))
            return true;
        for (Object obj : objects) {
            if (Utils.isNull(obj))
                return true;
        }
        return false;
    }

    /**
     * Returns the first non-null argument, so coalesce(null, "a", "b") gives "a"; it returns null
     * when every argument is null or none is given.
     */
    public static Object coalesce(Object ...objects) {
        Object result = null;
        if (isNull(objects))
            return result;
        for (Object obj : objects) {
            if (!Utils.isNull(obj))
                return obj;
        }
        return result;
    }

    /**
     * Returns false whenever obj1 is null, even if obj2 is also null; otherwise the result is
     * obj1.equals(obj2).
     */
    public static boolean equalsNull(Object obj1, Object obj2) {
        return (!Utils.isNull(obj1) && obj1.equals(obj2));
    }

    public static boolean isNull(Object obj) {
        return (obj == null);
    }
}
