/*
 * Shifts the device clock by a stored offset, so times read through currentTimeMillis follow the
 * server's clock once setServerTime has run.
 */
package app.earthquake;

/**
 * The device clock corrected by the server's. The offset comes from the Server-Timestamp header
 * of the recent-quakes reply and stays 0 until one arrives.
 */
public class Clock {

    private static long offsetMillis;

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /**
     * Takes the server's time in seconds since the epoch.
     */
    public static void setServerTime(long serverSeconds) {
        // Example: the server sends 1000 s while the device reads 999500 ms, so the offset is +500
        // ms.
        offsetMillis = serverSeconds * 1000L - System.currentTimeMillis();
    }
}
