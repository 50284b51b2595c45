// Stand-in for org.webrtc.VideoFrame (see VideoSink.java). No video is produced, so no frame is ever
// made; the SDK only hands the type on to a VideoSink.
package org.webrtc;

public class VideoFrame {
}
