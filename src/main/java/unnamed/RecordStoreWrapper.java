/*
 * Stores a table of rows as one RMS record, laid out by a RecordList schema that gives each
 * column's kind. serialize writes the row count and then each row's columns in schema order;
 * deserialize reads them back in the same order into one Vector per row, so reads only work with
 * the schema used for the write. Failures in opening, writing or reading are caught and come back
 * as null, -1 or false instead of exceptions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 记录保存器，基于{@link RecordStore}
 */
public class RecordStoreWrapper {

  /**
   * Column kinds are 1 int, 2 boolean, 3 UTF string and 4 length-prefixed byte array; any other
   * kind is neither written nor read.
   */
  public RecordList schema;
  public RecordStore recordStore;

  public RecordStoreWrapper(String storeName, RecordList recordList,
      boolean canCreate) {
    if ((recordList == null) || recordList.size() == 0)
      throw new IllegalArgumentException("表结构不能为空");
    schema = recordList;
    openStore(storeName, canCreate);
  }

  /**
   * 打开记录库
   */
  private void openStore(String storeName, boolean canCreate) {
    try {
      // If opening fails, recordStore stays null: isOpen then reports false, readRecords returns
      // null, and addRecord and saveRecord catch the exception that follows and return -1 or
      // false.
      recordStore = RecordStore.openRecordStore(storeName, canCreate);
    } catch (Exception ex) {
    }
  }

  /**
   * 关闭记录库
   */
  public boolean close() {
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
        // Setting the field to null makes a second close do nothing and still return true.
        recordStore = null;
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * 增加一条或多条记录
   * 
   * @return 保存失败时（不是记录为空导致的）就返回-1
   */
  public int addRecord(RecordRow[] datas) {

    // serialize returns null for a null or empty array, which stores an empty record of 0 bytes.
    byte[] dataArray = serialize(datas);
    try {
      // On success the result is the new record's ID.
      return recordStore.addRecord(dataArray,
          0, dataArray == null ? 0 : dataArray.length);
    } catch (Exception ex1) {
      return -1;
    }
  }

  /**
   * 覆盖原有的记录
   */
  public boolean saveRecord(RecordRow[] datas) {

    try {
      byte[] data = serialize(datas);
      // The first save adds the record, which in a new, empty store gets ID 1; later saves
      // overwrite ID 1, the only record readRecords reads.
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data == null ? 0 : data.length);
      } else
        // an empty list is saved as null data of 0 bytes, which a phone takes and MicroEmulator does not
        recordStore.setRecord(1, data == null ? new byte[0] : data, 0, data == null ? 0 : data.length);
      return true;
    } catch (Exception ex1) {
      return false;
    }
  }

  /**
   * 记录库是否已打开
   */
  public boolean isOpen() {
    return recordStore != null;
  }

  public Vector[] readRecords() {
    synchronized (this) {
      try {
        // A store that is not open and an empty store both give null.
        if ((recordStore == null) || (recordStore.getNumRecords() == 0))
          return null;
        return deserialize(recordStore.getRecord(1));
      } catch (RecordStoreNotOpenException rsnoe) {
      } catch (InvalidRecordIDException rsfe) {
      } catch (RecordStoreException rse) {
      }
      // Any RMS error also gives null, the same result as an empty store.
      return null;
    }
  }

  /**
   * 删除记录库
   */
  public static boolean deleteStore(String storeName) {
    try {
      RecordStore.deleteRecordStore(storeName);
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * 判断记录库是否存在
   */
  public static boolean exists(String storeName) {
    try {
      String[] recordStores = RecordStore.listRecordStores();
      // listRecordStores returns null when no store exists; the loop then throws, and the catch
      // turns that into false.
      for (String record : recordStores)
        if (storeName.equals(record))
          return true;
      return false;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Example: schema [int, string] with one row (7, "ab") writes 4 bytes of count, 4 bytes for 7
   * and 4 bytes for "ab" (a 2-byte length and 2 bytes of text), 12 bytes in all.
   */
  private final byte[] serialize(RecordRow[] datas) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      if ((datas != null) && (datas.length != 0)) {
        byte[] bytes;
        int columns = schema.size();
        int records = datas.length;
        dos.writeInt(records);
        for (int j = 0; j < records; j++) {
          for (int i = 0; i < columns; i++) {
            // Each row needs at least schema.size() values, each of the wrapper type its kind
            // expects; a mismatch throws, and the catch makes the whole result null.
            short type = schema.get(i).kind;

            switch (type) {
            case 2:
              dos.writeBoolean(((Boolean) datas[j].values
                  .elementAt(i)).booleanValue());
              break;
            case 1:
              dos.writeInt(((Integer) datas[j].values
                  .elementAt(i)).intValue());
              break;
            case 3:
              dos.writeUTF(datas[j].values.elementAt(i)
                  .toString());
              break;
            case 4:
              byte[] tmp = (byte[]) datas[j].values.elementAt(i);
              dos.writeInt(tmp.length);
              dos.write(tmp, 0, tmp.length);
            }
          }
        }

        // Flushed before toByteArray, so no buffered bytes are left out.
        dos.flush();
        bytes = baos.toByteArray();

        return bytes;
      }
    } catch (Exception ex) {
      return null;
    } finally {
      try {
        baos.close();
        dos.close();
      } catch (IOException ex) {
      }
    }

    return null;
  }

  private final Vector[] deserialize(byte[] data) {
    if (data == null)
      return null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);
      // The leading int gives the row count, which sets the size of the result array.
      int rows = dis.readInt();
      int columns = schema.size();
      // 记录数据组
      Vector[] result = new Vector[rows];
      for (int i = 0; i < rows; i++) {
        // 记录
        result[i] = new Vector();
        for (int j = 0; j < columns; j++) {
          short columnTypeID = schema.get(j).kind;

          switch (columnTypeID) {
          case 2:
            result[i].addElement(new Boolean(dis.readBoolean()));
            break;
          case 1:
            result[i].addElement(new Integer(dis.readInt()));
            break;
          case 3:
            result[i].addElement(dis.readUTF());
            break;
          case 4:
            int len = dis.readInt();
            // The buffer size comes from the length prefix written by serialize.
            byte[] buffer = new byte[len];

            dis.read(buffer, 0, len);

            result[i].addElement(buffer);
          }
        }
      }
      // Truncated or mismatched data throws partway through and falls through to the null return
      // below.
      return result;
    } catch (Exception e) {
    } finally {
      try {
        bais.close();
        dis.close();
      } catch (IOException ex) {
      }
    }
    return null;
  }

}
