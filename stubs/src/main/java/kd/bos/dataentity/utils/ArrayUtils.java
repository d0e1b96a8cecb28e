/*
 * Stand-in for the host platform: array helpers.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /** A new array with the element added at the end. */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        if (array == null) {
            T[] one = (T[]) Array.newInstance(element == null ? Object.class : element.getClass(), 1);
            one[0] = element;
            return one;
        }
        T[] longer = Arrays.copyOf(array, array.length + 1);
        longer[array.length] = element;
        return longer;
    }
}
