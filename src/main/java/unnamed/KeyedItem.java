package unnamed;

/**
 * Equality and hash use only the key, so items with the same key match in collections. The key
 * must not be null, or hashCode and equals throw.
 */
public class KeyedItem {
    private String key = "";
    private long totalLength;
    private long downloaded;
    private byte state;
    private Downloader downloader;

    public KeyedItem() {
        // A new item starts in state 2.
        this.state = 2;
    }

    public void setDownloader(final Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Aborts the downloader and sets state 1. While a downloader is attached, getState still reports
     * the downloader's state, not this one.
     */
    public void abort(final boolean notifyListener) {
        if (this.downloader != null) {
            this.downloader.abort(notifyListener);
        }
        this.state = 1;
    }

    public byte getState() {
        // An attached downloader overrides the stored values: state, total length and
        // downloaded amount.
        if (this.downloader != null) {
            return this.downloader.getDownloadState();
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

    public long getTotalLength() {
        if (this.downloader != null) {
            return this.downloader.getTotalLength();
        }
        // Stored lengths of zero or below are reported as 0.
        if (this.totalLength > 0L) {
            return this.totalLength;
        }
        return 0L;
    }

    public void setTotalLength(final long totalLength) {
        this.totalLength = totalLength;
    }

    public long getDownloaded() {
        if (this.downloader != null) {
            return this.downloader.getDownloaded();
        }
        return this.downloaded;
    }

    public void setDownloaded(final long downloaded) {
        this.downloaded = downloaded;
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
