/*
 * Throwable.addSuppressed(Throwable) looked up by reflection, for callers that must also run where
 * the method may be missing; null where it cannot be had.
 */
package reflection;

import java.lang.reflect.Method;

public final class SuppressedMethod {
    public static final Method addSuppressed = find();

    private SuppressedMethod() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException | SecurityException missing) {
            return null;
        }
    }
}
