package app.multidex;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Reads and writes one field of one object, found by ReflectionHelper.
 */
final class FieldAccessor {
    private final Object target;
    private final Field field;
    private final Class type;

    FieldAccessor(Object target, Field field, Class type) {
        this.target = target;
        this.field = field;
        this.type = type;
    }

    final Object get() {
        try {
            return type.cast(field.get(target));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Failed to read " + field.getName(), e);
        }
    }

    final void set(Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Failed to write " + field.getName(), e);
        }
    }

    /**
     * For an array field: stores a new array, of the field's own element type, holding the
     * current elements followed by items.
     */
    final void setAll(Collection items) {
        Object[] current = (Object[]) get();
        int length = current == null ? 0 : current.length;
        Object[] merged = (Object[]) Array.newInstance(field.getType().getComponentType(), length + items.size());
        if (current != null) {
            System.arraycopy(current, 0, merged, 0, length);
        }
        for (Object item : items) {
            merged[length++] = item;
        }
        set(merged);
    }
}
