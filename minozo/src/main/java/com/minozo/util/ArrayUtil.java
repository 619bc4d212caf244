package com.minozo.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class ArrayUtil {

    /**
     * @return a new array of the same component type holding the elements and then the object
     */
    public static Object[] addElement(Object[] array, Object obj) {
        Object[] retval = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, retval, 0, array.length);
        retval[array.length] = obj;
        return retval;
    }

    /**
     * @return the index of the first element equal to the object, or -1 when there is none
     */
    public static int indexOf(Object obj, Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (obj == null ? array[i] == null : obj.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the elements of a primitive array boxed into an object array
     */
    public static Object[] convertFromPrimitives(Object array) {
        int length = Array.getLength(array);
        Object[] retval = new Object[length];
        for (int i = 0; i < length; i++) {
            retval[i] = Array.get(array, i);
        }
        return retval;
    }
}
