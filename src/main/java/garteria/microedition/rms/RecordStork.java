package garteria.microedition.rms;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The program's record store: the RecordStore members it uses, handed on to one RecordStore.
 */
public class RecordStork
{

	private final RecordStore rs;

	private RecordStork( RecordStore rs )
	{
		this.rs = rs;
	}

	public static RecordStork openRecordStore( String name, boolean create ) throws RecordStoreException
	{
		return new RecordStork( RecordStore.openRecordStore( name, create ) );
	}

	public static String[] listRecordStores()
	{
		return RecordStore.listRecordStores();
	}

	public static void deleteRecordStore( String name ) throws RecordStoreException
	{
		RecordStore.deleteRecordStore( name );
	}

	public int addRecord( byte[] data, int offset, int numBytes ) throws RecordStoreException
	{
		return rs.addRecord( data, offset, numBytes );
	}

	public void setRecord( int id, byte[] data, int offset, int numBytes ) throws RecordStoreException
	{
		// an empty list is saved as null data of 0 bytes, which a phone takes and MicroEmulator does not
		rs.setRecord( id, data == null ? new byte[0] : data, offset, numBytes );
	}

	public int getNumRecords() throws RecordStoreNotOpenException
	{
		return rs.getNumRecords();
	}

	public byte[] getRecord( int id ) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
	{
		return rs.getRecord( id );
	}

	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException
	{
		rs.closeRecordStore();
	}
}
