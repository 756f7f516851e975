/*
 * Controls and observes the first video element of a page in a WebView. Commands go out as
 * javascript: URLs, and page scripts report events back through a private object registered as a
 * JavaScript interface under triggerName. Each callback updates the volatile playing and ended
 * flags and the shared Metadata, fires ad trackers from the landing data when it is set, and posts
 * the matching VideoListener call to the WebView's thread. Metadata is created once from the
 * page's load report, and later events change its type, status, volume and time fields.
 */
package com.xy.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoController {

    final static String triggerName = StringResolver.resolve("");

    private final WebView webView;
    private final Trigger trigger;
    private AdResponse landingData;

    /**
     * Volatile because JavaScript interface methods run on a WebView background thread, while the
     * getters may be called from the UI thread.
     */
    private volatile boolean playing, ended;

    VideoController(WebView webView) {
        this.webView = webView;
        this.trigger = new Trigger();
        this.playing = false;
        this.ended = false;

        // The interface becomes visible to pages loaded after this call, so the controller should
        // exist before the page loads.
        webView.addJavascriptInterface(trigger, triggerName);
    }

    void setLandingData(AdResponse landingData) {
        this.landingData = landingData;
    }

    public boolean hasVideo() {
        // False until setLandingData supplies a response that reports a video.
        return this.landingData != null && this.landingData.hasVideo();
    }

    public void play() {
        // Acts on the first video element only and does nothing when the page has none.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].play();");
    }

    public void pause() {
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].pause();");
    }

    public void mute(boolean value) {
        // The boolean is written into the script as true or false.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].muted = " + value + ";");
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isEnded() {
        return ended;
    }

    public VideoListener getVideoListener() {
        return trigger.listener;
    }

    public void setVideoListener(VideoListener listener) {
        trigger.listener = listener;
    }

    public Metadata getMetadata() {
        return trigger.metadata;
    }

    /**
     * Receives the page's script calls; its methods run off the UI thread, which is why listener
     * calls are posted to the WebView.
     */
    private class Trigger {

        private VideoListener listener;
        private Metadata metadata;

        @JavascriptInterface
        public void callOnVideoLoad(String metadata) {
            // Only the first successful load report is kept. If parsing fails, metadata stays
            // null, the next report tries again, and the listener is still told with null.
            if (this.metadata != null) {
                return;
            }

            try {
                this.metadata = new Metadata(metadata);
            }
            catch (JSONException e) {
                SdkLogger.error("Video Metadata", e);
            }

            if (listener != null) {
                try {
                    // The listener is checked now but read again when the runnable runs on the UI
                    // thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoLoad(Trigger.this.metadata);
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoLoad", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoStart() {
            playing = true;
            ended = false;

            if (landingData != null) {
                // Start fires the begin trackers; plain play events do not.
                landingData.fireTrackers("video_play_begin_trackers");
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoStart();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoStart", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoPlay() {
            playing = true;
            ended = false;
            if (metadata != null) {
                // A play event marks the metadata as neither loading nor failed.
                metadata.status = Metadata.STATUS_NORMAL;
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoPlay();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoPlay", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoPause() {
            playing = false;
            if (metadata != null) {
                // After a pause, the trackers that later receive this metadata see a continued
                // play rather than a first play.
                metadata.type = Metadata.TYPE_CONTINUE_PLAY;
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoPause();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoPause", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoEnd() {
            playing = false;
            ended = true;
            if (metadata != null) {
                // Example: the first end sets ended; if the video plays again and ends a second
                // time, type becomes TYPE_REPLAY before the end trackers fire.
                if (metadata.ended) {
                    metadata.type = Metadata.TYPE_REPLAY;
                }
                metadata.ended = true;
            }

            if (landingData != null) {
                // The trackers receive metadata, which is null if no load report parsed.
                landingData.fireVideoTrackers("video_play_ended_trackers", metadata);
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoEnd();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoEnd", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoVolumeChange(final double volume, final boolean muted) {
            if (metadata != null) {
                // Recorded only once metadata exists; earlier volume changes still reach the
                // listener but are not stored.
                metadata.volume = volume;
                metadata.muted = muted;
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoVolumeChange(volume, muted);
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoVolumeChange", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoTimeUpdate(final double currentTime, final double duration) {
            // Every time update counts as playing, which can set the flag again after a pause
            // event.
            playing = true;
            ended = false;
            if (metadata != null) {
                metadata.currentTime = currentTime;
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoTimeUpdate(currentTime, duration);
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoTimeUpdate", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoError() {
            playing = false;
            if (metadata != null) {
                metadata.status = Metadata.STATUS_ERROR;
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoError();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoError", t);
                }
            }
        }

        @JavascriptInterface
        public void callOnVideoBreak() {
            playing = false;
            // Break fires its own trackers and leaves ended unchanged.
            if (landingData != null) {
                landingData.fireVideoTrackers("video_play_break_trackers", metadata);
            }

            if (listener != null) {
                try {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoBreak();
                        }
                    });
                }
                catch (Throwable t) {
                    SdkLogger.warn("VideoListener.onVideoBreak", t);
                }
            }
        }
    }

    /**
     * Holds the video values parsed from the page's load report, plus type, status and ended
     * fields that the trigger writes directly as events arrive.
     */
    public static class Metadata {

        public static final int TYPE_FIRST_PLAY = 1;
        public static final int TYPE_CONTINUE_PLAY = 2;
        public static final int TYPE_REPLAY = 3;

        public static final int STATUS_NORMAL = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_ERROR = 2;

        private String rawJson;

        private double currentTime;
        private double duration;
        private double videoWidth, videoHeight;
        private boolean autoplay, muted;
        private double volume;

        /**
         * New metadata starts as a first play that is still loading.
         */
        private int type = TYPE_FIRST_PLAY;
        private int status = STATUS_LOADING;
        private boolean ended = false;

        Metadata(String json) throws JSONException {
            this.rawJson = json;

            // Every key is required: a missing or mistyped value throws JSONException and no
            // metadata is kept. duration, the video size and autoplay are set only here.
            JSONObject jsonObject = new JSONObject(json);

            currentTime = jsonObject.getDouble("currentTime");
            duration = jsonObject.getDouble("duration");
            videoWidth = jsonObject.getDouble("videoWidth");
            videoHeight = jsonObject.getDouble("videoHeight");
            autoplay = jsonObject.getBoolean("autoplay");
            muted = jsonObject.getBoolean("muted");
            volume = jsonObject.getDouble("volume");
        }

        public double getCurrentTime() {
            return currentTime;
        }

        public double getDuration() {
            return duration;
        }

        public double getVideoWidth() {
            return videoWidth;
        }

        public double getVideoHeight() {
            return videoHeight;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public boolean isMuted() {
            return muted;
        }

        public double getVolume() {
            return volume;
        }

        public int getType() {
            return type;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            // Returns the JSON exactly as the page reported it, not the current field values.
            return rawJson;
        }
    }

}
