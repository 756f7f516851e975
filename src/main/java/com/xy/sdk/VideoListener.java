/*
 * Declares nine callbacks for VideoController's script-driven events; VideoController posts each
 * one to the WebView's thread.
 */
package com.xy.sdk;

public interface VideoListener {
    void onVideoLoad(VideoController.Metadata metadata);
    void onVideoStart();
    void onVideoPlay();
    void onVideoPause();
    void onVideoEnd();
    void onVideoVolumeChange(double volume, boolean isMuted);
    void onVideoTimeUpdate(double currentTime, double duration);
    void onVideoError();
    void onVideoBreak();
}
