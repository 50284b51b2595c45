// Stand-in for the native media engine's org.webrtc.Logging (see VideoSink.java): the SDK only logs
// through it, so it writes to java.util.logging as the engine does when no native logger is loaded.
package org.webrtc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {
    private static final Logger fallbackLogger = Logger.getLogger("org.webrtc.Logging");

    public static void d(String tag, String message) {
        fallbackLogger.log(Level.FINE, tag + ": " + message);
    }

    public static void e(String tag, String message) {
        fallbackLogger.log(Level.SEVERE, tag + ": " + message);
    }
}
