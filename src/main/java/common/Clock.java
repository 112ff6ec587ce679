package common;

/** The library's clock. */
public class Clock {

    private Clock() {
    }

    /** The current time in epoch milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
