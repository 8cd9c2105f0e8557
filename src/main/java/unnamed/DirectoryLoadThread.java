/*
 * Normalizes a directory path into StorageManager.currentPath, then on run changes the browser to
 * that path for the given page. Examples of the normalization: "" becomes "/", "a/b/.." becomes
 * "a/", "music/.." becomes "/", and "/x" loses its leading slash.
 */
package unnamed;

class DirectoryLoadThread extends Thread
{
	private final StorageManager manager;
	PopupScreen page;
  
	DirectoryLoadThread(StorageManager browser,PopupScreen page, String dir) {
	  manager = browser;
	  this.page = page;
	  browser.currentPath = dir;
	  if(browser.currentPath.length() == 0)
	  {
		  browser.currentPath ="/";
	  }else
		  if(browser.currentPath.endsWith(".."))
		   {
			   try
			   {
				   // Cuts off the trailing "..", then keeps everything up to and including the
				   // remaining last slash. A path with no slash left becomes the root "/".
				   browser.currentPath = browser.currentPath.substring(0,browser.currentPath.lastIndexOf('/'));
				   if(browser.currentPath.lastIndexOf('/')==-1)
					   browser.currentPath="/";
				   else 
					   browser.currentPath = browser.currentPath.substring(0,browser.currentPath.lastIndexOf('/')+1);
			   }catch(Exception e){
				   browser.currentPath="/";
			   }
		   }
		  else
			  if (browser.currentPath.startsWith("/") && browser.currentPath.length()>1)
				  browser.currentPath = browser.currentPath.substring(1);
	}
  
	public void run() {
		// Reads currentPath at run time, and the constructor has already normalized it.
		StorageManager.changeDirectoryOf(manager, page, StorageManager.currentPath);
	}
 }
