/*
 * Repeats one fixed Location to a listener once a second, tagged as a manual source, from its own
 * Looper thread. start builds the thread, pausing it first if asked, and the thread posts itself
 * an update message. Unless sending is paused, each update stamps the location with the current
 * time and sends it, then schedules the next update 1000 ms later. stop posts a quit message that
 * ends the loop, and pause and resume flip a flag checked on each update.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanotra.EML.Engine;

import java.util.concurrent.atomic.AtomicBoolean;

class StaticLocationSource implements LocationSource {
    /**
     * The same object is handed to the listener every second, and its time is overwritten in place
     * on each send.
     */
    private final Location mLocation;
    private StaticProcessingThread mStaticProcessingThread;

    public StaticLocationSource(Location location) {
        mLocation = location;
    }

    @Override
    public synchronized void start(Listener listener, boolean startPaused) {
        if (mStaticProcessingThread != null) {
            throw new IllegalStateException("Already started");
        }

        mStaticProcessingThread = new StaticProcessingThread(listener);

        if (startPaused) {
            // Sets the flag before the thread starts, so even the first update is held back.
            pause();
        }

        mStaticProcessingThread.start();
    }

    @Override
    public synchronized void stop() {
        if (mStaticProcessingThread != null) {
            mStaticProcessingThread.quit();
        }

        // Clearing the field allows a later start to create a new thread.
        mStaticProcessingThread = null;
    }

    @Override
    public void resume() {
        if (mStaticProcessingThread != null) {
            mStaticProcessingThread.resumeSending();
        }
    }

    @Override
    public void pause() {
        if (mStaticProcessingThread != null) {
            mStaticProcessingThread.pauseSending();
        }
    }

    private class StaticProcessingThread extends Thread {
        private final Listener mListener;
        private Looper mLooper;
        private Handler mHandler;
        private boolean mQuit;
        private final AtomicBoolean mSendingPaused = new AtomicBoolean(false);

        private static final int MSG_DO_UPDATE = 0;
        private static final int MSG_QUIT = 1;

        public StaticProcessingThread(Listener listener) {
            super("StaticProcessingThread");
            mListener = listener;
        }

        public synchronized void quit() {
            mQuit = true;

            if (mHandler != null) {
                // Removes the pending one-second update so the loop ends without another send.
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

            // Shares the lock with quit, so a stop issued before the Handler exists is seen here
            // as mQuit and turned into MSG_QUIT.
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
                        if (!mSendingPaused.get()) {
                            mLocation.setTime(System.currentTimeMillis()); // Give it a current timestamp
                            mListener.onNewLocation(LocationSourceType.MANUAL, mLocation);
                        }

                        // Scheduled even while paused, so the loop keeps ticking and sending
                        // restarts within about a second of resume.
                        mHandler.sendEmptyMessageDelayed(MSG_DO_UPDATE, 1000);
                        break;
                    }

                    case MSG_QUIT: {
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
