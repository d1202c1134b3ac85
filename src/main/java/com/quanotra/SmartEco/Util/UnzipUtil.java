/*
 * Extracts a zip archive into a destination directory on a new background thread and reports the
 * outcome to a listener. startUnzipFile creates an UnpackTask for each call. That task's run
 * optionally deletes the destination tree, opens the archive and writes each entry through
 * unpackAll and unzipToFile. It then calls notifySuccess, or notifyFailure on any IOException
 * including ZipException. Both notifications are posted to the Handler when one was given,
 * otherwise they run on the worker thread itself. The Handler and listener are fixed at
 * construction and shared by every task this instance starts.
 */
package com.quanotra.SmartEco.Util;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnzipUtil
{
    //
    // Constants
    //

    private static final String TAG = UnzipUtil.class.getSimpleName();

    //
    // Fields
    //

    private Handler mHandler;
    /**
     * May be null, in which case extraction still runs but no callback is made.
     */
    private IUnzipProgressListener mListener;

    //
    // Constructors
    //

    public UnzipUtil(Handler handler, IUnzipProgressListener listener)
    {
        mHandler = handler;
        mListener = listener;
    }

    //
    // Interface
    //

    public void startUnzipFile(File zipFile, File destDirectory, boolean clearDestinationFirst)
    {
        // Returns at once; each call starts its own thread, so two calls for the same destination
        // run concurrently.
        UnpackTask unzipThread = new UnpackTask(zipFile, destDirectory, clearDestinationFirst);
        unzipThread.start();
    }

    //
    // Unpacking tasks
    //

    private class UnpackTask extends Thread
    {
        private final File mZipFile;
        private final File mDestDirectory;
        private final boolean mClearDest;

        UnpackTask(File zipFile, File destDirectory, boolean clearDest)
        {
            mZipFile = zipFile;
            mDestDirectory = destDirectory;
            mClearDest = clearDest;
        }

        @Override
        public void run()
        {
            Logger.v(TAG, "UnpackTask running");

            ZipFile zipToInstall = null;
            try
            {
                // Deletion happens before the archive is opened, so the destination is removed
                // even when the zip then turns out to be unreadable.
                if (mClearDest)
                {
                    // Remove previous files and directories
                    deleteIfExists(mDestDirectory);
                }

                zipToInstall = new ZipFile(mZipFile);
                unpackAll(zipToInstall);
                notifySuccess();
            }
            catch (ZipException e)
            {
                // ZipException is a subclass of IOException, so this handler must come before the
                // general one; it also receives the rejection thrown by unpackAll for entries that
                // resolve outside the destination.
                Logger.e(TAG, "Problem reading zip file: " + e.getMessage());
                notifyFailure();
            }
            catch (IOException e)
            {
                Logger.e(TAG, "Exception while unpacking the installer: " + e.getMessage());
                notifyFailure();
            }
            finally
            {
                // zipToInstall is still null if deletion or the ZipFile constructor threw, and
                // then there is nothing to close.
                if (zipToInstall != null)
                {
                    try
                    {
                        zipToInstall.close();
                    }
                    catch (IOException e)
                    {
                        Logger.e(TAG, "Error closing zip file: " + e.getMessage());
                    }
                }
            }

            Logger.v(TAG, "UnpackTask finished");
        }

        private void notifySuccess()
        {
            if (mListener != null)
            {
                Logger.v(TAG, "Notifying listener");
                Runnable notifyListenerRunnable = new Runnable()
                {
                    public void run()
                    {
                        mListener.onCompletion(mZipFile, mDestDirectory);
                    }
                };

                // With a Handler the callback runs later on that Handler's thread; without one it
                // runs synchronously on this worker thread before run returns.
                if (mHandler != null)
                    mHandler.post(notifyListenerRunnable);
                else
                    notifyListenerRunnable.run();
            }
        }

        private void notifyFailure()
        {
            if (mListener != null)
            {
                Runnable notifyListenerRunnable = new Runnable()
                {
                    public void run()
                    {
                        mListener.onFailure(mZipFile, mDestDirectory);
                    }
                };

                if (mHandler != null)
                    mHandler.post(notifyListenerRunnable);
                else
                    notifyListenerRunnable.run();
            }
        }

        private void unpackAll(ZipFile zipToInstall) throws ZipException, IOException
        {
            Logger.v(TAG, "Looking for installer inside the zip");

            // Canonical form resolves ".." segments and symbolic links, so the containment check
            // below compares real locations.
            String destPath = mDestDirectory.getCanonicalPath();

            // Extract all files
            Enumeration< ? extends ZipEntry> entries = zipToInstall.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();

                File newFile = new File(mDestDirectory, entry.getName());

                // Refuse entries that would end up outside the destination directory
                String newPath = newFile.getCanonicalPath();
                // An entry must resolve to the destination itself or lie beneath it. The separator
                // is appended so that a sibling such as "/data/out2" does not count as inside
                // "/data/out". For example, an entry named "../x" under "/data/out" resolves to
                // "/data/x" and is rejected. That aborts the whole extraction, and entries already
                // written stay in place.
                if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator))
                {
                    throw new ZipException("Entry outside destination directory: " + entry.getName());
                }

                if (entry.isDirectory())
                {
                    newFile.mkdirs();
                }
                else
                {
                    // Parent directories are created here, since an archive may omit directory
                    // entries or the destination may have been cleared.
                    newFile.getParentFile().mkdirs();
                    unzipToFile(zipToInstall, entry, newFile);
                }
            }
        }

        /**
         * Copies one entry's bytes to outFile in 1024-byte chunks, overwriting any existing file.
         * The input stream is opened before the try so that it is still closed in the finally when
         * creating the output file throws.
         */
        private void unzipToFile(ZipFile zipFile, ZipEntry zipEntry, File outFile) throws ZipException, IOException
        {
            BufferedInputStream bistream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            BufferedOutputStream ostream = null;
            try
            {
                ostream = new BufferedOutputStream(new FileOutputStream(outFile));
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the entry; any other count, including a short one,
                // is written exactly as read.
                int len = -1;
                while ((len = bistream.read(buffer)) != -1)
                {
                    ostream.write(buffer, 0, len);
                }
            }
            finally
            {
                bistream.close();
                if (ostream != null)
                    ostream.close();
            }
        }
    }

    //
    // Helper methods
    //

    private void deleteIfExists(File file)
    {
        // Recurses depth-first so each directory is emptied before its own delete. A path that
        // does not exist is left alone, since isDirectory returns false and delete has nothing to
        // remove.
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteIfExists(child);
            }
        }

        file.delete();
    }

    //
    // Interface definition
    //

    public static interface IUnzipProgressListener
    {
        /**
         * Called once per failed task, with the same two files that were passed to startUnzipFile.
         */
        void onFailure(File zipFile, File destDirectory);

        /**
         * Called once after every entry has been written and before the archive is closed.
         */
        void onCompletion(File zipFile, File destDirectory);
    }
}
