package com.Gardera;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saved data in the RMS (GameUtil.saveRecord/loadRecord): one record store per name, holding a
 * single record, id 1.
 */
public final class RecordStorage {
	public static boolean recordExists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Creates store name with one zero-filled record of size bytes. */
	public static void createRecord(String name, int size) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			store.addRecord(new byte[size], 0, size);
		} finally {
			store.closeRecordStore();
		}
	}

	public static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The record of store name, or null when there is none or it cannot be read. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
