/*
 * getFieldAccessor resolves a field once with findField and wraps it with its target in a
 * FieldAccessor, whose later reads and writes reuse that Field. The invokeMethod overloads pack
 * one, two or three typed arguments into arrays for invoke. Both lookups walk up from the runtime
 * class and stop at the first class that declares the name, so a subclass member shadows one of
 * the same name higher up.
 */
package app.multidex;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Null checks for the providers and reflective access to hidden fields and methods, looked up
 * through the target's class and its superclasses. Reflection failures are rethrown unchecked.
 */
final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /**
     * Returns the reference, so a caller can check and assign in one expression; a null throws an
     * exception with no message.
     */
    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    static FieldAccessor getFieldAccessor(Object target, String name, Class type) {
        return new FieldAccessor(target, findField(target, name), type);
    }

    /**
     * For a field holding an array of componentType; setAll adds to that array.
     */
    static FieldAccessor getArrayFieldAccessor(Object target, String name, Class componentType) {
        // The empty array only yields the array class: IOException gives IOException[].class, so
        // FieldAccessor.get casts the field's value to that array type.
        return getFieldAccessor(target, name, Array.newInstance(componentType, 0).getClass());
    }

    static <T> T invokeMethod(Object target, String name, Class<T> returnType, Class argType, Object arg) {
        return invoke(target, name, returnType, new Class[]{argType}, new Object[]{arg});
    }

    static <T> T invokeMethod(Object target, String name, Class<T> returnType, Class argType1, Object arg1, Class argType2, Object arg2) {
        return invoke(target, name, returnType, new Class[]{argType1, argType2}, new Object[]{arg1, arg2});
    }

    /**
     * Works like the other overloads with three arguments; nothing in it is specific to files.
     */
    static <T> T invokeMethodWithFile(Object target, String name, Class<T> returnType, Class argType1, Object arg1, Class argType2, Object arg2, Class argType3, Object arg3) {
        return invoke(target, name, returnType, new Class[]{argType1, argType2, argType3}, new Object[]{arg1, arg2, arg3});
    }

    private static <T> T invoke(Object target, String name, Class<T> returnType, Class[] argTypes, Object[] args) {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // getDeclaredMethod matches parameter types exactly, so argTypes must be the
                // declared types, not subtypes of them.
                Method method = type.getDeclaredMethod(name, argTypes);
                method.setAccessible(true);
                // A ClassCastException from cast is caught below and rethrown as
                // IllegalStateException; a void method returns null, which cast lets through.
                return returnType.cast(method.invoke(target, args));
            } catch (NoSuchMethodException e) {
                // Looks further up the hierarchy.
            } catch (Exception e) {
                throw new IllegalStateException("Failed to invoke " + name, e);
            }
        }
        // Reached only when no class in the chain, up to Object, declares the method with these
        // argument types.
        throw new IllegalStateException("Method " + name + " not found in " + target.getClass().getName());
    }

    private static Field findField(Object target, String name) {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Looks further up the hierarchy.
            }
        }
        throw new IllegalStateException("Field " + name + " not found in " + target.getClass().getName());
    }
}
