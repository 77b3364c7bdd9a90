package com.cydevia.core.util;

import java.lang.reflect.Field;

/**
 * Stand-in for the platform's object utilities.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Reads a field declared in the target's class or one of its superclasses, whatever its
     * access.
     *
     * @throws IllegalArgumentException when there is no such field
     */
    public static Object getValue(Object target, String fieldName) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + target.getClass().getName());
    }

    /**
     * @throws NullPointerException when the object is null
     */
    public static Object notNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    public static boolean emptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equalsWithNull(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
