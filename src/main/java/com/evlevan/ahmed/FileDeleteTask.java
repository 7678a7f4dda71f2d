package com.evlevan.ahmed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute() off the main thread and tells the listener, on
 * the main thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteResultListener
  {
    void onResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    for (String path : paths)
      success &= new File(path).delete();
    // With no paths, the result is true.
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (listener != null)
      listener.onResult(success);
  }
}
