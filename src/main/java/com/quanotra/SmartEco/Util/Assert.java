package com.quanotra.SmartEco.Util;

/**
 * Helper class for validating debugging assumptions. When disabled, failed assertions are logged instead of thrown.
 */
public class Assert {
    private static final String TAG = "Assert";

    /**
     * When true a failed check throws; when false it is only logged at error level and the caller
     * carries on past the check.
     */
    private static boolean mEnabled = true;

    public static void setEnabled(boolean aEnabled) {
        mEnabled = aEnabled;
    }

    /**
     * Every assertion goes through here, so setEnabled switches the behavior of all checks at
     * once.
     */
    private static void throwOrLog(AssertionError aError) {
        if (mEnabled) {
            throw aError;
        } else {
            Logger.e(TAG, "Assertion failed", aError);
        }
    }

    public static void assertFalse(boolean aStatement) {
        if (aStatement) {
            throwOrLog(new AssertionError());
        }
    }

    public static void assertTrue(boolean aStatement) {
        if (!aStatement) {
            throwOrLog(new AssertionError());
        }
    }

    /**
     * Test that something is null, throw an {@link AssertionError} otherwise.
     *
     * @throws AssertionError
     */
    public static void assertNull(Object aObject) {
        if (aObject != null) {
            throwOrLog(new AssertionError());
        }
    }

    /**
     * Test that something is not null throw an {@link AssertionError} otherwise.
     *
     * @throws AssertionError
     */
    public static void assertNotNull(Object aObject) {
        if (aObject == null) {
            throwOrLog(new AssertionError());
        }
    }

    /**
     * Test that two long values are equal, throw an {@link AssertionError} otherwise.
     *
     * @throws AssertionError
     */
    public static void assertEquals(long aFirst, long aSecond) {
        if (aFirst != aSecond) {
            throwOrLog(new AssertionError());
        }
    }

    /**
     * Test that two objects are equal, throw an {@link AssertionError} otherwise.
     *
     * @throws AssertionError
     */
    public static void assertEquals(Object aFirst, Object aSecond) {
        if (!aFirst.equals(aSecond)) {
            throwOrLog(new AssertionError());
        }
    }

    public static void fail() {
        throwOrLog(new AssertionError());
    }

    /**
     * The message becomes the error's detail text and shows in both the thrown error and the
     * logged stack trace.
     */
    public static void fail(String aMessage) {
        throwOrLog(new AssertionError(aMessage));
    }
}
