package nz.co.meldavia.android.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe comparison and reflection helpers.
 */
public abstract class JSAObjectUtil {

    /* equals */

    /**
     * @return true if both are null or a.equals(b)
     */
    public static boolean equals(Object a, Object b) {
        // a == b also covers both being null. Otherwise a.equals(b) decides, so an asymmetric
        // equals makes the result depend on argument order.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Element-wise; true if both are null.
     */
    public static boolean equals(Object[] a, Object[] b) {
        // Elements are compared with equals, so nested arrays are compared by identity, and the
        // lengths must match.
        return Arrays.equals(a, b);
    }

    public static boolean equals(boolean[] a, boolean[] b) {
        return Arrays.equals(a, b);
    }

    /* clone */

    /**
     * Calls the object's public clone() method.
     *
     * @return the clone, or null if the object has no public clone() or cloning fails
     */
    public static Object cloneNoException(Cloneable object) {
        if (object == null) {
            return null;
        }
        try {
            // getMethod finds only public methods. Object.clone is protected, so a class that does
            // not override it publicly gives null.
            Method cloneMethod = object.getClass().getMethod("clone");
            return cloneMethod.invoke(object);
        } catch (Exception e) {
            // Lookup errors and exceptions thrown by clone itself all give null, so a null result
            // does not tell them apart.
            return null;
        }
    }

    /* reflection */

    /**
     * @return the fields declared by the class, then those of each superclass in turn up to (not
     * including) Object
     */
    public static List<Field> getDeclaredAndInheritedFields(Class<?> cls) {
        if (cls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }
        List<Field> fields = new ArrayList<Field>();
        // Stops before Object. For an interface or a primitive, getSuperclass is null, so only
        // that type's own fields are listed.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields;
    }

    /**
     * Looks for the field on the class, then on each superclass.
     *
     * @param accessible true to make the field accessible when found
     * @return the nearest field of that name, or null if none
     */
    public static Field getDeclaredOrInheritedField(Class<?> cls, String name, boolean accessible) {
        // The subclass is searched first, so a field hiding one of the same name higher up wins. A
        // null class gives null.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (accessible) {
                    // A SecurityException here is not caught and reaches the caller.
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
    }

    /**
     * Looks for a method with exactly these parameter types on the class, then on each
     * superclass.
     *
     * @return the nearest matching method, or null if none
     */
    public static Method getDeclaredOrInheritedMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // Only exact parameter types match: a method taking a supertype of a given type is
                // not found. Interfaces are not searched.
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }

    /**
     * @return the constructor with exactly these parameter types, or null if the class has none
     */
    public static <T> Constructor<T> getDeclaredConstructorNoException(Class<T> cls, Class<?>... parameterTypes) {
        try {
            // Non-public constructors are returned too; using one may need setAccessible.
            return cls.getDeclaredConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

}
