/*
 * Null-tolerant helpers for java.util.List: safe element access, neighbour lookup, building,
 * combining, comparing, moving and sorting. Most accessors return null or a caller-supplied
 * default instead of throwing on null, empty or short lists. getNext and getPrev share
 * getNextItem, which finds the item with getIndex and clamps at the ends. moveAfter reorders a
 * list in place through moveElementTo.
 */
package valnovex.phototracker.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static valnovex.phototracker.utils.Utils.isNull;
import static valnovex.phototracker.utils.Utils.isNullVarArgs;

public class ListUtils {

    private ListUtils() {
    }

    public static <T> T getFirst(List<T> list) {
        return getFirst(list, null);
    }

    public static <T> T getLast(List<T> list) {
        return getLast(list, null);
    }

    public static <T> T getPrevLast(List<T> list) {
        return getPrevLast(list, null);
    }

    public static <T> T getFirst(List<T> list, T ifNotPresent) {
        try {
            if ((!isEmpty(list)) && (list.size() >= 1))
                return list.get(0);
            else
                return ifNotPresent;
        } catch (Exception ex) {
            // On an exception the result is null, not ifNotPresent.
            return null;
        }
    }

    public static <T> T getLast(List<T> list, T ifNotPresent) {
        try {
            if ((!isEmpty(list)) && (list.size() >= 1))
                return list.get(list.size() - 1);
            else
                return ifNotPresent;
        } catch (Exception ex) {
            return null;
        }
    }

    public static <T> T getPrevLast(List<T> list, T ifNotPresent) {
        try {
            // Needs at least two elements: for [a, b, c] this returns b.
            if ((!isEmpty(list)) && (list.size() >= 2))
                return list.get(list.size() - 2);
            else
                return ifNotPresent;
        } catch (Exception ex) {
            return null;
        }
    }

    public static <T> T getNext(List<T> list, T objectOf) {
        return getNextItem(list, objectOf, 1);
    }

    public static <T> T getPrev(List<T> list, T objectOf) {
        return getNextItem(list, objectOf, -1);
    }

    private static <T> T getNextItem(List<T> list, T objectOf, int iStep) {
        try {
            if ((!isEmpty(list)) && (list.size() >= 1)) {
                int iIndex = getIndex(list, objectOf);
                // An item that is not in the list yields the first element rather than null.
                if (iIndex < 0 || iIndex >= list.size()) // not exists
                    return list.get(0);
                int iNextIndex = iIndex + iStep;
                if (iNextIndex >= 0 && iNextIndex < list.size()) {
                    return list.get(iNextIndex);
                } else {
                    // Results clamp at the ends: for [a, b, c], getNext(c) computes index 3, which
                    // is out of range, so it returns c; getPrev(a) returns a.
                    int iElemIndex = (iStep > 0 ? list.size() - 1 : 0);
                    return list.get(iElemIndex);
                }
            } else
                return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static <T> boolean isEmpty(List<T> list) {
        return (isNull(list) || list.isEmpty());
    }

    public static <T> void clear(List<T> list) {
        if (isEmpty(list))
            return;
        list.clear();
    }

    public static <T> int getIndex(List<T> list, T objectOf) {
        int iResult = -1;

        if (isNull(list))
            return iResult;
        int iIndex = -1;
        for (T listItem : list) {
            iIndex++;
            // A null element matches only a null objectOf; other elements are compared with
            // equals, and the first match wins.
            if (isNull(listItem) ? isNull(objectOf) : listItem.equals(objectOf)) {
                iResult = iIndex;
                break;
            }
        }

        return iResult;
    }

    /**
     * Creates list with single item
     * <p/>
     * Size equals 1
     */
    public static <T> List createSingeObjectList(T objectOf) {
        return createSingeObjectArrayList(objectOf);
    }

    /**
     * Creates list with single item
     * <p/>
     * Size equals 1
     */
    public static <T> ArrayList createSingeObjectArrayList(T objectOf) {
        ArrayList arrayList = new ArrayList();
        // The element is added even when it is null.
        arrayList.add(objectOf);
        return arrayList;
    }

    public static <T> List createObjectList(T... objects) {
        ArrayList arrayList = new ArrayList();
        Collections.addAll(arrayList, objects);
        return arrayList;
    }

    public static <T> List createNullObjectList(int iSize) {
        ArrayList arrayList = new ArrayList();

        int i = 0;
        while (i < iSize) {
            // Example: createNullObjectList(3) returns [null, null, null]; a zero or negative size
            // yields an empty list.
            arrayList.add(null);
            i++;
        }
        return arrayList;
    }

    public static <T> List<T> concat(List<T> list1, List<T> list2) {
        List<T> result = new ArrayList<T>();
        // list1's elements come first, then list2's, with duplicates kept; neither argument may be
        // null.
        result.addAll(list1);
        result.addAll(list2);
        return result;
    }

    public static <T> List<T> union(List<T> list1, List<T> list2) {
        // Goes through a HashSet, so duplicates collapse and the order follows hashing, not the
        // inputs.
        Set<T> set = new HashSet<T>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<T>(set);
    }

    public static <T> List<T> intersection(List<T> list1, List<T> list2) {
        List<T> result = new ArrayList<T>();

        // Keeps list1's order and its duplicates; contains compares with equals in a linear scan
        // per element.
        for (T element : list1) {
            if (list2.contains(element)) {
                result.add(element);
            }
        }

        return result;
    }

    public static <U> List<U> convertSetToList(Set<U> set) {
        return new ArrayList<U>(set);
    }

    public static <T> T getByIndex(List<T> list, int iIndex) {
        if (isNull(list))
            return null;

        try {
            // Indices outside 0..size-1 give null rather than an exception.
            if ((iIndex < 0) || (iIndex > list.size() - 1))
                return null;
            else
                return list.get(iIndex);
        } catch (Exception ex) {
            return null;
        }
    }

    public static <T> void moveAfter(List<T> list, T elemToMove, T elemToBeAt) {
        // All three arguments must be non-null, otherwise nothing moves.
        if (isNullVarArgs(list, elemToMove, elemToBeAt))
            return;
        moveElementTo(list, elemToMove, elemToBeAt, Position.AFTER);
    }

    private static <T> void moveElementTo(List<T> list, T elemToMove, T elemToBeAt, Position where
    ) {
        // Moving an element relative to itself leaves the list unchanged.
        if (elemToMove.equals(elemToBeAt)) // exit if the same element
            return;

        int iElemToMove = list.indexOf(elemToMove);
        int iElemToBeAt = list.indexOf(elemToBeAt);

        if (iElemToMove < 0) // exit if the element not exists
            return;
        if (iElemToBeAt < 0) // exit if the element not exists
            return;

        // remove(Object) drops the first equal element.
        list.remove(elemToMove);
        // Removing an earlier element shifts the target left by one. For [a, b, c, d], moving a
        // after c gives indices 0 and 2; the target becomes 1 after removal, and a is inserted at
        // 2, giving [b, c, a, d].
        if (iElemToMove < iElemToBeAt)
            iElemToBeAt--;

        switch (where) {
            case BEFORE:
                list.add(iElemToBeAt, elemToMove);
                break;
            case AFTER:
                list.add(iElemToBeAt + 1, elemToMove);
                break;
        }
    }

    public static <T> boolean isEquals(List<T> list1, List<T> list2) {
        boolean bSuccess = true;
        // Two null lists count as equal; one null and one non-null do not.
        if (isNull(list1) && isNull(list2))
            return true;
        if (isNull(list1) && (!isNull(list2)))
            return false;
        if ((!isNull(list1)) && isNull(list2))
            return false;
        if ((!isNull(list1)) && (!isNull(list2))) {
            if (list1.size() != list2.size())
                return false;
            int i = 0;
            //noinspection Convert2streamapi
            for (T listItem1 : list1) {
                // Elements are compared pairwise by position with equals.
                if (!listItem1.equals(list2.get(i))) {
                    bSuccess = false;
                    break;
                }
                i++;
            }
        }
        return bSuccess;
    }

    @SuppressWarnings("ComparatorResultComparison")
    public static void sortStringList(List<String> list, @SuppressWarnings("SameParameterValue") final boolean bAscending) {
        if (isNull(list))
            return;
        Collections.sort(list, new Comparator<String>() {
            public int compare(String s1, String s2) {
                if (bAscending) {
                    // Ascending order puts nulls first: a null s1 against a non-null s2 gives 0 -
                    // 1 = -1; two nulls compare as equal.
                    if (isNull(s1) || isNull(s2))
                        return (isNull(s1) ? 0 : 1) - (isNull(s2) ? 0 : 1);
                    return s1.compareTo(s2);
                } else {
                    // Descending order puts nulls last, the mirror of the ascending case.
                    if (isNull(s1) || isNull(s2))
                        return (isNull(s2) ? 0 : 1) - (isNull(s1) ? 0 : 1);
                    return s2.compareTo(s1);
                }
            }
        });
    }

    public static <T> int size(List<T> list) {
        if (isNull(list))
            return 0;
        return list.size();
    }

    public static <T> boolean remove(List<T> list, int index) {
        if (isEmpty(list))
            return false;
        try {
            // An out-of-range index throws here, which is caught and reported as false.
            list.remove(index);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static <T> boolean isExists(List<T> list, Object item) {
        // A null item is never found, even if the list holds nulls.
        if ((isNull(list)) || (isNull(item)))
            return false;

        for (T listItem : list) {
            if (listItem.equals(item))
                return true;
        }

        return false;
    }

    public static <T> List<T> addAll(List<T> list, List<T> items) {
        // Appends in place and returns the same list; a null target gives null, and null items
        // leave the list unchanged.
        if (isNull(list))
            return null;
        if (isNull(items))
            return list;
        list.addAll(items);
        return list;
    }

    /**
     * Insertion side for moveElementTo: BEFORE places the moved element at the target's adjusted
     * index, AFTER one past it.
     */
    enum Position {BEFORE, AFTER}
}
