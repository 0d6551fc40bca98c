package com.velnenor.wallpaper.liquid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches methods that the public SDK hides, such as SystemProperties.getInt.
 */
public class ReflectionUtils {

    /**
     * Looks up a method declared by the class or inherited from it, accessible or not.
     *
     * @return the method, or null when there is none with this name, return type and parameters
     */
    public static Method getMethod(final Class<?> clazz, final String name, final Class<?> returnType,
                                   final Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                if (method.getReturnType() != returnType) {
                    return null;
                }
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * @return the method, or null when the class or the method cannot be found
     */
    public static Method getMethod(final String className, final String name, final Class<?> returnType,
                                   final Class<?>... parameterTypes) {
        try {
            return getMethod(Class.forName(className), name, returnType, parameterTypes);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Invokes the method; receiver is null for a static method.
     *
     * @return what the method returns, or defaultValue when it cannot be invoked or throws
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(final Method method, final Object receiver, final T defaultValue,
                                     final Class<T> returnType, final Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
