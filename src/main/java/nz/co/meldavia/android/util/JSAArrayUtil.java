package nz.co.meldavia.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities and filters for dealing with collection/array operations.
 * Functions are generally overloaded for both arrays and collections.
 *
 */
public abstract class JSAArrayUtil {
    /*** Conversion Functions ***/

    @NonNull
    public static <T> T[] toArray(@NonNull Collection<? extends T> items, @NonNull Class<T> clazz) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        // Passing a zero-length array of clazz lets toArray allocate a correctly typed array of
        // the right size. A primitive clazz such as int.class makes the cast fail.
        return items.toArray((T[]) Array.newInstance(clazz, 0));
    }

    /* toArrayList */
    public static <T> ArrayList<T> toArrayList(T[] items) {
        if (items == null) {
            return null;
        }
        ArrayList<T> arrayList = new ArrayList<T>();
        for (T item : items) {
            arrayList.add(item);
        }
        return arrayList;
    }

    public static <T> ArrayList<T> toArrayList(Collection<? extends T> items) {
        if (items == null) {
            return null;
        }
        // An ArrayList input is returned itself, not copied, so later changes to the result also
        // change the caller's collection.
        if (items instanceof ArrayList) {
            return (ArrayList<T>) items;
        }
        return new ArrayList<T>(items);
    }
    /*** END Conversion Functions ***/


    /*** Conversion Functions ***/

    /* toSet */
    public static <T> HashSet<T> toSet(T[] items) {
        if (items == null) {
            return null;
        }
        HashSet<T> set = new HashSet<T>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }
    /*** END Conversion Functions ***/


    /*** Conversion Functions to and from Primitive Types ***/

    /* Primitive Integer to ints */
    @NonNull
    public static int[] toPrimitive(@NonNull Integer[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final int[] primitiveList = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            // Auto-unboxing throws NullPointerException on a null element. The same holds in every
            // toPrimitive variant.
            primitiveList[i] = list[i];
        }
        return primitiveList;
    }

    @NonNull
    public static int[] toPrimitiveInt(@NonNull Collection<Integer> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final int[] primitiveList = new int[list.size()];
        int index = 0;
        for (Integer aList : list) {
            // The index tracks the iteration order of the collection. The array is sized from
            // size(), so the collection must not change during the loop.
            primitiveList[index] = aList;
            index++;
        }
        return primitiveList;
    }

    /* Primitive Long to longs */
    @NonNull
    public static long[] toPrimitive(@NonNull Long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final long[] primitiveList = new long[list.length];
        for (int i = 0; i < list.length; i++) {
            primitiveList[i] = list[i];
        }
        return primitiveList;
    }

    @NonNull
    public static long[] toPrimitiveLong(@NonNull Collection<Long> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final long[] primitiveList = new long[list.size()];
        int index = 0;
        for (Long value : list) {
            primitiveList[index] = value;
            index++;
        }
        return primitiveList;
    }

    /* Primitive Double to doubles */
    @NonNull
    public static double[] toPrimitive(@NonNull Double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final double[] primitiveList = new double[list.length];
        for (int i = 0; i < list.length; i++) {
            primitiveList[i] = list[i];
        }
        return primitiveList;
    }

    @NonNull
    public static double[] toPrimitiveDouble(@NonNull Collection<Double> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final double[] primitiveList = new double[list.size()];
        int index = 0;
        for (Double d : list) {
            primitiveList[index] = d;
            index++;
        }
        return primitiveList;
    }

    /* Primitive Boolean to booleans */
    @NonNull
    public static boolean[] toPrimitive(@NonNull Boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final boolean[] primitiveList = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            primitiveList[i] = list[i];
        }
        return primitiveList;
    }

    @NonNull
    public static boolean[] toPrimitiveBoolean(@NonNull Collection<Boolean> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final boolean[] primitiveList = new boolean[list.size()];
        int index = 0;
        for (Boolean bool : list) {
            primitiveList[index] = bool;
            index++;
        }
        return primitiveList;
    }

    /* Primitive int to Integer */
    @NonNull
    public static Integer[] fromPrimitive(@NonNull int[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final Integer[] listObject = new Integer[list.length];
        for (int i = 0; i < list.length; i++) {
            listObject[i] = list[i];
        }
        return listObject;
    }

    @NonNull
    public static ArrayList<Integer> fromPrimitiveList(@NonNull int[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final ArrayList<Integer> listObject = new ArrayList<Integer>(list.length);
        for (int aList : list) {
            listObject.add(aList);
        }
        return listObject;
    }

    /* Primitive long to Long */
    @NonNull
    public static Long[] fromPrimitive(@NonNull long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final Long[] listObject = new Long[list.length];
        for (int i = 0; i < list.length; i++) {
            listObject[i] = list[i];
        }
        return listObject;
    }

    @NonNull
    public static ArrayList<Long> fromPrimitiveList(@NonNull long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final ArrayList<Long> listObject = new ArrayList<Long>(list.length);
        for (long aList : list) {
            listObject.add(aList);
        }
        return listObject;
    }

    /* Primitive double to Double */
    @NonNull
    public static Double[] fromPrimitive(@NonNull double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final Double[] listObject = new Double[list.length];
        for (int i = 0; i < list.length; i++) {
            listObject[i] = list[i];
        }
        return listObject;
    }

    @NonNull
    public static ArrayList<Double> fromPrimitiveList(@NonNull double[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final ArrayList<Double> listObject = new ArrayList<Double>(list.length);
        for (double aList : list) {
            listObject.add(aList);
        }
        return listObject;
    }

    /* Primitive boolean to Boolean */
    @NonNull
    public static Boolean[] fromPrimitive(@NonNull boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final Boolean[] listObject = new Boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            listObject[i] = list[i];
        }
        return listObject;
    }

    @NonNull
    public static ArrayList<Boolean> fromPrimitiveList(@NonNull boolean[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        final ArrayList<Boolean> listObject = new ArrayList<Boolean>(list.length);
        for (boolean aList : list) {
            listObject.add(aList);
        }
        return listObject;
    }
    /*** Conversion Functions ***/


    /*** General Utilities ***/

    /* Contains */
    public static <T> boolean contains(@NonNull T[] items, @Nullable T item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        return JSAArrayUtil.indexOf(item, items) != -1;
    }

    /* Primitive Contains */
    public static boolean contains(@NonNull int[] items, int item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(@NonNull long[] items, long item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(@NonNull boolean[] items, boolean item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(@NonNull char[] items, char item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    /* IndexOf */
    public static <T> int indexOf(@Nullable T item, @NonNull T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            // The reference check also matches a null item against a null element. The equals call
            // is made only on non-null elements, so a null item never reaches equals.
            if (items[i] == item) {
                return i;
            } else if (items[i] != null && items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /* Primitive indexOf */
    public static int indexOf(int item, @NonNull int[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(long item, @NonNull long[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(byte item, @NonNull byte[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /* Join */
    public static <T> String join(@NonNull T[] items, @NonNull String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // A null element is appended as the text "null". An empty array gives the empty
            // string, and no separator is written after the last item.
            sb.append(items[i]);
            if (i != items.length - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static <T> String join(@NonNull Collection<T> items, @NonNull String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        List<T> array;
        if (items instanceof List<?>) {
            array = (List<T>) items;
        } else {
            // A non-List collection is copied once so that indexed access follows its iteration
            // order. Lists are read in place with get(i), which is slow on a LinkedList.
            array = new ArrayList<>(items);
        }
        for (int i = 0; i < array.size(); i++) {
            sb.append(array.get(i));
            if (i != array.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /* Join Map */
    @NonNull
    public static <T> String join(
            @NonNull T[] items, @NonNull String separator, @NonNull MapFunction<T, String> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // A null mapped value is appended as "null".
            sb.append(map.map(items[i]));
            if (i != items.length - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    @NonNull
    public static <T> String join(@NonNull Collection<T> items, @NonNull String separator,
                                  @NonNull MapFunction<T, String> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        List<T> array;
        if (items instanceof List<?>) {
            array = (List<T>) items;
        } else {
            array = new ArrayList<>(items);
        }
        for (int i = 0; i < array.size(); i++) {
            sb.append(map.map(array.get(i)));
            if (i != array.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
    /*** END General Utilities ***/


    /*** Cloning Functions ***/

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> T[] clone(@NonNull T[] list, @NonNull Class<T> clazz) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] arrayClone = (T[]) Array.newInstance(clazz, list.length);
        System.arraycopy(list, 0, arrayClone, 0, list.length);
        return arrayClone;
    }

    /**
     * Clone a collection. If a lock is provided the list will be cloned
     * within a synchronized block, thus to providing a thread safe clone.
     * @param list The collection to clone, or null
     * @param lock The object for a synchronized lock, or null if no synchronized clone is required.
     * @return A new list with the items of the collection, or null if the collection is null
     */
    public static <T> ArrayList<T> clone(Collection<T> list, Object lock) {
        if (list == null) {
            return null;
        } else if (lock == null) {
            return new ArrayList<T>(list);
        } else {
            // The copy is taken while holding lock. This protects only against writers that
            // synchronise on the same object.
            synchronized (lock) {
                return new ArrayList<T>(list);
            }
        }
    }

    /**
     * Copies the specified array, truncating or padding with zeros if necessary so the copy has the specified length.
     * For all indices that are valid in both the original array and the copy, the two arrays will contain identical values.
     *
     * @param original the array to be copied, must not be null
     * @param newLength the length of the copy to be returned
     * @return a copy of the original array, truncated or padded to obtain the specified length
     * @throws NegativeArraySizeException if newLength is negative
     * @throws NullPointerException if original is null
     */
    @NonNull
    public static byte[] copyOf(@NonNull byte[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        byte[] copy = new byte[newLength];
        // Copying min(old, new) elements truncates longer input and leaves the remaining tail at
        // its default value of zero, false or null. For example, copyOf([1,2], 4) gives [1,2,0,0].
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static short[] copyOf(@NonNull short[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        short[] copy = new short[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static int[] copyOf(@NonNull int[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        int[] copy = new int[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static long[] copyOf(@NonNull long[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }

        long[] copy = new long[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static char[] copyOf(@NonNull char[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        char[] copy = new char[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static double[] copyOf(@NonNull double[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        double[] copy = new double[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @NonNull
    public static boolean[] copyOf(@NonNull boolean[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        boolean[] copy = new boolean[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> T[] copyOf(@NonNull T[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        Class<?> oc = original.getClass();
        Class<?> ec = oc.getComponentType();
        // The new array uses the runtime component type of original, not T, so a String[] passed
        // as Object[] yields a String[].
        T[] copy = (T[]) Array.newInstance(ec, newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /* Copy Of */
    @SuppressWarnings("unchecked")
    public static <T, U> T[] copyOf(@NonNull U[] original, int newLength,
                                    @NonNull Class<? extends T[]> newType) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        // Array types must be compatible for arraycopy. Elements not assignable to the new
        // component type throw ArrayStoreException.
        T[] copy = (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }
    /*** END Cloning Functions ***/


    /*** Concatenation functions ***/

    /* array[] */
    public static <T> T[] concat(T[] a, T[] b, Class<T> clazz) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        // The sum of a.length and b.length can overflow int for huge arrays, which gives
        // NegativeArraySizeException.
        T[] c = (T[]) Array.newInstance(clazz, a.length + b.length);
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);

        return c;
    }

    /* ArrayList<T> */
    public static <T> ArrayList<T> concat(List<T> a, List<T> b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        ArrayList<T> result = new ArrayList<T>();
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    /* byte[] */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        byte[] combined = new byte[a.length + b.length];

        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }

    /* int[] */
    public static int[] concat(int[] a, int[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        int[] combined = new int[a.length + b.length];

        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }

    /* long[] */
    public static long[] concat(long[] a, long[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        long[] combined = new long[a.length + b.length];

        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }

    /* float[] */
    public static float[] concat(float[] a, float[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        float[] combined = new float[a.length + b.length];

        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }

    /* double[] */
    public static double[] concat(double[] a, double[] b) {
        if (a == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("b cannot be null");
        }

        double[] combined = new double[a.length + b.length];

        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }
    /*** END Concatenation functions ***/


    /* Remove */
    public static <T> T[] remove(T item, T[] items) {
        ArrayList<T> filtered = toArrayList(items);
        // Throws NullPointerException when items is null, because toArrayList returns null for a
        // null array. Only the first element equal to item is removed; later duplicates stay.
        filtered.remove(item);
        // keep the component type of the given array
        return filtered.toArray(copyOf(items, 0));
    }

    /*** Array Manipulation functions ***/
    @SuppressWarnings("unchecked")
    public static <T> T[] reverse(T[] a, Class<T> clazz) {
        if (a == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        T[] arrayClone = clone(a, clazz);
        int n = a.length;
        // Swapping the first n/2 positions with their mirror leaves the middle element of an
        // odd-length array in place. For example, n=5 swaps 0↔4 and 1↔3.
        for (int i = 0; i < n / 2; i++) {
            T temp = arrayClone[i];
            arrayClone[i] = arrayClone[n - 1 - i];
            arrayClone[n - 1 - i] = temp;
        }

        return arrayClone;
    }

    /* Primitive reverse */
    public static void reverseInPlace(int[] a) {
        if (a == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        int n = a.length;
        for (int i = 0; i < n / 2; i++) {
            int temp = a[i];
            a[i] = a[n - 1 - i];
            a[n - 1 - i] = temp;
        }
    }

    /**
     * Flatten the list of nested collections of objects into a single list.
     * @param list The list to flatten to a single dimension
     * @param <T> The type of the list items
     * @return A list of T items
     */
    public static <T> ArrayList<T> flatten(Collection<?> list, Class<T> clazz) {
        return flatten(list);
    }
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> flatten(Collection<?> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<T> flattenedList = new ArrayList<T>();
        for (Object obj : list) {
            // Nested collections are flattened recursively at any depth. A collection that
            // contains itself recurses until StackOverflowError. Arrays are not flattened.
            if (obj instanceof Collection) {
                flattenedList.addAll(flatten((Collection<?>)obj));
            } else {
                // The cast is unchecked, so a wrong element type surfaces only where the caller
                // reads the item.
                flattenedList.add((T)obj);
            }
        }
        return flattenedList;
    }

    /* count */
    public static <T> int count(T item, Collection<T> list) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        int count = 0;
        for (T obj : list) {
            // The comparison goes through JSAObjectUtil.equals rather than ==.
            if (JSAObjectUtil.equals(obj, item)) {
                count++;
            }
        }
        return count;
    }

    public static <T> int count(T item, T[] list) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        int count = 0;
        for (T obj : list) {
            if (JSAObjectUtil.equals(obj, item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a set which is the union of a and b.
     * Use the ProxyHashFunction alternate for custom hash functions.
     *
     * @param a
     * @param b
     * @return All items in the collections a and b
     */
    public static <T> HashSet<T> union(Collection<? extends T> a, Collection<? extends T> b) {
        if (a == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        // Duplicates and order are handled by HashSet, so the result has no defined order.
        HashSet<T> union = new HashSet<T>(a);
        union.addAll(b);
        return union;
    }

    /**
     * Returns a collection which is the union of a and b,
     * using the given hash function to identify equal items.
     *
     * @param a
     * @param b
     * @return All items in the collections a and b
     */
    public static <T> Collection<T> union(Collection<? extends T> a, Collection<? extends T> b,
                                          JSAMapUtil.ProxyHashFunction<T> hashFunction) {
        if (a == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        if (hashFunction == null) {
            throw new IllegalArgumentException("function cannot be null");
        }
        JSAMapUtil.ProxyHashMap<T, Integer> unionMap = new JSAMapUtil.ProxyHashMap<T, Integer>(hashFunction);
        for (T item : a) {
            // Only the keys matter; the value is always null. Items equal under hashFunction
            // collapse to one key.
            unionMap.put(item, null);
        }
        for (T item : b) {
            unionMap.put(item, null);
        }
        return unionMap.keyCollection();
    }

    /**
     * Returns a set of the elements which are common to both a and b.
     *
     * @param a
     * @param b
     * @return All items that are in both a and b
     */
    public static <T> HashSet<T> intersection(Collection<T> a, Collection<T> b) {
        if (a == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }

        HashSet<T> intersection = new HashSet<T>();
        for (T obj : a) {
            // The cost depends on b.contains, which is linear when b is a List. The result is a
            // set, so duplicates in a appear once.
            if (b.contains(obj)) {
                intersection.add(obj);
            }
        }
        return intersection;
    }

    /**
     * Returns a set of the difference between a and b.
     *
     * @param a
     * @param b
     * @return All items in a that are not in b
     */
    public static <T> HashSet<T> difference(Collection<T> a, Collection<T> b) {
        if (a == null) {
            throw new IllegalArgumentException("s1 cannot be null");
        }
        if (b == null) {
            throw new IllegalArgumentException("s2 cannot be null");
        }
        HashSet<T> differences = new HashSet<T>(a);
        // removeAll uses b's equality, and the result is a set with no defined order.
        differences.removeAll(b);
        return differences;
    }

    /**
     * Trims a list to the desired length
     * The order of the items is maintained.
     *
     * @param list The list to trim
     * @return The trimmed list, or null if the list is null
     */
    public static <T> List<T> trim(List<T> list, int length) {
        if (list == null) {
            return null;
        }
        if (length >= list.size()) {
            return new ArrayList<T>(list);
        }
        // The result here is a view that shares storage with list, while the branch above returns
        // a new copy. A negative length throws IndexOutOfBoundsException from subList.
        return list.subList(0, length);
    }

    public static <T> T[] trim(T[] list, int length, Class<T> clazz) {
        if (list == null) {
            return null;
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        if (length >= list.length) {
            return clone(list, clazz);
        }
        // A negative length throws NegativeArraySizeException here.
        T[] trimmedArray = (T[]) Array.newInstance(clazz, length);
        System.arraycopy(list, 0, trimmedArray, 0, length);
        return trimmedArray;
    }

    /* Set: copies values from index onwards into list from listIndex onwards */
    public static <T> void set(List<T> values, int index, List<T> list, int listIndex, int length) {
        if (list == null || values == null || index < 0 || index >= values.size() ||
                listIndex < 0 || length <= 0) {
            return;
        }

        // Copying stops at the end of values, and target positions at or past list.size() are
        // skipped, so list never grows. For example, values [1,2,3] with index 1, listIndex 0 and
        // length 5 writes 2 and 3 into list[0] and list[1].
        for (int i = index; i < Math.min(values.size(), index + length); i++) {
            int j = listIndex + i - index;
            if (j < list.size()) {
                list.set(j, values.get(i));
            }
        }
    }

    /* Add */
    public static <T> List<T> add(List<T> list, T item, int index, int length) {
        if (list == null || index < 0 || length <= 0) {
            return list;
        }
        for (int i = 0; i < length; i++) {
            // Each insert goes after the previous one, so the items form one run starting at
            // index. An index greater than list.size() throws IndexOutOfBoundsException, and list
            // is changed in place and returned.
            list.add(index + i, item);
        }
        return list;
    }

    /**
     * Returns a list of subcollections of the specified size,
     * whereas the final list item may be smaller than the specified size.
     *
     * @param items The collection of items to split
     * @param size The size of each subcollection
     * @return The list of subcollections
     */
    public static <T> ArrayList<List<T>> split(List<T> items, int size) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        ArrayList<List<T>> splitList = new ArrayList<List<T>>();
        // The size must be positive. Zero makes the loop never advance, and a negative size makes
        // subList throw. Each chunk is a view of items, so structural changes to items invalidate
        // the chunks.
        for (int i = 0; i < items.size(); i += size) {
            splitList.add(items.subList(i, Math.min(i + size, items.size())));
        }
        return splitList;
    }

    /**
     * Orders a list of items based on the order in the orderedItems list,
     * If an item exists in the items list one or more times, the item will
     * be ordered according the orderedItems list.
     *
     * @param items The items to sort
     * @param orderedItems The order of the items to sort
     * @return A list of T items ordered by appearance in the orderedItems list
     */
    public static <T> ArrayList<T> orderByAppearance(List<T> items, List<T> orderedItems) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (orderedItems == null) {
            throw new IllegalArgumentException("ordered items cannot be null");
        }

        ArrayList<T> orderedList = new ArrayList<T>();
        for (T obj : orderedItems) {
            // Each item in orderedItems is emitted count times. Items never listed in orderedItems
            // are dropped, and an item listed twice in orderedItems is emitted twice as many
            // times. The work is O(n*m).
            int count = JSAArrayUtil.count(obj, items);
            for (int i = 0; i < count; i++) {
                orderedList.add(obj);
            }
        }
        return orderedList;
    }

    /**
     * Orders a list of items based on the order in the orderedItems list,
     * If an item exists in the items list one or more times, the item will
     * be ordered according the orderedItems list.
     *
     * @param items The items to sort
     * @param orderedItems The order of the items to sort
     * @return An array of T items ordered by appearance in the orderedItems list
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] orderByAppearance(T[] items, T[] orderedItems) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (orderedItems == null) {
            throw new IllegalArgumentException("ordered items cannot be null");
        }

        List<T> orderedList = new ArrayList<T>();
        for (T obj : orderedItems) {
            int count = JSAArrayUtil.count(obj, items);
            for (int i = 0; i < count; i++) {
                orderedList.add(obj);
            }
        }
        // Passing a zero-length copy of orderedItems makes the result keep that array's runtime
        // component type, so the cast to T[] holds. A plain Object[] here would cause a
        // ClassCastException in the caller.
        return orderedList.toArray(copyOf(orderedItems, 0));
    }


    /**
     * Utility function that finds the minimum element of a list of numbers.
     * @param numbers The list of numbers in which to find the smallest element.
     * @return The smallest element of the list.
     */
    public static <T extends Number> Number min(List<T> numbers) {
        if (numbers == null) {
            throw new IllegalArgumentException("numbers cannot be null");
        }
        // remove null items
        numbers = filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        if (numbers.size() == 0) {
            throw new IllegalArgumentException("numbers cannot have zero length");
        }
        Number min = numbers.get(0);
        for (int i = 1; i < numbers.size(); i++) {
            // Negating >= rather than writing < makes a NaN element replace the current minimum.
            // Values are compared as doubles, so long values beyond 2^53 can tie when they differ.
            if (!(numbers.get(i).doubleValue() >= min.doubleValue())) {
                min = numbers.get(i);
            }
        }
        return min;
    }

    /**
     * Utility function that finds the maximum element of a list of numbers.
     * @param numbers The list of numbers in which to find the largest element.
     * @return The largest element of the list.
     */
    public static <T extends Number> Number max(List<T> numbers) {
        if (numbers == null) {
            throw new IllegalArgumentException("numbers cannot be null");
        }

        // remove null items
        numbers = filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        if (numbers.size() == 0) {
            throw new IllegalArgumentException("numbers cannot have zero length");
        }
        Number max = numbers.get(0);
        for (int i = 1; i < numbers.size(); i++) {
            // Negating <= rather than writing > makes a NaN element replace the current maximum.
            // The returned value is the original Number, not a double.
            if (!(numbers.get(i).doubleValue() <= max.doubleValue())) {
                max = numbers.get(i);
            }
        }
        return max;
    }

    /**
     * Utility function that finds the sum of list of numbers.
     * @param numbers The numbers to sum, null items are ignored.
     * @return The sum of the numbers.
     */
    public static <T extends Number> Number sum(Collection<T> numbers) {
        if (numbers == null) {
            throw new IllegalArgumentException("numbers cannot be null");
        }
        // remove null items
        numbers = filter(numbers, new JSAFilterUtil.NonNullFilterFunction<T>());

        // An empty or all-null input returns the Integer 0. Otherwise the result is a Double, so
        // callers must not rely on the runtime type of the returned Number.
        if (numbers.size() == 0) {
            return 0;
        }
        // All values are summed as doubles, so large long values lose precision. For example, the
        // Long 2^53 + 1 adds as 2^53.
        double sum = 0;
        for (Number number : numbers) {
            sum += number.doubleValue();
        }
        return sum;
    }

    public static <S, T extends Number> Number sum(Collection<S> numbers, MapFunction<S, T> mapper) {
        // map returns null for a null collection, and sum then throws IllegalArgumentException.
        // Mapped null results are dropped by sum's null filter.
        return sum(map(numbers, mapper));
    }


    /* Sub List/Array */
    /**
     * Returns the specified subsection of items.
     *
     * @param list
     * @param start The index into list at which to start T elements
     * @param end The index into list at which to end T elements
     * @param clazz The casting class for the T array object returned
     * @return A subset of items specified by the T elements from and to
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] subList(T[] list, int start, int end, Class<T> clazz) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        // start equal to end is allowed and yields an empty array. end may equal length because
        // end is exclusive.
        if (start < 0 || start > list.length || start > end || end > list.length) {
            throw new IllegalArgumentException("invalid selection, start: " + start +
                    ", end: " + end + ", length: " + list.length);
        }
        int length = (end - start);
        T[] array = (T[]) Array.newInstance(clazz, length);
        for (int i = 0; i < length; i++) {
            array[i] = list[start + i];
        }
        return array;
    }

    /**
     * Returns the specified subsection of items.
     *
     * @param list
     * @param start The index into list at which to start T elements
     * @param end The index into list at which to end T elements
     * @return A subset of items specified by the T elements from and to
     */
    public static <T> ArrayList<T> subList(List<T> list, int start, int end) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (start < 0 || start > list.size() || start > end || end > list.size()) {
            throw new IllegalArgumentException("invalid selection, start: " + start +
                    ", end: " + end + ", length: " + list.size());
        }
        ArrayList<T> array = new ArrayList<T>(end - start);
        for (int i = start; i < end; i++) {
            array.add(list.get(i));
        }
        return array;
    }
    /* END Sub List/Array */


    /**
     * Remove duplicates from a collection while maintaining the original order.
     *
     * @param items The collection of items to filter
     * @return A unique list of items from the given collection, in the same order as they appear
     * in the given collection
     */
    public static <T> ArrayList<T> removeDuplicates(Collection<T> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        // LinkedHashSet keeps the first occurrence of each item in iteration order, and uses
        // equals and hashCode.
        Set<T> itemSet = new LinkedHashSet<T>(items);
        return new ArrayList<T>(itemSet);
    }

    /**
     * Remove duplicate items from a collection while maintaining the original order.
     *
     * @param items The collection of items to filter, all duplicates removed in place
     */
    public static <T> void removeDuplicatesInPlace(Collection<T> items) {
        removeDuplicatesInPlace(items, true);
    }

    /**
     * Remove duplicate items from a collection while maintaining the original order.
     *
     * @param items The collection of items to filter, all duplicates removed in place
     * @param keepFirstDuplicateItem Keep the first appearance of every unique item
     */
    public static <T> void removeDuplicatesInPlace(Collection<T> items, boolean keepFirstDuplicateItem) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        if (keepFirstDuplicateItem) {
            JSAArrayUtil.removeDuplicatesInPlaceKeepFirstUnique(items);
        } else {
            JSAArrayUtil.removeDuplicatesInPlaceKeepLastUnique(items);
        }
    }

    /**
     * Keep the first appearance of every unique item
     *
     * @param items The collection of items to filter, all duplicates removed in place
     */
    private static <T> void removeDuplicatesInPlaceKeepFirstUnique(Collection<T> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        Set<T> unique = new LinkedHashSet<T>();
        Iterator<T> itr = items.iterator();
        while (itr.hasNext()) {
            T item = itr.next();
            // The check runs before the add, so the first occurrence is kept and every later equal
            // item is removed through the iterator. Removing through the collection itself instead
            // would cause a ConcurrentModificationException.
            if (unique.contains(item)) {
                itr.remove();
            }
            unique.add(item);
        }
    }

    /**
     * Keep the last appearance of every unique item
     *
     * @param items The collection of items to filter, all duplicates removed in place
     */
    private static <T> void removeDuplicatesInPlaceKeepLastUnique(Collection<T> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        // The first pass counts every item. In the second pass, an occurrence is removed while its
        // remaining count is above one, so only the last occurrence survives. For example, [a, b,
        // a] counts a=2, removes the first a (count drops to 1), and keeps the second, giving [b,
        // a].
        Map<T, Integer> itemCount = new HashMap<T, Integer>();
        for (T item : items) {
            int count = itemCount.containsKey(item) ? itemCount.get(item) : 0;
            itemCount.put(item, count + 1);
        }
        Iterator<T> itr = items.iterator();
        while (itr.hasNext()) {
            T item = itr.next();
            // The value is never null here, since the first pass put a count for every item in the
            // same collection. The unboxing cannot fail unless the collection changes between the
            // two passes.
            int count = itemCount.get(item);
            if (count > 1) {
                itr.remove();
            }
            itemCount.put(item, count - 1);
        }
    }


   /*** Filtering functions ***/
   public static interface FilterFunction<T> {
	   /**
	    * @param item The object to test matches filter criteria.
	    * @return true if and only if item matches filter requirements, false otherwise.
	    */
	   public boolean filter(T item);
   }

   /**
     * Generic filter function for arrays.  Returns an ArrayList.
     * @param list The list to filter
     * @param filter The filter instance.
     * @return ArrayList<T> Array with items that match the filter requirements.
     */
    public static <T> ArrayList<T> filter(T[] list, FilterFunction<T> filter) {
        if (list == null) {
            return null;
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        ArrayList<T> items = new ArrayList<T>();
        for (T item : list) {
            if (filter.filter(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Generic filter function for collections.  Returns an ArrayList.
     * @param list The list to filter
     * @param filter The filter instance.
     * @return ArrayList<T> Array with items that match the filter requirements.
     */
    public static <T> ArrayList<T> filter(Collection<? extends T> list, FilterFunction<T> filter) {
        if (list == null) {
            return null;
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        ArrayList<T> items = new ArrayList<T>();
        for (T item : list) {
            if (filter.filter(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Generic filter function for collections, removes the items that don't match the filter in place.
     * @param list The list to filter
     * @param filter The filter instance.
     */
    public static <T> void filterInPlace(Collection<? extends T> list, FilterFunction<T> filter) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        Iterator<? extends T> itr = list.iterator();
        while(itr.hasNext()) {
            if (!filter.filter(itr.next())) {
                // Items are removed through the iterator, so the collection must support
                // Iterator.remove. An unmodifiable collection throws
                // UnsupportedOperationException.
                itr.remove();
            }
        }
    }

    /**
     * Generic filter function for arrays.  Returns a array.
     * @param list The list to filter
     * @param filter The filter instance.
     * @param clazz The class the values will be cast to, always the same as T or a subclass of T.
     * @return An array of T items that match the filter requirements.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] filterArray(T[] list, FilterFunction<T> filter, Class<T> clazz) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        List<T> array = new ArrayList<T>();
        for (T item : list) {
            if (filter.filter(item)) {
                array.add(item);
            }
        }
        return toArray(array, clazz);
    }
    /*** END Filtering functions ***/


    /*** Mapping Functions ***/
    public static interface MapFunction<S,T> {
        public T map(S item);
    }

    /**
     * Generic map function for arrays that drops null results.  Returns an ArrayList.
     * @param list The list to filter
     * @param map The map instance.
     * @return An ArrayList of the non-null T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> filter(S[] list, MapFunction<S,T> map) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> items = new ArrayList<T>();
        for (S item : list) {
            T mappedItem = map.map(item);
            // Unlike map, a null result is dropped here rather than added, so the output may be
            // shorter than the input.
            if (mappedItem != null) {
                items.add(mappedItem);
            }
        }
        return items;
    }

    /**
     * Generic map function for collections that drops null results.  Returns an ArrayList.
     * @param items The list to filter
     * @param map The map instance.
     * @return An ArrayList of the non-null T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> filter(Collection<? extends S> items, MapFunction<S,T> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> mappedList = new ArrayList<T>();
        for (S item : items) {
            T mappedItem = map.map(item);
            if (mappedItem == null) {
                continue;
            }
            mappedList.add(mappedItem);
        }
        return mappedList;
    }

    /**
     * Generic map function for arrays.  Returns an ArrayList
     * @param list The list to map
     * @param map The map instance.
     * @return An ArrayList of T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> map(S[] list, MapFunction<S,T> map) {
        if (list == null) {
            return null;
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> mappedList = new ArrayList<T>();
        for (S item : list) {
            mappedList.add(map.map(item));
        }
        return mappedList;
    }

    /**
     * Generic map function for collections.  Returns an ArrayList
     * @param items The list to map
     * @param map The map instance.
     * @return An ArrayList of T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> map(Collection<? extends S> items, MapFunction<S,T> map) {
        if (items == null) {
            return null;
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> mappedList = new ArrayList<T>();
        for (S item : items) {
            mappedList.add(map.map(item));
        }
        return mappedList;
    }

    /**
     * Generic map function for arrays.
     *
     * @param list The list to map
     * @param map The map instance.
     * @param clazz The class the values will be cast to, always the same as T or a subclass of T.
     * @return An array of T objects mapped from S objects
     */
    public static <S,T> T[] mapToArray(S[] list, MapFunction<S,T> map, Class<T> clazz) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        T[] array = (T[]) Array.newInstance(clazz, list.length);
        for (int i = 0; i < list.length; i++) {
            array[i] = map.map(list[i]);
        }
        return array;
    }

    /**
     * Generic map function for collections.
     *
     * @param items The list to map
     * @param map The map instance.
     * @param clazz The class the values will be cast to, always the same as T or a subclass of T.
     * @return An array of T objects mapped from S objects
     */
    public static <S,T> T[] mapToArray(Collection<? extends S> items, MapFunction<S,T> map, Class<T> clazz) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        // The array is sized from size() before iterating, so the collection must not change while
        // mapping.
        T[] mappedList = (T[]) Array.newInstance(clazz, items.size());
        int index = 0;
        for (S item : items) {
            mappedList[index] = map.map(item);
            index++;
        }
        return mappedList;
    }

    /* mapPrimitiveInt */
    public static <S> int[] mapPrimitiveInt(S[] list, MapFunction<S,Integer> map) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        int[] array = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            // A null mapped Integer throws NullPointerException on unboxing. The same holds for
            // the long and boolean variants.
            array[i] = map.map(list[i]);
        }
        return array;
    }

    public static <S> int[] mapPrimitiveInt(Collection<? extends S> items, MapFunction<S,Integer> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        int[] mappedList = new int[items.size()];
        int index = 0;
        for (S item : items) {
            mappedList[index] = map.map(item);
            index++;
        }
        return mappedList;
    }

    /* mapPrimitiveLong */
    public static <S> long[] mapPrimitiveLong(S[] list, MapFunction<S,Long> map) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        long[] array = new long[list.length];
        for (int i = 0; i < list.length; i++) {
            array[i] = map.map(list[i]);
        }
        return array;
    }

    public static <S> long[] mapPrimitiveLong(Collection<? extends S> items, MapFunction<S,Long> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        long[] mappedList = new long[items.size()];
        int index = 0;
        for (S item : items) {
            mappedList[index] = map.map(item);
            index++;
        }
        return mappedList;
    }

    /* mapPrimitiveBoolean */
    public static <S> boolean[] mapPrimitiveBoolean(S[] list, MapFunction<S,Boolean> map) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        boolean[] array = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            array[i] = map.map(list[i]);
        }
        return array;
    }

    public static <S> boolean[] mapPrimitiveBoolean(Collection<? extends S> items, MapFunction<S,Boolean> map) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        boolean[] mappedList = new boolean[items.size()];
        int index = 0;
        for (S item : items) {
            mappedList[index] = map.map(item);
            index++;
        }
        return mappedList;
    }

    /**
     * A map interface which can map with an index.
     * @param <S>
     * @param <T>
     */
    public static interface MapIndexedFunction<S,T> {
        public T map(S item, int index);
    }

    /**
     * Generic map function for arrays with an index.  Returns an ArrayList.
     * @param list The list to map
     * @param map The map instance.
     * @return An ArrayList of T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> map(S[] list, MapIndexedFunction<S,T> map) {
        if (list == null) {
            return null;
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> mappedList = new ArrayList<T>();
        for (int i = 0; i < list.length; i++) {
            mappedList.add(map.map(list[i], i));
        }
        return mappedList;
    }

    /**
     * Generic map function for collections with an index.  Returns an ArrayList
     * @param items The list to map
     * @param map The map instance.
     * @return An ArrayList of T objects mapped from S objects
     */
    public static <S,T> ArrayList<T> map(Collection<? extends S> items, MapIndexedFunction<S,T> map) {
        if (items == null) {
            return null;
        }
        if (map == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        ArrayList<T> mappedList = new ArrayList<T>();
        List<? extends S> array;
        if (items instanceof List<?>) {
            array = (List<? extends S>)items;
        } else {
            // A non-List collection is copied so that each index matches its iteration position.
            array = new ArrayList<>(items);
        }
        for (int i = 0; i < array.size(); i++) {
            mappedList.add(map.map(array.get(i), i));
        }
        return mappedList;
    }

    /*** END Mapping functions ***/


    /*** Search functions ***/
    public static interface FindFunction<T> {
	   /**
	    * @param item The object to test matches find criteria.
	    * @return true if and only if item matches find requirements, false otherwise.
	    */
	   public boolean matches(T item);
   }

    /**
     * Generic find function for arrays.
     * @param list The list to find the item in
     * @param findFunction The function containing the find criteria.
     * @return The first object matching the find function requirements
     */
    public static <T> T find(T[] list, FindFunction<T> findFunction) {
        if (list == null) {
            return null;
        }
        if (findFunction == null) {
            throw new IllegalArgumentException("find cannot be null");
        }
        for (T item : list) {
            if (findFunction.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Generic find function for collections.
     * @param items The collection to find the item in
     * @param findFunction The function containing the find criteria.
     * @return The first object matching the find function requirements
     */
    public static <T> T find(Collection<? extends T> items, FindFunction<T> findFunction) {
        if (items == null) {
            return null;
        }
        if (findFunction == null) {
            throw new IllegalArgumentException("find cannot be null");
        }
        for (T item : items) {
            if (findFunction.matches(item)) {
                return item;
            }
        }
        return null;
    }

    public static interface IndexOfFunction<T> {
        /**
         * @param item The object to test matches find criteria.
         * @return true if and only if item matches find requirements, false otherwise.
         */
        public boolean matches(T item);
    }

    /**
     * Generic indexOf function for arrays.
     * @param list The list to find the item in
     * @param indexOfFunction The function containing the index criteria.
     * @return The index of the first object matching the find function requirements, -1 if a matching item isn't found
     */
    public static <T> int indexOf(T[] list, IndexOfFunction<T> indexOfFunction) {
        if (list == null) {
            return -1;
        }
        if (indexOfFunction == null) {
            throw new IllegalArgumentException("index function cannot be null");
        }
        for (int i = 0; i < list.length; i++) {
            if (indexOfFunction.matches(list[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Generic indexOf function for collections.
     * @param collection The collection to find the item index in
     * @param indexOfFunction The function containing the index criteria.
     * @return The index of the first object matching the find function requirements, -1 if a matching item isn't found
     */
    public static <T> int indexOf(Collection<? extends T> collection, IndexOfFunction<T> indexOfFunction) {
        if (collection == null) {
            return -1;
        }
        if (indexOfFunction == null) {
            throw new IllegalArgumentException("index function cannot be null");
        }
        List<? extends T> array;
        if (collection instanceof List<?>) {
            array = (List<? extends T>)collection;
        } else {
            // For a non-List collection, the returned index refers to its iteration order. That
            // index is only useful while the order is stable.
            array = new ArrayList<>(collection);
        }
        for (int i = 0; i < array.size(); i++) {
            if (indexOfFunction.matches(array.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /*** END Search function ***/


    /*** Generation functions ***/
    public static interface GenerationFunction<T> {
        public T generate(int index);
    }

    public static <T> ArrayList<T> generate(int numItems, GenerationFunction<T> generation) {
        // A negative count is rejected with the same exception array allocation would throw. Zero
        // yields an empty list.
        if (numItems < 0) {
            throw new NegativeArraySizeException(Integer.toString(numItems));
        }
        if (generation == null) {
            throw new IllegalArgumentException("generation cannot be null");
        }
        ArrayList<T> array = new ArrayList<T>(numItems);
        for (int i = 0; i < numItems; i++) {
            array.add(generation.generate(i));
        }
        return array;
    }
    /*** END Generation functions ***/


    /**
     * Check for an empty collection.
     * @param items The collection to check.
     * @return true if and only if the given collection is null or contains no elements, false otherwise.
     */
    public static <T> boolean isEmpty(Collection<T> items) {
        return (items == null || items.isEmpty());
    }

    /**
     * Check for an empty array.
     * @param items The array to check.
     * @return true if and only if the given array is null or contains no elements, false otherwise.
     */
    public static <T> boolean isEmpty(T[] items) {
        return (items == null || items.length == 0);
    }

    @NonNull
    public static <T> List<? extends T> getLongestCommonPrefix(@NonNull List<? extends T> a, @NonNull List<? extends T> b) {
        // Null lists throw NullPointerException here, since no explicit check is made.
        int len = Math.min(a.size(), b.size());
        for (int i = 0; i < len; i++) {
            // Elements of a must be non-null, or equals throws NullPointerException. The result is
            // a subList view of a, not a copy.
            if (!a.get(i).equals(b.get(i))) {
                return a.subList(0, i);
            }
        }
        return a.subList(0, len);
    }
}
