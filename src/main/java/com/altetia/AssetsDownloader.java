/*
 * Downloads one URL into a file on an AsyncTask worker thread and reports the outcome to the
 * activity through SetTheHogCopyResult: 1 when the copy ends, 0 on an IOException, -1 when
 * cancelled. Cancelling the progress dialog reaches onCancel, which cancels the task, and
 * AsyncTask then runs onCancelled instead of onPostExecute.
 */
package com.altetia;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AssetsDownloader extends AsyncTask<Void, Void, Integer> implements DialogInterface.OnCancelListener {
  GL2JNIActivity mActivity;
  File mFile;
  String mUrlName;
  /**
   * Bytes written so far. The worker thread adds each chunk's size to it, and SetTotalWork can
   * preset it.
   */
  long mTotalWork = 0;

  public AssetsDownloader(GL2JNIActivity activity, File file, String url)
  {
    mActivity = activity;
    mFile = file;
    mUrlName = url;
  }

  public void SetTotalWork(long work)
  {
    mTotalWork = work;
  }

  public long GetTotalWork()
  {
    return mTotalWork;
  }

  @Override protected void onPreExecute()
  {
    mActivity.GetTheProgressDialog();
  }

  @Override protected Integer doInBackground(Void... params)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(mUrlName).openConnection();
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(mFile))
      {
        byte[] buffer = new byte[65536];
        int count;

        // isCancelled is checked before each read of up to 64 KiB, so a cancel stops the copy at
        // the next chunk; a read of -1 at end of stream also ends the loop.
        while (!isCancelled() && (count = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, count);
          mTotalWork += count;
        }
      }
      connection.disconnect();
      return 1;
    }
    catch (IOException e)
    {
      return 0;
    }
  }

  @Override protected void onPostExecute(Integer result)
  {
    mActivity.GetTheProgressDialog().dismiss();
    mActivity.SetTheHogCopyResult(result);
  }

  @Override protected void onCancelled()
  {
    // Removes the partly written file so that no truncated package stays behind.
    mFile.delete();
    mActivity.SetTheHogCopyResult(-1);
  }

  public void onCancel(DialogInterface dialog)
  {
    cancel(true);
  }
}
