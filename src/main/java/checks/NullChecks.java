/*
 * Null checks for values that the code reads back after setting them up: views found by id and
 * the activity's cards.
 */
package checks;

public final class NullChecks {
    private NullChecks() {
    }

    // Throws NullPointerException naming the expression that gave null.
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    // Throws for a property that is read before it was ever set.
    public static void throwUninitialized(String propertyName) {
        throw new IllegalStateException("Property " + propertyName + " has not been initialized");
    }
}
