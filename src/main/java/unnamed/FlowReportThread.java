/*
 * Saves today's and this month's byte counts, together with the current time in milliseconds, as
 * one row in the "dataFlow" store on its own thread. When exitAfterSend is set, it then saves the
 * user data and exits the midlet. Any exception ends the thread silently and skips the exit.
 */
package unnamed;

import com.yy.app.YYMidlet;

class FlowReportThread extends Thread
{
     long todayBytes;
     long monthBytes;
     boolean exitAfterSend;
     private final FlowMonitor monitor;
  
     FlowReportThread(FlowMonitor monitor, long today, long month, boolean exit) {
        this.monitor = monitor;
        todayBytes = today;
        monthBytes = month;
        exitAfterSend = exit;
     }
  
     public void run() {
        try {
           RecordList schema = FlowMonitor.schemaOf(monitor);
           RecordStoreWrapper anchor = TaskRegistry.getInstance().create("dataFlow", schema, true);
           RecordRow row = new RecordRow(schema);
           long now = System.currentTimeMillis();
           // Every value is stored as a decimal string, in the order given by
           // FlowMonitor.getRecordKeys.
           row.setValue(FlowMonitor.getRecordKeys()[0], todayBytes + "");
           row.setValue(FlowMonitor.getRecordKeys()[1], monthBytes + "");
           row.setValue(FlowMonitor.getRecordKeys()[2], now + "");
           anchor.saveRecord(new RecordRow[]{row});
           anchor.close();
           if(exitAfterSend) {
              AppController2.getInstance().saveUserData();
              YYMidlet.exit();
           }
        } catch (Exception e) {
        }
  
     }
  }
