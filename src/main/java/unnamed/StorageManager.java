/*
 * Singleton that chooses the app's storage folders, makes sure they exist, and runs file work
 * through FileTask threads, a FileScanner and a folder-browser dialog. initPaths derives image
 * folders and music folders from the file-system roots or the device's tones and photos folder
 * properties, and also builds the paths shown to the user. Streaming writes share fileConn,
 * outputStream, fileIndex and bytesWritten through the static accessors at the end, and reset
 * holds lock while clearing them. currentPath is static, so the browser keeps its place between
 * dialogs.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;

public class StorageManager {
  public String imageDir = "";
  public String displayImageDir = "";
  public String tempDir = "";
  public String albumDir = "";
  public String displayAlbumDir = "";
  public String lyricDir = "";
  public String displayLyricDir = "";
  public String autosaveDir = "";
  public String displayAutosaveDir = "";
  public String downloadDir = "";
  public String displayDownloadDir = "";
  private static StorageManager instance;
  /**
   * True when the FileConnection version property is set; fileConnEnabled only copies it.
   */
  public static final boolean fileConnAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
  public static final boolean fileConnEnabled = fileConnAvailable;
  public boolean initialized = false;
  private FileAccess fileConn;
  private int fileIndex;
  private long bytesWritten = 0L;
  private OutputStream outputStream = null;
  private final Object lock = new Object();
  private int fileCount = 0;
  private int dirCount = 0;
  private boolean scanning = true;
  private static String[] supportedExtensions;
  private final String parentDir = "..";
  public static String currentPath = "/";
  private final String separator = "/";
  /**
   * Icon loaded once per manager and reused for each folder row in the browser.
   */
  private final PaddedImage dirIcon = new PaddedImage("/d_dir.png");

  public static StorageManager getInstance() {
    if (instance == null) {
      instance = new StorageManager();
    }
    return instance;
  }

  public void initPaths() {
    if (!initialized) {
      // The flag is set before any work, so a later call does nothing even if this one found no
      // roots.
      initialized = true;
      if (fileConnEnabled) {
        String[] roots = FileAccess.listRoots();
        if (roots != null) {
          String platform = System.getProperty("microedition.platform");
          // When the platform string contains one vendor name, both bases go into an "other/"
          // folder under the last root, created if it does not open as kind 1, the kind
          // refreshList treats as a listable folder.
          boolean isSonyEricsson = platform != null && platform.toLowerCase().indexOf("sonyericsson") != -1;
          String tonesDir = System.getProperty("fileconn.dir.tones");
          String photosDir = System.getProperty("fileconn.dir.photos");
          StringBuffer musicBase = new StringBuffer();
          StringBuffer imageBase = new StringBuffer();
          boolean useTonesDir = false;
          boolean usePhotosDir = false;
          if (isSonyEricsson) {
            musicBase.append(roots[roots.length - 1]).append("other/");
            imageBase.append(roots[roots.length - 1]).append("other/");
            FileAccess otherDir = new FileAccess();
            try {
              if (otherDir.open(musicBase.toString()) && otherDir.getKind() != 1) {
                otherDir.createDirectory();
              }
            } finally {
              otherDir.close();
              otherDir = null;
            }
          } else if (roots.length > 1) {
            musicBase.append(roots[roots.length - 1]);
            imageBase.append(roots[roots.length - 1]);
          } else {
            String prefix;
            if (tonesDir != null && tonesDir.startsWith("file:///")) {
              useTonesDir = true;
              prefix = "file:///";
              musicBase.append(tonesDir.substring(prefix.length()));
            } else {
              musicBase.append(roots[0]);
            }

            if (photosDir != null && photosDir.startsWith("file:///")) {
              usePhotosDir = true;
              prefix = "file:///";
              imageBase.append(photosDir.substring(prefix.length()));
            } else {
              imageBase.append(roots[0]);
            }
          }

          // A trailing slash is added so the folder names appended below form valid paths.
          if (!musicBase.toString().endsWith("/")) {
            musicBase.append("/");
          }

          if (!imageBase.toString().endsWith("/")) {
            imageBase.append("/");
          }

          musicBase.append("Kxting/");
          imageBase.append("Kxting/");
          String imageRoot = imageBase.toString();
          String musicRoot = musicBase.toString();
          // Each folder is its base plus a fixed subfolder, for example the image base plus
          // "image/".
          imageDir = (new StringBuffer()).append(imageRoot).append("image/").toString();
          tempDir = (new StringBuffer()).append(imageRoot).append("kxtTmp/").toString();
          albumDir = (new StringBuffer()).append(imageRoot).append("album/").toString();
          lyricDir = (new StringBuffer()).append(musicRoot).append("lyric/").toString();
          autosaveDir = (new StringBuffer()).append(musicRoot).append("music/autosave/").toString();
          downloadDir = (new StringBuffer()).append(musicRoot).append("music/download/").toString();
          // When the tones or photos property was used, the shown paths are fixed labels;
          // otherwise they equal the real paths.
          if (useTonesDir) {
            displayLyricDir = "\u97f3\u4e50/Kxting/lyric/";
            displayAutosaveDir = "\u97f3\u4e50/Kxting/music/autosave/";
            displayDownloadDir = "\u97f3\u4e50/Kxting/music/download/";
          } else {
            displayLyricDir = lyricDir;
            displayAutosaveDir = autosaveDir;
            displayDownloadDir = downloadDir;
          }

          if (usePhotosDir) {
            displayImageDir = "\u56fe\u7247/Kxting/image/";
            displayAlbumDir = "\u56fe\u7247/Kxting/album/";
          } else {
            displayImageDir = imageDir;
            displayAlbumDir = albumDir;
          }

          // Parents are made before their children, for example music/ before music/autosave/ and
          // music/download/.
          this.ensureDirectory(imageRoot, false);
          this.ensureDirectory(musicRoot, false);
          this.ensureDirectory(imageDir, false);
          this.ensureDirectory(tempDir, false);
          this.ensureDirectory(albumDir, false);
          this.ensureDirectory(lyricDir, false);
          this.ensureDirectory((new StringBuffer()).append(musicRoot).append("music/").toString(), false);
          this.ensureDirectory(autosaveDir, false);
          this.ensureDirectory(downloadDir, false);
        }
      }

    }
  }

  public void startTaskWithData(int type, int quality, Object data, int dialogId) {
    (new FileTask(this, 3, type, quality, data, dialogId)).start();
  }

  public void startTaskWithFlags(boolean restart, int index, boolean skipRunningCheck, int dialogId) {
    (new FileTask(this, 3, restart, index, skipRunningCheck, dialogId)).start();
  }

  public void startInitPaths() {
    (new FileTask(this, 3)).start();
  }

  /**
   * Only the folder part of the path is checked: "E:/a/song.mp3" checks "E:/a/". A path with no
   * '/' becomes "", fails the endsWith test, and returns false.
   */
  public boolean hasSpaceFor(String path, long size) {
    if (path != null && path.length() > 0) {
      FileAccess access = new FileAccess();
      StringBuffer dir = new StringBuffer();
      if (path.endsWith("/")) {
        dir.append(path);
      } else {
        dir.append(path.substring(0, path.lastIndexOf('/') + 1));
      }

      if (dir.toString().endsWith("/") && access.open(dir.toString())) {
        long available = access.getAvailableSize();
        access.close();
        // True only when free space is strictly greater than the requested size.
        return available > size;
      }
    }

    return false;
  }

  public void reset() {
    // Holding lock keeps the shared writer state from changing while it is cleared.
    synchronized (lock) {
      bytesWritten = 0L;
      if (fileConn != null) {
        fileConn.close();
        fileConn = null;
      }

      if (outputStream != null) {
        try {
          outputStream.close();
          outputStream = null;
        } catch (IOException ex) {
        }
      }

      // Numbering restarts at 0 before a kind 0 task starts on its own thread.
      fileIndex = 0;
      (new FileTask(this, 0)).start();
    }
  }

  /**
   * Runs a kind 1 FileTask carrying the bytes in the caller's thread, so the bytes are written
   * before a later write or the rename of renameTemp.
   */
  public void writeBytes(byte[] data) {
    FileTask task = new FileTask(this, 1);
    task.setData(data);
    task.run();
  }

  public void renameTemp(String name) {
    synchronized (lock) {
      // start returns at once, and the rename then runs on the new thread.
      FileTask task = new FileTask(this, 2);
      task.setTargetName(name);
      task.start();
    }
  }

  private void ensureDirectory(String path, boolean hidden) {
    if (path != null && path.length() > 0) {
      FileAccess access = new FileAccess();

      try {
        // A folder is created only when the path opens and is not already kind 1, and the hidden
        // flag is applied only to a folder created here. Errors are ignored, and the finally block
        // closes the handle on every path.
        if (access.open(path) && access.getKind() != 1) {
          access.createDirectory();
          access.setHidden(hidden);
          return;
        }
      } catch (Exception ex) {
        return;
      } finally {
        access.close();
        access = null;
      }

    }
  }

  public void startMusicScan() {
    new FileScanner(this);
  }

  public int getFileCount() {
    return fileCount;
  }

  public int getDirCount() {
    return dirCount;
  }

  public boolean isScanning() {
    return scanning;
  }

  public void stopScan() {
    // Clears the flag that scanningOf reads back.
    scanning = false;
  }

  private String[] loadSupportedExtensions() {
    // Content types for all protocols are requested; each known audio type adds its file
    // extensions, so "audio/mpeg" adds three.
    String[] contentTypes = Manager.getSupportedContentTypes(null);
    Vector extensions = new Vector();
    if (contentTypes != null) {
      for (int i = 0; i < contentTypes.length; ++i) {
        if ("audio/aac".equals(contentTypes[i])) {
          extensions.addElement(".aac");
        } else if ("audio/mpeg".equals(contentTypes[i])) {
          extensions.addElement(".mp3");
          extensions.addElement(".mp2");
          extensions.addElement(".mpga");
        } else if ("audio/midi".equals(contentTypes[i])) {
          extensions.addElement(".kar");
          extensions.addElement(".mid");
          extensions.addElement(".midi");
        } else if ("audio/x-wav".equals(contentTypes[i])) {
          extensions.addElement(".wav");
        } else if ("audio/mp4a-latm".equals(contentTypes[i])) {
          extensions.addElement(".m4a");
        } else if ("audio/ms-wma".equals(contentTypes[i])) {
          extensions.addElement(".wma");
        } else if ("audio/amr".equals(contentTypes[i])) {
          extensions.addElement(".amr");
        } else if ("audio/mp4".equals(contentTypes[i])) {
          extensions.addElement(".mp4");
        } else if ("audio/midi".equals(contentTypes[i])) {
          extensions.addElement(".mid");
          extensions.addElement(".midi");
        } else if ("audio/vnd.rn-realaudio".equals(contentTypes[i])) {
          extensions.addElement(".rm");
        }
      }
    } else {
      // A null list of content types falls back to ".mp3" only.
      extensions.addElement(".mp3");
    }

    int size = extensions.size();
    String[] result = new String[size];

    for (int i = 0; i < size; ++i) {
      result[i] = (String) extensions.elementAt(i);
    }

    // The array is kept in the static field and also returned.
    supportedExtensions = result;
    return result;
  }

  public void startBrowse(PopupScreen popupScreen, String path) {
    new DirectoryLoadThread(this, popupScreen, path).start();
  }

  /**
   * A non-empty path other than ".." becomes the browser location.
   * ".." moves up one level. For example, "E:/music/" looks for a '/' before the trailing one,
   * finds index 2 and becomes "E:/". From "E:/" there is no earlier slash, so the path becomes
   * "/", the root list.
   */
  private void changeDirectory(PopupScreen screen, String path) {
    // A null or empty path leaves currentPath unchanged and only refreshes the list.
    if (path != null && !path.equals("") && !path.equals("..")) {
      if (path.equals("..")) {
        return;
      }

      currentPath = path;
    } else if ("..".equals(path)) {
      int parentEnd = currentPath.lastIndexOf('/', currentPath.length() - 2);
      if (parentEnd != -1) {
        currentPath = currentPath.substring(0, parentEnd + 1);
      } else {
        currentPath = "/";
      }
    }

    this.refreshList(screen);
  }

  private void refreshList(PopupScreen screen) {
    if (screen != null) {
      ScrollableList list = ScrollableList.createDefault();
      // The dialog takes two thirds of the screen's maximum height, with a select command (4000)
      // and cancel.
      screen.showDialog(list, screen.getMaxHeight() * 2 / 3, new MenuItem("\u9009\u62e9", 4000), Fonts.menuCancel);
      String[] entries = null;
      CellLayout itemStyle = AppController2.defaultItemStyle;
      TextLayout fontStyle = AppController2.darkFont;
      // At "/" the list shows the file-system roots; elsewhere it shows a ".." row and then the
      // entries of currentPath, but only if that path opens as kind 1.
      if ("/".equals(currentPath)) {
        entries = FileAccess.listRoots();
      } else {
        MenuPanel parentPanel = new MenuPanel(new TextLabel("..", fontStyle), this.dirIcon, 1, itemStyle);
        list.append(parentPanel);
        FileAccess access = new FileAccess();

        try {
          if (access.open(currentPath) && access.getKind() == 1) {
            entries = access.listEntries("*", true);
          }
        } catch (Exception ex) {

        } finally {
          if (access != null) {
            access.close();
          }

        }
      }

      if (entries != null) {
        for (int i = 0; i < entries.length; ++i) {
          // only directory entries carry a slash
          if (entries[i] != null && entries[i].length() > 0 && entries[i].indexOf("/") != -1) {
            MenuPanel panel = new MenuPanel(new TextLabel(entries[i], fontStyle), this.dirIcon, 1, itemStyle);
            panel.setTitleMode(3);
            list.append(panel);
          }
        }
      }

      // The refresh is requested after the rows are added, so the dialog draws the filled list.
      screen.requestRefresh();
    }
  }

  /**
   * Package-level static accessors expose private writer and scan state to other classes; each
   * setter returns the value it assigned.
   */
  static FileAccess setFileConn(StorageManager manager, FileAccess fileConn) {
    manager.fileConn = fileConn;
    return fileConn;
  }

  static FileAccess fileConnOf(StorageManager manager) {
    return manager.fileConn;
  }

  static int setFileIndex(StorageManager manager, int fileIndex) {
    manager.fileIndex = fileIndex;
    return fileIndex;
  }

  static Object lockOf(StorageManager manager) {
    return manager.lock;
  }

  static int fileIndexOf(StorageManager manager) {
    return manager.fileIndex;
  }

  static long bytesWrittenOf(StorageManager manager) {
    return manager.bytesWritten;
  }

  /**
   * Returns the new running total, for example 100 plus 50 gives 150.
   */
  static long addBytesWritten(StorageManager manager, long count) {
    return manager.bytesWritten += count;
  }

  static OutputStream outputStreamOf(StorageManager manager) {
    return manager.outputStream;
  }

  static OutputStream setOutputStream(StorageManager manager, OutputStream outputStream) {
    manager.outputStream = outputStream;
    return outputStream;
  }

  static int setFileCount(StorageManager manager, int fileCount) {
    manager.fileCount = fileCount;
    return fileCount;
  }

  static int setDirCount(StorageManager manager, int dirCount) {
    manager.dirCount = dirCount;
    return dirCount;
  }

  static boolean setScanning(StorageManager manager, boolean scanning) {
    manager.scanning = scanning;
    return scanning;
  }

  static String[] loadSupportedExtensionsOf(StorageManager manager) {
    return manager.loadSupportedExtensions();
  }

  static boolean scanningOf(StorageManager manager) {
    return manager.scanning;
  }

  static int incrementDirCount(StorageManager manager) {
    // Post-increment: with a count of 4 this returns 4 and leaves 5.
    return manager.dirCount++;
  }

  static int incrementFileCount(StorageManager manager) {
    return manager.fileCount++;
  }

  static void changeDirectoryOf(StorageManager manager, PopupScreen screen, String path) {
    manager.changeDirectory(screen, path);
  }
}
