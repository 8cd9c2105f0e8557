package unnamed;

/**
 * Runs one playlist action off the caller's thread, chosen by action code 1 to 8. Set any argument
 * before start.
 */
class ListActionThread extends Thread {
  private final int action;

  private Object argument;

  private int intArgument;

  private final MusicPlayListScreen owner;

  ListActionThread(MusicPlayListScreen owner, int action) {
    this.owner = owner;
    this.action = action;
  }

  public void setArgument(Object obj) {
    this.argument = obj;
  }
  
  public void setIntArgument(int index) {
    this.intArgument = index;
  }
  
  public void run() {
    switch (this.action) {
    // Codes 1 to 3 save the list to the store of the given name.
    case 1:
      MusicPlayListScreen.saveListOf(owner,"playList");
      break;
    case 2:
      MusicPlayListScreen.saveListOf(owner,"favoriteVector");
      break;
    case 3:
      MusicPlayListScreen.saveListOf(owner,"downloadSong");
      break;
    case 4:
      // A null or wrong-typed argument makes the action do nothing.
      if (this.argument != null && this.argument instanceof String) {
        MusicPlayListScreen.deleteIfExistsOf(owner, (String) this.argument);
      }
      break;
    case 5:
      MusicPlayListScreen.buildItemsOf(owner,intArgument);
      break;
    case 6:
      if (this.argument != null && this.argument instanceof ListItem) {
        MusicPlayListScreen.showFileInfoOf(owner,(ListItem) this.argument);
      }
      break;    
    case 7:
      MusicPlayListScreen.openSongOf(owner);
      break;
    case 8:
      // Runs only while isActive is set. isActive is tested and cleared in one step, so of two
      // switches started together only one runs, and restored even when the playlist is empty.
      if(this.argument != null && this.argument instanceof Boolean && takeActive()) {
        if (MusicPlayListScreen.getAudioPlayer(owner)!= null
            && MusicPlayListScreen.getAudioPlayer(owner).getPlaylist().size() > 0) {
          // Active downloads are paused before the next song plays.
          if (DownloadPage.downloadActive) {
            DownloadPage.getInstance().pauseAllTasks();
          }
          MusicPlayListScreen.setPlayingOf(owner,true);
          int nextIndex =MusicPlayListScreen.getAudioPlayer(owner).playNext(((Boolean) this.argument).booleanValue());
          LyricView.setLyrics(null);
          // As in playAt: the new song's info is shown first, then its lyric file is read.
          MusicPlayListScreen.refreshSongInfoOf(owner,nextIndex);
          MusicPlayListScreen.loadLyricFileOf(owner);
        } 
        MusicPlayListScreen.isActive = true;
      }
      break;
    default:
      break;
    }
  }

  private static synchronized boolean takeActive() {
    boolean wasActive = MusicPlayListScreen.isActive;
    MusicPlayListScreen.isActive = false;
    return wasActive;
  }

}
