/*
 * Declares a two-method contract, start and stop, for a playback state's animation.
 */
package com.ralvalor.poc.sdk.record.play;

public interface IPlayState {
    /**
     * 开始动画
     */
    void start();

    /**
     * 停止动画
     */
    void stop();
}
