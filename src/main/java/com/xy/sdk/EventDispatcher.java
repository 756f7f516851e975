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
    private Map<String, CustomListener> customListeners = new ConcurrentHashMap<String, CustomListener>();

    private AtomicBoolean opened = new AtomicBoolean(false);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("CustomListener", _t);
                }
            }
        });
    }

    void notifyRendered() {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onRendered();
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onRendered", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onImpressionFinished", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onImpressionFailed", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onImpressionReceivedError", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onLoaded", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onFailedToLoad", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onClicked", _t);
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
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onLeftApplication", _t);
                }
            }
        });
    }

    void notifyOpened() {
        if (listener == null) {
            return;
        }

        opened.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onOpened();
                } catch (Throwable _t) {
                    SdkLogger.warn("Listener.onOpened", _t);
                }
            }
        });
    }

    void notifyClosed() {
        if (listener != null && opened.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onClosed();
                    } catch (Throwable _t) {
                        SdkLogger.warn("Listener.onClosed", _t);
                    }
                }
            });
        }
    }
}
