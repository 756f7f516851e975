/*
 * Holds an ad's listeners and delivers lifecycle and custom events by posting Runnables to a
 * Handler, so every callback runs later on the Looper thread that created the dispatcher. A custom
 * event goes to the listener registered under its name, otherwise to the default listener. Each
 * callback is wrapped so a throwing listener only logs a warning. The opened flag pairs
 * notifyOpened with a single notifyClosed.
 */
package com.xy.sdk;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 事件分发器
 */
final class EventDispatcher {
    // 事件用于主动通知渲染过程的情况
    private Listener listener;
    // 事件用于接收用户自定义消息
    private DefaultCustomListener defaultListener;
    /**
     * A concurrent map, so listeners can be added or removed from other threads while posted
     * Runnables read it.
     */
    private Map<String, CustomListener> customListeners = new ConcurrentHashMap<String, CustomListener>();

    /**
     * Set by notifyOpened and cleared by notifyClosed, so onClosed is delivered only after an
     * open.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    /**
     * new Handler() binds to the Looper of the constructing thread, so the dispatcher must be
     * created on a thread that has one.
     */
    private final Handler handler = new Handler();

    Listener getListener() {
        return listener;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    DefaultCustomListener getDefaultListener() {
        return defaultListener;
    }

    void setDefaultListener(DefaultCustomListener defaultListener) {
        this.defaultListener = defaultListener;
    }

    CustomListener getCustomListener(String name) {
        return customListeners.get(name);
    }

    void putCustomListener(String name, CustomListener listener) {
        customListeners.put(name, listener);
    }

    void removeCustomListener(String name) {
        customListeners.remove(name);
    }

    void clearCustomListeners() {
        customListeners.clear();
    }

    /**
     * The listener is looked up when the Runnable runs, not when posted, so a listener added or
     * removed in between decides who receives the event. A named listener takes precedence; the
     * default listener receives both the name and the data.
     */
    void dispatchCustomEvent(final String name, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomListener custom = getCustomListener(name);
                    if (custom != null) {
                        custom.on(data);
                    } else if (defaultListener != null) {
                        defaultListener.on(name, data);
                    }
                } catch (Throwable t) {
                    SdkLogger.warn("CustomListener", t);
                }
            }
        });
    }

    void notifyRendered() {
        // The null check happens at call time, but the listener field is read again when the
        // Runnable runs, so a listener replaced in between is the one called.
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onRendered();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onRendered", t);
                }
            }
        });
    }

    void notifyImpressionFinished() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onImpressionFinished();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onImpressionFinished", t);
                }
            }
        });
    }

    void notifyImpressionFailed() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onImpressionFailed();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onImpressionFailed", t);
                }
            }
        });
    }

    void notifyImpressionReceivedError(final int adType, final String error) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onImpressionReceivedError(adType, error);
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onImpressionReceivedError", t);
                }
            }
        });
    }

    void notifyLoaded() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onLoaded();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onLoaded", t);
                }
            }
        });
    }

    void notifyFailedToLoad(final Exception e) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onFailedToLoad(e);
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onFailedToLoad", t);
                }
            }
        });
    }

    void notifyClicked() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onClicked();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onClicked", t);
                }
            }
        });
    }

    void notifyLeftApplication() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onLeftApplication();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onLeftApplication", t);
                }
            }
        });
    }

    void notifyOpened() {
        if (listener == null) {
            return;
        }

        // The flag is set before posting, so a notifyClosed that follows immediately already sees
        // the open.
        opened.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onOpened();
                } catch (Throwable t) {
                    SdkLogger.warn("Listener.onOpened", t);
                }
            }
        });
    }

    void notifyClosed() {
        // compareAndSet lets exactly one close through per open, e.g. open then two closes
        // delivers one onClosed, and a close without an open delivers none. When the listener was
        // null at open time, the flag was never set, so the close is also skipped.
        if (listener != null && opened.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onClosed();
                    } catch (Throwable t) {
                        SdkLogger.warn("Listener.onClosed", t);
                    }
                }
            });
        }
    }
}
