/*
 * Replays locations from a LogSource on its own Looper thread. start creates the thread, pausing
 * it first if asked, and the thread posts itself a repeating update message. Each update asks the
 * source to fill a Location, sends it to the listener, and waits however many milliseconds the
 * source returned. pause and resume flip a flag that each update reads. stop, or a negative delay
 * from the source, destroys the source and ends the loop.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanotra.EML.Engine;

import java.util.concurrent.atomic.AtomicBoolean;

class LogLocationSource implements LocationSource {
    private final LogSource mSource;
    /**
     * Null until start and again after stop; start throws while it is set.
     */
    private LogProcessingThread mLogProcessingThread;

    public LogLocationSource(LogSource source) {
        assert source != null;

        mSource = source;
    }

    @Override
    public synchronized void start(Listener listener, boolean startPaused) {
        if (mLogProcessingThread != null) {
            throw new IllegalStateException("Already started");
        }

        mLogProcessingThread = new LogProcessingThread(listener);

        // Sets the flag before the thread runs, so not even the first location is sent until
        // resume.
        if (startPaused) {
            pause();
        }

        mLogProcessingThread.start();
    }

    @Override
    public synchronized void stop() {
        if (mLogProcessingThread != null) {
            mLogProcessingThread.quit();
        }

        // Clearing the field lets a later start build a fresh thread.
        mLogProcessingThread = null;
    }

    @Override
    public void resume() {
        if (mLogProcessingThread != null) {
            mLogProcessingThread.resumeSending();
        }
    }

    @Override
    public void pause() {
        if (mLogProcessingThread != null) {
            mLogProcessingThread.pauseSending();
        }
    }

    private class LogProcessingThread extends Thread {
        private final Listener mListener;
        private final AtomicBoolean mSendingPaused = new AtomicBoolean(false);
        private Looper mLooper;
        private Handler mHandler;
        /**
         * Set by quit and read in run under the same lock, so a quit that arrives before the
         * Handler exists still ends the loop.
         */
        private boolean mQuit;

        private static final int MSG_DO_UPDATE = 0;
        private static final int MSG_QUIT = 1;

        public LogProcessingThread(Listener listener) {
            super("LogProcessingThread");
            mListener = listener;
        }

        public synchronized void quit() {
            mQuit = true;

            if (mHandler != null) {
                // Drops the pending delayed update so no further location is read before MSG_QUIT
                // is handled.
                mHandler.removeMessages(MSG_DO_UPDATE);
                mHandler.sendEmptyMessage(MSG_QUIT);
            }
        }

        public synchronized void pauseSending() {
            mSendingPaused.set(true);
        }

        public synchronized void resumeSending() {
            mSendingPaused.set(false);
        }

        @Override
        public void run() {
            Engine.checkJNIThreadInit();

            // Either quit sees the Handler and posts MSG_QUIT, or this block sees mQuit and posts
            // it here.
            synchronized (this) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mHandler = new Handler(new MessageHandler());

                if (mQuit) {
                    mHandler.sendEmptyMessage(MSG_QUIT);
                } else {
                    mHandler.sendEmptyMessage(MSG_DO_UPDATE);
                }
            }

            Looper.loop();
        }

        private class MessageHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DO_UPDATE: {
                        int waitTime;
                        Location location = null;
                        boolean sendingPaused = mSendingPaused.get();

                        if (!sendingPaused) {
                            location = new Location("Log");
                            // The return value is the delay in milliseconds before the next
                            // update, and a negative value ends playback. For example, 200 sends
                            // this location and schedules the next read 200 ms later.
                            waitTime = mSource.processMessage(location);
                        } else {
                            // While paused the source is not read; the thread polls once a second
                            // for a resume.
                            waitTime = 1000;
                        }

                        if (waitTime >= 0) {
                            if (!sendingPaused) {
                                mListener.onNewLocation(LocationSourceType.LOG, location);
                            }

                            mHandler.sendEmptyMessageDelayed(MSG_DO_UPDATE, waitTime);
                        } else {
                            mSource.destroy();
                            mLooper.quit();
                        }
                        break;
                    }

                    case MSG_QUIT: {
                        mSource.destroy();
                        mLooper.quit();
                        break;
                    }

                    default:
                        assert false;
                }

                return false;
            }
        }
    }
}
