/*
 * Keeps string settings in memory and saves them all to a single record in the named record store.
 * The record holds an int count followed by that many UTF key/value pairs. load reads it and save
 * rewrites it. Values added with put stay only in memory until save runs.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saved settings: key/value pairs kept in one record of a record store.
 */
public final class ParamStore {

	private final String name;

	/**
	 * The keys and values are always Strings, because load and save read and write them with
	 * readUTF and writeUTF.
	 */
	private final Hashtable values = new Hashtable();

	public ParamStore(String name) {
		this.name = name;
	}

	/** Reads the pairs saved before, if any */
	public void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				// Record ids start at 1, so this is the record that addRecord creates in a new,
				// empty store.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// Read pairs are added to what is already in memory, and a read key replaces
					// any earlier value for it.
					values.put(in.readUTF(), in.readUTF());
				}
			}
		} catch (Exception e) {
			// A damaged or short record drops every pair, including those put before load.
			values.clear();
		}
		close(store);
	}

	public String get(String key, String defaultValue) {
		String value = (String) values.get(key);
		return value == null ? defaultValue : value;
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/** Writes all pairs to the record store */
	public void save() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// A value whose UTF-8 form is longer than writeUTF allows throws here, and then
			// nothing is written at all.
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore(name, true);
			// The store keeps only one record, and it is overwritten in place once it exists.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
			// the settings stay in memory; the next save tries again
		}
		close(store);
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// already closed
		}
	}
}
