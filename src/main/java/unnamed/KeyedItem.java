package unnamed;

/**
 * Equality and hash use only the key, so items with the same key match in collections. The key
 * must not be null, or hashCode and equals throw.
 */
public class KeyedItem {
    private String key = "";
    private long duration;
    private long endTime;
    private byte state;
    private Downloader delegate;

    public KeyedItem() {
        // A new item starts in state 2.
        this.state = 2;
    }

    public void setDelegate(final Downloader delegate) {
        this.delegate = delegate;
    }

    /**
     * Aborts the delegate and sets state 1. While a delegate is attached, getState still reports
     * the delegate's state, not this one.
     */
    public void setFlag(final boolean flag) {
        if (this.delegate != null) {
            this.delegate.abort(flag);
        }
        this.state = 1;
    }

    public byte getState() {
        // An attached delegate overrides the stored values: state, total length as duration, and
        // downloaded amount as end time.
        if (this.delegate != null) {
            return this.delegate.getDownloadState();
        }
        return this.state;
    }

    public void setState(final byte state) {
        this.state = state;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public long getDuration() {
        if (this.delegate != null) {
            return this.delegate.getTotalLength();
        }
        // Stored durations of zero or below are reported as 0.
        if (this.duration > 0L) {
            return this.duration;
        }
        return 0L;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public long getEndTime() {
        if (this.delegate != null) {
            return this.delegate.getDownloaded();
        }
        return this.endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof KeyedItem) {
            return ((KeyedItem)o).getKey().equals(this.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }
}
