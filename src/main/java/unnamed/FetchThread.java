/*
 * Runs one background action chosen by the event type given at construction. Type 0 saves user
 * data and then re-enables the soft keys. Type 1 parses the ticker item at index for its mn, id
 * and pid attributes and, by the mn value, opens a news page, opens a picture or records a search
 * keyword. It then posts a message to the canvas. Any other type does nothing.
 */
package unnamed;

import java.util.Vector;

public class FetchThread extends Thread{
	  private final int eventType;
	  private final DeviceEngine source;
	  private int index;
	  private int dialogId;
	  public FetchThread(DeviceEngine engine, int type, int index, int dialogId) {
	    source = engine;
	    eventType = type;
	    this.index = index;
	    this.dialogId = dialogId;
	  }
	  public void run() {
	    switch (eventType) {
	    case 0:
	      AppController2.getInstance().saveUserData();
	      AppController2.getInstance().enableSoftKeys();
	      break;
	    case 1:
	      if (DeviceEngine.getView(source).isVisible(3)) {
	        // Ignored unless flag 3 is set and dialogId equals the active session id.
	        if (dialogId == DeviceEngine.getView(source).getDialogId()) {
	          Vector properties = new Vector();
	          properties.addElement("mn");
	          properties.addElement("id");
	          properties.addElement("pid");
	          // values[k] holds the matches for the k-th requested attribute, so values[0] is mn,
	          // values[1] is id and values[2] is pid. Only element 0 of each is read, so the
	          // ticker item must contain all three attributes.
	          Vector[] values = XmlParser.acquire().parseString(DeviceEngine.getTickerItems()[index], properties);
	          String mn = (String) values[0].elementAt(0);
	          // An mn value other than the three listed opens nothing, but the canvas message
	          // below is still posted.
	          if (mn.equals("KXTNEWS")) {
	            NewsPage.getInstance().showNews(DeviceEngine.getTickerTitles()[index], (String) values[1].elementAt(0),
	                (String) values[2].elementAt(0));
	          } else if (mn.equals("KXTPICTURE")) {
	            PictureAlbumScreen.getInstance().openPicture(DeviceEngine.getTickerTitles()[index], (String) values[1].elementAt(0),
	                (String) values[2].elementAt(0));
	          } else if (mn.equals("KXTSEARCH")) {
	            SearchPage.getInstance().recordKeyword(false, 
	                (String) values[1].elementAt(0),(String) values[2].elementAt(0));
	          }
	          
	          // The suffix is whole seconds modulo 1000; for example, 1,234,567 ms gives 1234 s,
	          // which is posted as 234.
	          AppController.getInstance().getCanvas().onMessage("go in over"+System.currentTimeMillis()/1000%1000);
	        }
	      }
	      break;
	      
	    default:
	      break;
	    }
	  }
}
