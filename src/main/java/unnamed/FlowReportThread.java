package unnamed;

import com.yy.app.YYMidlet;

/**
 * Writes one traffic record, then can save the user data and close the application.
 */
class FlowReportThread extends Thread
{
     long bytesIn;
     long bytesOut;
     boolean exitAfterSend;
     private final FlowMonitor monitor;
  
     FlowReportThread(FlowMonitor monitor, long bIn, long bOut, boolean exit) {
        this.monitor = monitor;
        bytesIn = bIn;
        bytesOut = bOut;
        exitAfterSend = exit;
     }
  
     public void run() {
        try {
           RecordList schema = FlowMonitor.access(monitor);
           RecordStoreWrapper anchor = TaskRegistry.getInstance().create("dataFlow", schema, true);
           RecordRow cooked = new RecordRow(schema);
           // Stored in milliseconds.
           long currentSec = System.currentTimeMillis();
           cooked.setValue(FlowMonitor.getRecordKeys()[0], bytesIn + "");
           cooked.setValue(FlowMonitor.getRecordKeys()[1], bytesOut + "");
           cooked.setValue(FlowMonitor.getRecordKeys()[2], currentSec + "");
           anchor.saveRecord(new RecordRow[]{cooked});
           anchor.close();
           // Any earlier exception ends the thread quietly, and the save and exit are skipped.
           if(exitAfterSend) {
              AppController2.getInstance().saveUserData();
              YYMidlet.exit();
           }
        } catch (Exception e) {
        }
  
     }
  }
