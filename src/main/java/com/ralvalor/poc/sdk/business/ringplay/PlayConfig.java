/*
 * Describes one sound for RxAudioPlayer as an immutable value made by a builder. A sound source
 * and a context are required through uri; stream type and looping are optional.
 */
package com.ralvalor.poc.sdk.business.ringplay;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

/**
 * What RxAudioPlayer plays: a sound by Uri, on which audio stream, looping or once.
 */
public class PlayConfig {
    /**
     * Package-private so RxAudioPlayer can read them directly; all are final and fixed at build.
     */
    final Context context;
    final Uri uri;
    final int streamType;
    final boolean looping;

    private PlayConfig(Builder builder) {
        context = builder.context;
        uri = builder.uri;
        streamType = builder.streamType;
        looping = builder.looping;
    }

    /**
     * The builder's constructor is private, so this is the only way in.
     */
    public static Builder uri(Context context, Uri uri) {
        return new Builder(context, uri);
    }

    public static class Builder {
        private final Context context;
        private final Uri uri;
        /**
         * Defaults apply when not set: the music stream and a single play without looping.
         */
        private int streamType = AudioManager.STREAM_MUSIC;
        private boolean looping;

        private Builder(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        public Builder streamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder looping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
