/*
 * Checks how LogUtils routes output. With a callback installed, each level reaches it as (type
 * name, tag, message). The Throwable overloads use the tag "[LogUtils]:" and prefix the message
 * with the calling class and method, and only the ELog one passes the exception to
 * ExceptionCallBackImpl listeners. Turning isOpen off drops messages but still forwards
 * exceptions. Without a callback, messages go to logcat. LogUtils.isOpen, the callback and the
 * listener registry are static, so setUp and tearDown install and undo them around each test.
 */
package com.ralvalor.poc.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ralvalor.poc.common.callback.ExceptionCallBackImpl;
import com.ralvalor.poc.common.callback.ILogCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    /**
     * Entries are "type|tag|msg" in call order, which is the format capture() builds.
     */
    private final List<String> logged = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    /**
     * Kept in a field so tearDown removes the same instance it added.
     */
    private final ExceptionCallBackImpl.OnExceptionListener listener = exceptions::add;

    @Before
    public void setUp() {
        ExceptionCallBackImpl.getmInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // Restores the static switch and clears the callback so a switched-off or capturing state
        // does not carry into the next test.
        LogUtils.isOpen = true;
        LogUtils.setLogCallBack(null);
        ExceptionCallBackImpl.getmInstance().removeListener(listener);
    }

    private void capture() {
        LogUtils.setLogCallBack((type, tag, msg) -> logged.add(type + "|" + tag + "|" + msg));
    }

    @Test
    public void eachLevelReachesTheCallbackWithItsType() {
        capture();
        LogUtils.VLog("T", "v");
        LogUtils.DLog("T", "d");
        LogUtils.ILog("T", "i");
        LogUtils.WLog("T", "w");
        LogUtils.ELog("T", "e");
        assertEquals(List.of("Verbose|T|v", "Debug|T|d", "Info|T|i", "Warn|T|w", "Error|T|e"), logged);
        assertTrue(exceptions.isEmpty());
    }

    @Test
    public void throwableIsPrefixedWithCallerAndReachesExceptionListeners() {
        capture();
        RuntimeException boom = new RuntimeException("boom");
        LogUtils.ELog(boom);
        LogUtils.WLog(new RuntimeException("warn"));
        String caller = getClass().getName() + ".throwableIsPrefixedWithCallerAndReachesExceptionListeners(): ";
        assertEquals(List.of("Error|[LogUtils]:|" + caller + "boom", "Warn|[LogUtils]:|" + caller + "warn"), logged);
        // Only the ELog Throwable reaches the listeners; the WLog one is logged but not forwarded,
        // so the count is 1.
        assertEquals(1, exceptions.size());
        assertSame(boom, exceptions.get(0));
    }

    @Test
    public void offSwitchDropsMessagesButNotExceptions() {
        capture();
        LogUtils.isOpen = false;
        LogUtils.ELog("T", "e");
        // This exception still reaches the listeners even though the switch is off.
        LogUtils.ELog(new IllegalStateException("x"));
        assertTrue(logged.isEmpty());
        assertEquals(1, exceptions.size());
    }

    @Test
    public void withoutCallbackMessagesGoToLogcat() {
        // Clears earlier entries so get(0) is this call's line.
        ShadowLog.clear();
        LogUtils.ELog("T", "to logcat");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("T").get(0);
        assertEquals(Log.ERROR, item.type);
        // On the logcat path even the string overload gets the caller prefix, unlike the callback
        // path, where "d" arrives bare.
        assertEquals(getClass().getName() + ".withoutCallbackMessagesGoToLogcat(): to logcat", item.msg);
    }
}
