package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Wraps one JSR-75 FileConnection. Paths carry no "file:///" prefix (a root looks like "e/") and
 * directories end with "/". No member throws a checked exception: failures give false, -1 or null.
 */
class FileAccess {

    private FileConnection conn;

    /**
     * The file system roots, each ending with "/"; null when they cannot be listed.
     */
    static String[] listRoots() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            Vector names = new Vector();
            while (roots.hasMoreElements()) {
                names.addElement(roots.nextElement());
            }
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes any previous connection and opens path for reading and writing. The file need not
     * exist yet.
     */
    boolean open(String path) {
        close();
        try {
            conn = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
            return true;
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    void close() {
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
            conn = null;
        }
    }

    /**
     * 1 when the file or directory exists, 0 when it does not, -1 on error.
     */
    int checkExists() {
        if (conn == null) {
            return -1;
        }
        return conn.exists() ? 1 : 0;
    }

    /**
     * 1 for an existing directory, 0 otherwise, -1 on error.
     */
    int getKind() {
        if (conn == null) {
            return -1;
        }
        return conn.exists() && conn.isDirectory() ? 1 : 0;
    }

    boolean canRead() {
        return conn != null && conn.canRead();
    }

    long getSize() {
        if (conn == null) {
            return -1L;
        }
        try {
            return conn.fileSize();
        } catch (IOException e) {
            return -1L;
        }
    }

    long getAvailableSize() {
        if (conn == null) {
            return -1L;
        }
        return conn.availableSize();
    }

    boolean createFile() {
        if (conn == null) {
            return false;
        }
        try {
            conn.create();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean createDirectory() {
        if (conn == null) {
            return false;
        }
        try {
            conn.mkdir();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean deleteFile() {
        if (conn == null) {
            return false;
        }
        try {
            conn.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames the file within its directory; name carries no path.
     */
    boolean rename(String name) {
        if (conn == null) {
            return false;
        }
        try {
            conn.rename(name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void setHidden(boolean hidden) {
        if (conn != null) {
            try {
                conn.setHidden(hidden);
            } catch (IOException e) {
            }
        }
    }

    /**
     * The entries of the open directory matching filter; directory names keep their "/". Null on
     * error.
     */
    String[] listEntries(String filter, boolean hidden) {
        if (conn == null) {
            return null;
        }
        try {
            Enumeration entries = conn.list(filter, hidden);
            Vector names = new Vector();
            while (entries.hasMoreElements()) {
                names.addElement(entries.nextElement());
            }
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    InputStream openInput() {
        if (conn == null) {
            return null;
        }
        try {
            return conn.openInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    DataInputStream openDataInput() {
        if (conn == null) {
            return null;
        }
        try {
            return conn.openDataInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    OutputStream openOutput() {
        if (conn == null) {
            return null;
        }
        try {
            return conn.openOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    DataOutputStream openDataOutput() {
        if (conn == null) {
            return null;
        }
        try {
            return conn.openDataOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An output stream positioned at offset; the callers only append there.
     */
    OutputStream openOutputAt(long offset) {
        if (conn == null) {
            return null;
        }
        try {
            return conn.openOutputStream(offset);
        } catch (IOException e) {
            return null;
        }
    }
}
