/*
 * Declares a start, stop and release contract for a switcher that can also report whether it is
 * running.
 */
package com.ralvalor.poc.sdk.ui.conversion.audioview;

public interface ISwitcher {
    void start();

    void stop();

    boolean isRunning();

    void release();
}
