// Stand-in for org.webrtc.EglBase (see VideoSink.java). No video is rendered, so there is no EGL
// context; the type only travels through the SDK's media setup, where null is passed.
package org.webrtc;

public interface EglBase {
}
