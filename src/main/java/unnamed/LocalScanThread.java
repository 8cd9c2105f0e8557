/*
 * Deletes every entry in the storage manager's temp directory on its own thread, first creating
 * the directory if it is missing. The constructor starts the thread itself, and only when file
 * connections are enabled.
 */
package unnamed;

public class LocalScanThread extends Thread
{
  private final PictureAlbumScreen owner;

  public boolean cancelled = false;

  public LocalScanThread(PictureAlbumScreen owner)
  {
    this.owner = owner;
    this.cancelled = false;
    // When file connections are disabled the thread is never started, so run and the cleanup never
    // happen.
    if (StorageManager.fileConnEnabled)
    {
      this.start();
    }
  }

  public void run()
  {
    clearTempDir();
  }

  private void clearTempDir()
  {

    String[] files = null;
    FileAccess tempDir = new FileAccess();
    try
    {
      if (tempDir.open(StorageManager.getInstance().tempDir))
      {
        // A kind other than 1 leads to a createDirectory call before the listing.
        if (tempDir.getKind() != 1)
        {
          tempDir.createDirectory();
        }
        files = tempDir.listEntries("*", false);
        if (files != null)
        {
          // cancelled is tested before each file, so setting it stops the loop after the current
          // deletion.
          for (int i = 0; i < files.length && !cancelled; i++)
          {
            FileAccess fc = new FileAccess();
            try
            {
              if (fc.open(StorageManager.getInstance().tempDir + files[i]))
              {
                fc.deleteFile();
              }
            }
            finally
            {
              if (fc != null)
              {
                fc.close();
                fc = null;
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The finally block still runs after this return, so an error message is followed by the
      // "back over" message.
      AppController.getInstance().getCanvas().onMessage("back error"+ex.toString());
      return;
    }
    finally
    {
      if (tempDir != null)
      {
        tempDir.close();
        tempDir = null;
      }
      
      AppController.getInstance().getCanvas().onMessage("back over"+System.currentTimeMillis()/1000%1000);
    }

  }

}
