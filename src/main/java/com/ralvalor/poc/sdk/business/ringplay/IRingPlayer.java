/*
 * Contract for the call tone player: incoming ring, busy, no-answer and error cues, stopping,
 * teardown, and a finish callback.
 */
package com.ralvalor.poc.sdk.business.ringplay;

public interface IRingPlayer {

    void playIncomingRing(boolean isOutGoing, boolean isVoice);

    void playBusyRing();

    void playNoAnswerRing();

    void playErrorRing(String prompt);

    void stopRing();

    void release();

    void setCallback(Callback callback);

    interface Callback {
        void playErrorRingFinish();
    }
}
