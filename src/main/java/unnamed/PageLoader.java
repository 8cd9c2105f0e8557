/*
 * Runs one background job per instance against an image pager: clearing the temporary directory,
 * preloading a page of thumbnails, storing downloaded picture bytes, copying a picture to the
 * image directory, or loading one page. Each public starter records its arguments and the task
 * code, then starts the thread, so an instance serves a single job. Pictures are grouped in pages
 * of five, and results for an index outside the pager's current page are dropped. cancel and the
 * done flag stop the loops and keep results from being installed, and the pager's pending index
 * marks the tile being fetched.
 */
package unnamed;

import java.io.InputStream;

public class PageLoader extends Thread
{

	/**
	 * Volatile because cancel is called from another thread while run polls it.
	 */
	private volatile boolean cancelled;
	public boolean done;


	private int task;
	private int pageIndex;
	private int pageToLoad;
	private int slot;
	private byte[] imageData;

	private int dialogId;
	private int saveIndex;

	private final ImagePager pager;

	public void cancel()
	{
		cancelled = true;
		// Resets the pending index to -1, as the preload loop does after a cancel.
		ImagePager.setPendingIndex(pager, -1 );
	}

	PageLoader(ImagePager pager)
	{
		this.pager = pager;
		cancelled = false;
		done = false;
		// -1 matches no case in run, so starting the thread without a starter does nothing.
		task = -1;
	}

	public void startCleanup()
	{
		task = 0;
		// A Thread can be started only once, which is why each instance carries a single task.
		start();
	}

	public void preloadFrom(int _pageIndex)
	{
		task = 1;
		this.pageIndex = _pageIndex;
		start();
	}

	public void loadPage(int pageToLoad)
	{
		task = 4;
		this.pageToLoad = pageToLoad;
		start();
	}

	public void savePicture(int slot, byte[] imageData)
	{
		task = 2;
		this.slot = slot;
		this.imageData = imageData;
		start();
	}

	public void saveImage(int saveIndex)
	{
		task = 3;
		this.saveIndex = saveIndex;
		dialogId = AppController.getInstance().getRootScreen().showDialog("正在保存图片，请稍候...", null, new MenuItem("取消", 3152 ) );
		start();
	}

	public void run()
	{
		switch ( task )
		{
		case 0:
			cleanStorage();
			if ( !cancelled )
			{
				// After the directory is cleared, fetching starts over from the tile at index 0.
				ImagePager.setPendingIndex(pager, 0);
				ImagePager.callRequestTile(pager, 0);
			}
			break;
		case 1:
			preloadRange(this.pageIndex);
			break;
		case 2:
			if ( cancelled )
			{
				break;
			}
			
			// save the image to internal storage
			if (ImagePager.getTiles(pager) == null)
			{
				break;
			}
			
			boolean failed = false;

			// Without file connection support nothing is written and failed stays false, so the
			// bytes still become tiles in memory.
			if ( StorageManager.fileConnEnabled )
			{
				FileAccess tempDirC = new FileAccess();
				try
				{
					// Creates the temporary directory when open succeeds but getKind does not
					// return 1.
					if ( tempDirC.open( StorageManager.getInstance().tempDir ) && tempDirC.getKind() != 1 )
					{
						tempDirC.createDirectory();
					}
				}
				finally
				{
					if ( tempDirC != null )
					{
						tempDirC.close();
						tempDirC = null;
					}
				}

				if ( !cancelled )
				{
					if ( !Fonts.saveFile( StorageManager.getInstance().tempDir + PictureAlbumScreen.getInstance().buildKey("s").append( ImagePager.getIds(pager)[slot] ).append( ".jpg" ).toString(), imageData ) )
					{
						failed = true;
					}
				}
			}
			if ( failed )
			{

				AppController.getInstance().getRootScreen().showDialog( "权限不足或存储已满", new MenuItem( "确定", 3152 ), null );
				break;
			}

			
			// The full-size image is set only when the tile being fetched is the one currently
			// shown.
			if (ImagePager.getPendingIndex(pager) == ImagePager.getIndex(pager))
			{
				ImagePager.setCurrentTile(pager, new PaddedImage(imageData,0));
			}

			ImagePager.getTiles(pager)[slot] = new PaddedImage(imageData,pager.thumbSize,pager.thumbSize);

			pager.requestRefresh();

			// preload following images
			if ( !cancelled )
			{
				if ( ( slot + 1 ) % 5 != 0 ) // do not allow preloading if this is the last shown picture in current page
				{
					preloadRange ( slot + 1 );
				}
			}

			break;
		case 3: // save the selected picture to the image directory
			// Reads back the copy that task 2 stored in the temporary directory; null if it is
			// missing or reading failed.
			byte[] imageData = this.readImageBytes(saveIndex);
			String msg = "";

			// Paths are set up before the availability flag and imageDir are checked below.
			StorageManager.getInstance().initPaths();

			if ( StorageManager.fileConnAvailable == false )
			{
				msg = "您的手机不支持该功能";
			}
			else if ( imageData == null )
			{
				msg = "数据异常，保存失败"; // image data could not be read from storage
			}
			else if ( StorageManager.getInstance().imageDir.equals( "" ) )
			{
				msg = "权限不足，请重启后再试"; // no image directory available
			}
			else if ( Fonts.saveFile( StorageManager.getInstance().imageDir + PictureAlbumScreen.getInstance().buildKey("s").append( ImagePager.getIds(pager)[saveIndex] ).append( ".jpg" ).toString(), imageData ) )
			{
				msg =  "图片成功保存在" + StorageManager.getInstance().imageDir;
			}
			else
			{
				msg = "图片保存失败，可能为权限不足或存储已满";
			}

			// show the result only if the saving dialog is still the current one
			if ( AppController.getInstance().getRootScreen().isVisible( 3 ) && this.dialogId == AppController.getInstance().getRootScreen().getDialogId() )
			{
				AppController.getInstance().getRootScreen().showDialog( msg, new MenuItem( "确认", 3152 ), null );
			}

			break;
		case 4:
			try
			{
				// Exceptions are swallowed, so a failed load leaves the tile as it was.
				fetchPage ( pageToLoad, false );
			}
			catch ( Exception e )
			{
			}

			break;
		}
	}

	private void cleanStorage()
	{
		if ( StorageManager.fileConnEnabled )
		{
			FileAccess storageRef = new FileAccess();
			try
			{
				if ( storageRef.open( StorageManager.getInstance().tempDir ) )
				{
					if ( storageRef.getKind() != 1 )
					{
						storageRef.createDirectory();
					}
					// Each entry in the temporary directory is deleted in turn, checking for a
					// cancel between files.
					String[] files = storageRef.listEntries( "*", false );
					if ( files != null )
					{
						for ( int i = 0; i < files.length && !cancelled ; i++ )
						{
							FileAccess fileStorage = new FileAccess();
							try
							{
								if ( fileStorage.open( StorageManager.getInstance().tempDir + files[i] ) )
								{
									fileStorage.deleteFile();
								}
							}
							finally
							{
								if ( fileStorage != null )
								{
									fileStorage.close();
									fileStorage = null;
								}
							}
						}
					}
				}
			}
			finally
			{
				if ( storageRef != null )
				{
					storageRef.close();
					storageRef = null;
				}
			}
		}
	}

	/*
	 * load image from internal storage to memory using FileConnection
	 */
	private int fetchPage(int index, boolean showProgress) // returns 1 when loaded, 2 when the tile was requested, 0 when cancelled
	{

		PaddedImage thumb = null, fullImage = null;

		if ( StorageManager.fileConnEnabled ) // some devices don't have fileconnection enabled
		{
			if ( showProgress )
			{
				ImagePager.setProgress(pager,0);
			}
			byte[] data = readImageBytes(index);
			// The index must lie in the current page of five: with a current index of 7 that is 5
			// through 9.
			if ( data != null && !cancelled && !done && index >= (( ImagePager.getIndex(pager) / 5) * 5) && index < ( ( ( ImagePager.getIndex(pager) / 5 ) + 1) * 5 ) )
			{
				if ( index == ImagePager.getIndex(pager) )
				{
					fullImage = new PaddedImage(data,0);
				}
				thumb = new PaddedImage(data,pager.thumbSize,pager.thumbSize);
				System.gc(); // force collection to free up some memory before loading the next image
			}
			if ( showProgress )
			{
				ImagePager.setProgress(pager,-1);
			}
		}
		if ( !cancelled && !done )
		{
			if ( thumb != null && thumb.getWidth()  != -1 )
			{
				// the current index might have changed
				if ( index >= ( ( ImagePager.getIndex(pager) / 5) * 5) && index < ( ( ( ImagePager.getIndex(pager) / 5) + 1) * 5 ) )
				{
					if ( index == ImagePager.getIndex(pager) )
					{
						ImagePager.setCurrentTile(pager, fullImage);
					}
					ImagePager.getTiles(pager)[index] = thumb;
					pager.requestRefresh();
				}
				return 1;
			}
			else
			{
				// No bytes, a failed decode (width -1) or an index outside the page ends up here,
				// asking the pager for the tile instead.
				ImagePager.callRequestTile(pager, index);
				return 2;
			}
		}
		return 0;
	}

	private void preloadRange(int from)
	{
		// endLimit is the smaller of the picture count and the end of from's page: from 7 with 8
		// pictures gives 8, so only index 7 is tried.
		int endLimit = ( ImagePager.getCount(pager) < (( from / 5) + 1) * 5 ) ?
				( ImagePager.getCount(pager) ) : ( (( from / 5) + 1) * 5 );

		for (int i = from; i <= endLimit - 1 && !cancelled; i++)
		{
			if (ImagePager.getTiles(pager)[i] == null)
			{
				ImagePager.setPendingIndex(pager, i);
				int progress = fetchPage(i, true );
				if ( progress == 1 )
				{
					ImagePager.setPendingIndex(pager, -1);
				}
				else if ( progress == 2 )
				{
					// Stops at the first tile that had to be requested, leaving the pending index
					// on it.
					break;
				}
			}

		}

		if (cancelled)
		{
			ImagePager.setPendingIndex(pager, -1);
		}
	}

	private byte[] readImageBytes(int index)
	{
		byte[] data = null;

		InputStream is = null;
		FileAccess ref = new FileAccess();
		try
		{
			if ( ref.open( StorageManager.getInstance().tempDir + PictureAlbumScreen.getInstance().buildKey("s").append( ImagePager.getIds(pager)[index] ).append( ".jpg" ).toString() ) && ref.checkExists() == 1 )
			{
				is = ref.openInput();
				byte[] buffer;
				data = new byte[ 1024 * 64 ]; // initial buffer of 64k
				int total = 0, read = 0;
				while ( read != -1 ) 
				{
					buffer = new byte[ 100 ];
					read = is.read( buffer, 0 , 100 );
					if ( read != -1 )
					{
						if ( data.length < total + read )
						{
							// increase size
							byte[] old = data;
							// Each read adds at most 100 bytes, so one 16384-byte step always
							// makes enough room.
							data = new byte[ data.length + 16384];
							System.arraycopy( old, 0, data, 0, old.length );
							old = null;
						}
						System.arraycopy( buffer, 0, data, total, read );
						total += read;
					}
					buffer = null;
				}
				// resize the buffer to the final size
				if ( total < data.length )
				{
					byte[] old = data;
					// Trims the buffer to the bytes actually read.
					data = new byte[ total ];
					System.arraycopy( old, 0, data, 0, total );
					old = null;
				}
			}
		}
		catch ( Exception e )
		{
			data = null; // a partly read image is no image
		}
		finally
		{
			if ( ref != null )
			{
				ref.close();
				ref = null;
			}
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch ( Exception e )
				{
				}
				is = null;
			}
		}
		return data;
	}
}
