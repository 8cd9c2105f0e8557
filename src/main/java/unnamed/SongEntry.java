package unnamed;

public class SongEntry
{
	 private final int type;
	 private final String songId;
	 private final String artist;
	 private String title;
	 private final String album;
	 private final String fileName;
	 private String coverUrl;
	 private String lyrics;
	 private long startTime;
	 private long endTime;
	 private byte flags;
  
	 public SongEntry(int type, String songId, String artist, String title, String album, String fileName) {
  	
	  this.type = type;
	  this.songId = songId;
	  this.artist = artist;
	  this.title = title;
	  this.album = album;
	  this.fileName = fileName;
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
	  
	 public String getAlbum() 
	 {
	     return album;
	 }
	  
	 public String getFileName() {
		return fileName;
	 }
  
	 public void setCoverUrl(String url) {
		coverUrl = url;
	 }
  
	 public String getCoverUrl() {
		return coverUrl;
	 }
	  
	 public void setLyrics(final String lyrics) 
	 {
	     this.lyrics = lyrics;
	 }
	  
	 public String getLyrics() 
	 {
	     return lyrics;
	 }
  
	 public void setStartTime(long time) 
	 {
	     startTime = time;
	 }
  
	 public long getStartTime() 
	 {
	     return startTime;
	 }
	  
	 public void setEndTime(long time) 
	 {
	     endTime = time;
	 }
  
	 public void setFlags(byte b) 
	 {
	     flags = b;
	 }
  
	 public byte getFlags() 
	 {
	     return flags;
	 }
	  
	 public long getEndTime() 
	 {
	     return endTime;
	 }
	  
	 /**
	  * Identity is the song id alone, and it must not be null for equals or hashCode.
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
	  
	 public ListItem toMediaItem() 
	 {
	     
	     // Only type 1 maps to a list item; every other type gives null.
	     if (type == 1) {
	    	 ListItem localMedia = new ListItem(songId, title, artist, album
	    			 ,"", "", "", -1, -1, -1, fileName);
	         localMedia.setNote(lyrics);
	         // Marked selected exactly when start and end times are equal.
	         localMedia.setSelected(startTime == endTime);
	         localMedia.setChecked(true);
	         return localMedia;
	     } 
	     else return null;	     
	 }
}
