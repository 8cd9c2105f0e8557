/*
 * Appends one downloaded chunk to the owner's temporary store, at the offset given by the owner's
 * cached-byte count. It then advances that count and marks the store ready once the count equals
 * the expected length. All of this runs under the owner's lock. A failure stops the owner, and a
 * stopped owner that has data has its store closed and dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class ChunkWriteTask extends Thread {

    private byte[] data;
    private final Downloader owner;

    ChunkWriteTask(Downloader owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    public void run() {
        // Holding the owner's lock keeps one chunk's offset read, write and count update from
        // interleaving with another chunk task's.
        synchronized (Downloader.getLock(owner)) {
            if (data != null && data.length > 0) {
                OutputStream os = null;
                if (Downloader.getTempStore(owner) != null) {
                    try {
                        if (os == null) {
                            os = Downloader.getTempStore(owner).openOutputAt(Downloader.getCachedBytes(owner));
                        }
                        // The count advances before the write, so a chunk whose write throws is
                        // still counted.
                        Downloader.addCachedBytes(owner, data.length);
                        if (os != null) os.write(data);
                        // The test is equality, so ready is set only when the total lands exactly
                        // on the length, e.g. chunks of 1024, 1024 and 952 against 3000.
                        if (Downloader.getCachedBytes(owner) == Downloader.getLength(owner)) {
                            Downloader.setTempReady(owner, true);
                        }
                    } catch (IOException e) {
                        Downloader.setRunning(owner, false);
                    } catch (Exception e) {
                        Downloader.setRunning(owner, false);
                    } finally {
                        if (os != null) {
                            try { os.close(); } catch (IOException e1) {}
                            os = null;
                        }
                    }

                    if (!Downloader.isRunning(owner) && Downloader.getTempStore(owner) != null && Downloader.hasData(owner)) {
                        Downloader.getTempStore(owner).close();
                        Downloader.setTempStore(owner, null);
                    }
                }
            }
            // Releasing the buffer means a second run of this task writes nothing.
            data = null;
        }
    }
}
