package io.moderne.serialization.v3;

import java.lang.reflect.Field;

/**
 * Per-class cache of the {@code sourcePath} field.
 * Falls back to the superclass if the field cannot be found on the class itself.
 */
final class SourcePathFieldCache extends ClassValue<Field> {
    /**
     * Only the direct superclass is tried as a fallback. If that lookup fails too, its exception
     * is not caught here.
     */
    private static Field lookupSourcePathField(Class<?> cls) {
        try {
            return FieldAccess.findField(cls, "sourcePath");
        } catch (RuntimeException e) {
            Class<?> superclass = cls.getSuperclass();
            return FieldAccess.findField(superclass, "sourcePath");
        }
    }

    @Override
    protected Field computeValue(Class<?> type) {
        return lookupSourcePathField(type);
    }
}
