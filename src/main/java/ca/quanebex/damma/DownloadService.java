/*
 * Downloads a zip from the URL held in the shared GlobalsLib application object, unzips it into
 * Resources/<gradeName> under the external files directory, and reports the outcome through flags
 * on that same object. onStartCommand runs startDownloadProcess, which checks free space, removes
 * any leftover zip, then streams the file on a worker thread; on success a second worker unzips it
 * and updates the downloaded entries. Every path ends in stopDownloadService, which drops the head
 * of downloadList and either stops the service or polls on the main thread until the downloading
 * flag is set again before starting the next item.
 */
package ca.quanebex.damma;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service
{
  /**
   * Set from the application context in onCreate; holds the current download's parameters and the
   * progress and status flags this service writes.
   */
  private GlobalsLib Globals;

  public DownloadService()
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public void onCreate()
  {
    Globals = (GlobalsLib) getApplicationContext();
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startDownloadProcess();
    // START_NOT_STICKY means the system does not recreate the service after its process is killed.
    return START_NOT_STICKY;
  }

  public void startDownloadProcess()
  {
    System.out.println("startDownloadProcess");
    // On failure CheckStorageSpace has already called stopDownloadService, so this only returns.
    if ( ! CheckStorageSpace())
      return;
    File zip_file = new File(getExternalFilesDir(null), Globals.zip_filename);
    if ( zip_file.exists() )
    {
      if (zip_file.delete())
        System.out.printf(Locale.getDefault(), "delete zip file %s%n", Globals.zip_filename);
    }
    AsyncDownloadZipFileFromURL(Globals.url);
  }

  public boolean CheckStorageSpace()
  {
    File pathname = getExternalFilesDir(null);
    assert pathname != null;
    StatFs stat = new StatFs(pathname.getPath());
    long bytesAvailable;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    else
      bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
    // Integer division to whole megabytes, e.g. 1,572,864 bytes gives 1.
    long megAvailable = bytesAvailable/1048576L;

    // The cast applies to the summed doubles before dividing, so the need is truncated to whole
    // MB; e.g. 3,000,000 + 1,000,000 bytes gives 3.
    long downloadSpaceMB = (long) (Globals.package_size + Globals.package_zip_size)/1048576L;
    if ( megAvailable < downloadSpaceMB )
    {
      stopDownloadService("storage_size_error");
      return false;
    }
    return true;
  }

  public void AsyncDownloadZipFileFromURL(final String urlStr)
  {
    // A new pool per call; shutdown below lets the submitted task finish, then the threads end.
    final ExecutorService executor = Executors.newFixedThreadPool(10);
    executor.execute(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          URL url = new URL(urlStr);
          HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setReadTimeout(300*1000);
          urlConnection.setUseCaches(true);
          urlConnection.connect();
          BufferedInputStream input = new BufferedInputStream(url.openStream(), 8192);

          // externalFilesDir() is joined directly to the name, so it is expected to end with a
          // path separator.
          String zipFile = Globals.externalFilesDir() + Globals.zip_filename;
          final OutputStream output = new FileOutputStream(zipFile);

          byte data[] = new byte[1024];
          int count;
          double total= 0;
          while ((count = input.read(data)) != -1)
          {
            output.write(data, 0, count);
            total += count;

            // Progress reaches 90 when total equals package_zip_size; e.g. 524,288 of 1,048,576
            // bytes gives 45. JSON zip downloads report no progress.
            if ( ! Globals.download_json_zip_file)
              Globals.downloadProgress = (int) (90*total/Globals.package_zip_size);
          }

          input.close();
          urlConnection.disconnect();
          output.flush();
          output.close();

          // Unzipping starts only after the output is flushed and closed, so the extractor reads
          // the complete file.
          doUnzipFile();
          System.out.println("After doUnzipFile");
        }
        catch (final IOException e)
        {
          System.out.println("Downloading Error: " + e.getLocalizedMessage());
          e.printStackTrace();
          // A failed JSON zip download passes an empty message, so no error flag is raised;
          // package downloads report download_error.
          if (Globals.download_json_zip_file)
            stopDownloadService("");
          else
            stopDownloadService("download_error");
        }
      }
    });
    executor.shutdown();
  }

  private void doUnzipFile()
  {
    final ExecutorService executor = Executors.newFixedThreadPool(10);
    executor.execute(new Runnable() {
      @Override
      public void run()
      {
        String filename = Globals.externalFilesDir() + Globals.zip_filename;
        String destinationPath = Globals.externalFilesDir() + "Resources/" + Globals.gradeName;
        if ( Globals.unzip(filename,destinationPath) )
        {
          // Only package downloads record themselves as downloaded; modify_in_Damma_json selects
          // which entry is updated.
          if ( ! Globals.download_json_zip_file)
          {
            if ( Globals.modify_in_Damma_json)
              Globals.Modify_AssetsDownloadedEntry();
            else
              Globals.Modify_PackageDownloadedEntry();
          }
          stopDownloadService("");
        }
        else  // ZIP error
          stopDownloadService("download_error");

        // The zip is deleted whether the unzip succeeded or failed.
        File file = new File(filename);
        if ( file.delete() )
          System.out.println("zip File deleted");

      }
    });
    executor.shutdown();
  }

  /**
   * Ends the current item: an empty msg means success, while any other text is stored as
   * downloadMsg and raises the error stop flag.
   */
  public void stopDownloadService(String msg)
  {
    System.out.println("stopDownloadService Start");

    if ( ! msg.isEmpty())
    {
      Globals.downloadMsg = msg;
      Globals.stopYoyoAppTimerWithError = true;
    }
    else if ( ! Globals.download_json_zip_file)
    {
      Globals.stopYoyoAppTimer = true;
    }

    // When no subject, level or package is set (-1 sentinels), checkForNewDammaUpdate runs again
    // and its result is stored.
    if ( Globals.subject.isEmpty() && (Globals.level == -1) && (Globals.packageIndex == -1))
    {
      Globals.newDammaVersion = Globals.checkForNewDammaUpdate();
    }

    // The finished item must be at index 0 of a non-empty list; the service stops when the list
    // empties or the counter reaches exactly 5, e.g. counter 4 with 3 queued becomes 5 and stops
    // with 2 left.
    Globals.downloadCounter++;
    Globals.downloadList.remove(0);

    if ((Globals.downloadList.size() == 0) || (Globals.downloadCounter == 5))
    {
      Globals.serviceIsActive = false;
      stopSelf();
    }
    else
      new Handler(Looper.getMainLooper()).postDelayed(mRunnable, 500);

    // Cleared after the poll is scheduled; mRunnable runs at least 500 ms later, sees false and
    // keeps polling until downloading is set again elsewhere.
    Globals.downloading = false;
    Globals.subject_json_filename = "";

    System.out.println("stopDownloadService End");
  }

  /**
   * Main-thread poll every 100 ms; once downloading is true it starts the next download from the
   * current Globals values.
   */
  public Runnable mRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if ( Globals.downloading )
      {
        startDownloadProcess();
      }
      else
        new Handler(Looper.getMainLooper()).postDelayed(mRunnable, 100);
    }
  };
}
