package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Tracks bytes sent, as a today counter (todayBytes) and a running total (monthBytes), persisted in
 * the "dataFlow" record store. The total resets when the month changes and today's counter when
 * the day changes, both measured in GMT+8.
 */
public class FlowMonitor {
    private static FlowMonitor instance;
    /**
     * Field order matches loadStoredFlow's array: 0 today, 1 total, 2 timestamp.
     */
    private static final String[] recordKeys = new String[]{
        "todayFlow",
        "totalFlow",
        "dateTime"
    };
    private final long saveThresholdBytes = 153600L;

    public static FlowMonitor getInstance() {
        if (instance == null) {
            instance = new FlowMonitor();
        }
        return instance;
    }

    /**
     * If the stored record is from an earlier month, the in-memory counters are left untouched. On
     * a new day within the same month, today's counter restarts at 0 and the total is kept.
     */
    public void checkReset() {
        long[] stored = this.loadStoredFlow();
        if (!this.isDayChanged(stored[2], false)) {
            if (this.isDayChanged(stored[2], true)) {
                AppConfig.todayBytes = 0L;
                AppConfig.monthBytes = stored[1];
            } else {
                AppConfig.todayBytes = stored[0];
                AppConfig.monthBytes = stored[1];
            }
        }
    }

    /**
     * A timestamp of 0 (no record) never counts as changed. The day-only check compares day
     * numbers alone, so callers test the month first.
     */
    private boolean isDayChanged(long recordTime, boolean checkDayOnly) {
        if (recordTime == 0L) {
            return false;
        }
        Calendar storedCal = this.getGmt8Calendar();
        Calendar currentCal = this.getGmt8Calendar();
        storedCal.setTime(new Date(recordTime));
        currentCal.setTime(new Date());

        int storedYear = storedCal.get(Calendar.YEAR);
        int storedMonth = storedCal.get(Calendar.MONTH);
        int storedDay = storedCal.get(Calendar.DAY_OF_MONTH);
        
        int currentYear = currentCal.get(Calendar.YEAR);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);

        if (checkDayOnly) {
            return currentDay != storedDay;
        }
        return currentYear != storedYear || currentMonth != storedMonth;
    }

    private Calendar getGmt8Calendar() {
        TimeZone gmtPlus8 = TimeZone.getTimeZone("GMT+8");
        return Calendar.getInstance(gmtPlus8);
    }

    public synchronized void addBytes(byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return;
            }

            // unsavedBytes counts bytes since the last save. Example: the threshold 153600 is 150 ×
            // 1024, so counters are saved after more than 150 KB.
            AppConfig.unsavedBytes += data.length;
            AppConfig.todayBytes += data.length;
            AppConfig.monthBytes += data.length;

            // persist the counters once enough bytes have accumulated
            if (AppConfig.unsavedBytes > saveThresholdBytes) {
                // The last save's time is read before this save's thread can replace it.
                long[] stored = this.loadStoredFlow();
                // Month change restarts both counters, a day change alone only today's, from the
                // bytes counted since that save (after checkReset at start, these are the same).
                if (this.isDayChanged(stored[2], false)) {
                    AppConfig.todayBytes = AppConfig.unsavedBytes;
                    AppConfig.monthBytes = AppConfig.unsavedBytes;
                } else if (this.isDayChanged(stored[2], true)) {
                    AppConfig.todayBytes = AppConfig.unsavedBytes;
                }
                AppConfig.unsavedBytes = 0L;
                this.saveSync(AppConfig.todayBytes, AppConfig.monthBytes);
            }
        } catch (Exception e) {
        }
    }

    public void saveAsync(long todayBytes, long monthBytes) {
        FlowReportThread reportThread = new FlowReportThread(this, todayBytes, monthBytes, true);
        reportThread.start();
    }

    public synchronized void saveSync(long todayBytes, long monthBytes) {
        FlowReportThread reportThread = new FlowReportThread(this, todayBytes, monthBytes, false);
        reportThread.start();
    }

    /**
     * Returns {0, 0, 0} when the store is absent, has no records, or holds a non-numeric field.
     */
    private long[] loadStoredFlow() {
        RecordList recordList = this.buildRecordStore();

        if (RecordStoreWrapper.exists("dataFlow")) {
            RecordStoreWrapper store = TaskRegistry.getInstance().create("dataFlow", recordList, false);
            Vector[] records = store.readRecords();

            if (records != null) {
                long[] values = new long[3];
                try {
                    values[0] = Long.parseLong((String) records[0].elementAt(0));
                    values[1] = Long.parseLong((String) records[0].elementAt(1));
                    values[2] = Long.parseLong((String) records[0].elementAt(2));
                    return values;
                } catch (NumberFormatException e) {
                } finally {
                    store.close();
                }
            }
            store.close();
        }

        return new long[]{0L, 0L, 0L};
    }

    private RecordList buildRecordStore() {
        RecordList records = new RecordList(3);
        records.addItem(recordKeys[0], (byte) 3);
        records.addItem(recordKeys[1], (byte) 3);
        records.addItem(recordKeys[2], (byte) 3);
        return records;
    }

    /**
     * Static bridge giving code outside an instance the same three-field record layout.
     */
    static RecordList schemaOf(FlowMonitor monitor) {
        return monitor.buildRecordStore();
    }

    static String[] getRecordKeys() {
        return recordKeys;
    }
}
