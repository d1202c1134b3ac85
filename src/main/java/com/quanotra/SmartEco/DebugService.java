package com.quanotra.SmartEco;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The intention of this service is to read Android log (via logcat) and
 * send it into a file.
 * 
 * The service also copies the ANR traces file into the debug log
 * whenever the ANR observer sees it written.
 */
public final class DebugService extends Service implements Runnable
{
  /**
   * A logging tag to use.
   */
  private static final String LOG_TAG = DebugService.class.getSimpleName();
  
  /**
   * Allows the creator of this service to specify base path for the log files.
   * (Type: String)
   */
  public static final String INTENT_PARAMETER_DIRECTORY = "DebugService.directory";
  
  /**
   * Allows the creator of this service to specify the file name to be used for 
   * the log files.
   * (Type: String)
   */
  public static final String INTENT_PARAMETER_FILENAME = "DebugService.filename"; 
  
  /**
   * The job is done in a separated thread.
   */
  private Thread mThread;
  /**
   * This object is accessed by a service thread, and signals the thread
   * when it is time to terminate. 
   */
  private AtomicBoolean mExit;
  
  /**
   * The traces file is watched through its directory; this full path is used only to read the
   * file.
   */
  private static final String ANR_TRACES_FILE_PATH = "/data/anr/traces.txt";
  private static final String ANR_TRACES_DIR = "/data/anr";
  private static final String ANR_TRACES_FILE_NAME = "traces.txt";
  
  /**
   * A path to which the service is writing logs.
   */
  private String mLogPath;
  
  /**
   * Observes the above traces.txt file 
   */
  private final FileObserver mANRObserver = new FileObserver(ANR_TRACES_DIR, 
      FileObserver.CLOSE_WRITE)
  { 
    @Override
    public void onEvent(int event, String path) 
    {
      // The path is relative to the watched directory and may be null, so only the traces file
      // itself sets the flag.
      if(path != null && path.equals(ANR_TRACES_FILE_NAME))
      {
        // This runs on the observer's thread. The logging thread reads and clears this flag.
        mANRTracesModified.set(true);
      }
    }
  };
  
  /**
   * Set to true if mANRObserver sees the ANR traces file been written.
   */
  private AtomicBoolean mANRTracesModified;
  
  public DebugService()
  {
    mANRTracesModified = new AtomicBoolean(false);
    mExit = new AtomicBoolean(false);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.d(LOG_TAG, "Debug Service Created.");
  }
  
  @Override
  public void onDestroy()
  {
    Log.d(LOG_TAG, "Debug Service Destroyed.");
    
    stopThread();
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    
    // Android restarts a sticky service with a null intent. No log path is known then, so nothing
    // starts.
    if (intent == null) return START_STICKY_COMPATIBILITY;
    
    Log.d(LOG_TAG, "Debug Service Started.");
    
    String logDirectory = intent.hasExtra(INTENT_PARAMETER_DIRECTORY) ? 
        intent.getExtras().getString(INTENT_PARAMETER_DIRECTORY) : "";    
    String logFilename = intent.hasExtra(INTENT_PARAMETER_FILENAME) ?
        intent.getExtras().getString(INTENT_PARAMETER_FILENAME) : "debug.txt";
    
    // This is null unless the file name has exactly one name part and one extension. In that case
    // the service stays idle.
    mLogPath = getLogFilePath(logDirectory, logFilename);
    
    if (mLogPath != null)
    {      
      startThread();
    }
    
    return START_STICKY;
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  public synchronized void startThread()
  {
    // There is one logging thread per service instance. Later start commands leave it running as
    // it is.
    if (mThread == null)
    {
      mThread  = new Thread(this, "DebugService");
      mThread.setDaemon(true);
      mThread.start();
      
      mANRObserver.startWatching();       
    }
  }
  
  public synchronized void stopThread()
  {
    if (mThread != null)
    {
      // The flag is checked only between log lines, so the thread may keep going until logcat
      // emits another line.
      mExit.set(true);
      mThread.interrupt();
      
      mANRObserver.stopWatching();      
    }
  }
  
  /**
   * Composes path of the log file based on a given log file name and the
   * current date and time.
   * 
   * @param directory Base directory for the log file.
   * @param filePrefix File name with a single extension. 
   * @return The log file path, or null if the file name does not consist
   * of exactly a name and an extension.
   */
  private static String getLogFilePath(String directory, String filePrefix)
  {
    String path = null;
    // split drops trailing empty parts: "debug.txt" gives 2, "a.b.txt" gives 3 and "debug." gives
    // 1, so only the first yields a path.
    String[] filenameBits = filePrefix.split("\\.");
    switch(filenameBits.length)
    {
    case 2:
      // The name and extension are quoted literals. "debug.txt" becomes the pattern
      // '/debug-'yyyy-MM-dd_HH-mm-ss'.txt', so each start gets its own timestamped file.
      SimpleDateFormat df = new SimpleDateFormat(
          "'/" + filenameBits[0] + "-'yyyy-MM-dd_HH-mm-ss'." + filenameBits[1] + "'");     
      path = directory + df.format(new Date());
      break;
    }
    
    return path;
  }

  
  public void run()
  {
    Log.d(LOG_TAG, "Debug thread started " +
    		           "saving logs to: " + mLogPath);
    
    Process process = null;
    try
    {
      OutputStream writer = new FileOutputStream(new File(mLogPath));
      try
      {
        final String[] commandLine = { "/system/bin/logcat", "-v", "threadtime" };
        
        process = Runtime.getRuntime().exec(commandLine);
        BufferedReader bf = new BufferedReader(
            new InputStreamReader(process.getInputStream()), 8192);   
        
        try
        {
          while(!mExit.get()) 
          {
            String buf = bf.readLine();
            
            // Null means logcat's output has ended. The loop polls every second until exit, and an
            // interrupt during the sleep ends the thread through the catch below.
            if(buf == null)
            {
              Thread.sleep(1000);
              continue;
            }
            
            writer.write(buf.getBytes());
            writer.write("\n".getBytes());//Add newline
            
            // Traces are copied only after a log line is written. getAndSet clears the flag, so
            // several writes between two lines produce a single copy.
            if(mANRTracesModified.getAndSet(false))
            {
              BufferedInputStream reader;
              try
              {
                reader = new BufferedInputStream(
                    new FileInputStream(ANR_TRACES_FILE_PATH));
              }
              catch(FileNotFoundException e)
              {
                Log.d(LOG_TAG, "ANRTraces: cannot open " + ANR_TRACES_FILE_PATH, e);
                continue;
              }
              
              try
              {
                String msgStr = "ANRTraces: Contents of " + ANR_TRACES_FILE_PATH + " changed:\n";
                writer.write(msgStr.getBytes());
                
                final byte[] buffer = new byte[1024];
                int bytesRead = 0;
                
                while((bytesRead = reader.read(buffer)) != -1)
                  writer.write(buffer, 0 /* offset */, bytesRead); 
                
                Log.d(LOG_TAG, "ANRTraces: file Modified, appended to debug txt");
                
                msgStr = "ANRTraces: EOF of " + ANR_TRACES_FILE_PATH + "\n";
                writer.write(msgStr.getBytes());       
              }
              finally
              {
                reader.close();
              }
            }
          }
          
          Log.d(LOG_TAG, "Exiting debug thread");
        }
        finally
        {
          bf.close();
        }
      }
      finally
      {
        writer.close();
      }
    }
    catch(Exception e)
    {
      Log.d(LOG_TAG, "Debug service thread finished with error.", e);
    }
    finally
    {
      // Stops the logcat child process so it does not outlive this thread.
      if (process != null)
      {
        process.destroy();
      }
      if (mANRObserver != null)
      {
        mANRObserver.stopWatching();
      }
    }
  }
}
