// Stand-in for com.czt.mp3recorder.util.RecordFileUtils of the MP3 recorder library: names a new
// record file from the current time, unique within the process.
package com.czt.mp3recorder.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordFileUtils {
    private static long lastMillis;

    public String getRecordFileName() {
        long millis;
        synchronized (RecordFileUtils.class) {
            millis = Math.max(System.currentTimeMillis(), lastMillis + 1);
            lastMillis = millis;
        }
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(millis)) + ".mp3";
    }
}
