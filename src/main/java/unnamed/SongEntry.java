package unnamed;

/**
 * Holds one song's identity and its download progress, namely saved name, path, bytes downloaded,
 * total length and a state byte. Equality and hashing use songId alone. Only entries of type 1
 * convert to a ListItem.
 */
public class SongEntry
{
	 private final int type;
	 private final String songId;
	 private final String artist;
	 private String title;
	 private final String url;
	 private final String pid;
	 private String savedName;
	 private String path;
	 /**
	  * Compared with totalLength in toMediaItem to decide whether the song is local.
	  */
	 private long downloaded;
	 private long totalLength;
	 private byte state;
  
	 public SongEntry(int type, String songId, String artist, String title, String url, String pid) {
  	
	  this.type = type;
	  this.songId = songId;
	  this.artist = artist;
	  this.title = title;
	  this.url = url;
	  this.pid = pid;
	 }
  
	 public int getType() {
		return type;
	 }
  
	 public String getSongId()
	 {
	     return songId;
	 }
	  
	 public String getArtist()
	 {
	     return artist;
	 }
	  
	 public String getTitle() 
	 {
	     return title;
	 }
	  
	 public void setTitle(String title) 
	 {
	     this.title = title;
	 }
	  
	 public String getUrl() 
	 {
	     return url;
	 }
	  
	 public String getPid() {
		return pid;
	 }
  
	 public void setSavedName(String name) {
		savedName = name;
	 }
  
	 public String getSavedName() {
		return savedName;
	 }
	  
	 public void setPath(final String path) 
	 {
	     this.path = path;
	 }
	  
	 public String getPath() 
	 {
	     return path;
	 }
  
	 public void setDownloaded(long bytes) 
	 {
	     downloaded = bytes;
	 }
  
	 public long getDownloaded() 
	 {
	     return downloaded;
	 }
	  
	 public void setTotalLength(long length) 
	 {
	     totalLength = length;
	 }
  
	 public void setState(byte value) 
	 {
	     state = value;
	 }
  
	 public byte getState() 
	 {
	     return state;
	 }
	  
	 public long getTotalLength() 
	 {
	     return totalLength;
	 }
	  
	 /**
	  * Two entries with the same songId are equal even when their titles, paths or progress
	  * differ.
	  */
	 public boolean equals(final Object o) 
	 {
	     if ( o instanceof SongEntry ) {
	         SongEntry song = (SongEntry)o;
	         return songId.equals(song.getSongId());
	     }
	     return false;
	 }
	  
	 public int hashCode() 
	 {
	     return songId.hashCode();
	 }
	  
	 /**
	  * Any type other than 1 returns null, so callers must check the result.
	  */
	 public ListItem toMediaItem() 
	 {
	     
	     if (type == 1) {
	    	 // The three empty strings and three -1 values fill ListItem fields that a SongEntry
	    	 // has no data for.
	    	 ListItem localMedia = new ListItem(songId, title, artist, url
	    			 ,"", "", "", -1, -1, -1, pid);
	         localMedia.setPath(path);
	         // Marked local exactly when the downloaded and total lengths are equal.
	         localMedia.setLocal(downloaded == totalLength);
	         localMedia.setChecked(true);
	         return localMedia;
	     } 
	     else return null;	     
	 }
}
