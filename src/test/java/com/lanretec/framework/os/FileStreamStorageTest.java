package com.lanretec.framework.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.impl.FactoryStreamStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStreamStorageTest {
	private static byte[] readAll(StorageInputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[7];
		int read;
		while ((read = is.read(buf)) > 0)
			out.write(buf, 0, read);
		return out.toByteArray();
	}

	@Test
	public void recordsAreFilesThatAreDirtyUntilClosed() throws Exception {
		// the flags attachments use: files, with dirty records managed
		StreamStorage storage = FactoryStreamStorage.getStreamStorage("H3ATT", StreamStorage.STORAGE_FLAG_FOR_FILES | StreamStorage.STORAGE_FLAG_MANAGE_DIRTIES);
		byte[] audio = new byte[3000];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)i;

		int id = storage.addRecord();
		assertEquals(StreamStorage.RECORD_MISSING, storage.hasRecord(id));
		StorageOutputStream os = storage.openOutputStream(id);
		os.write(audio, 0, 1000);
		assertEquals(StreamStorage.RECORD_DIRTY, storage.hasRecord(id));
		assertTrue(os.copyFrom(new ByteArrayInputStream(audio, 1000, 2000)));
		assertEquals(StreamStorage.RECORD_EXISTS, storage.hasRecord(id));

		StorageInputStream is = storage.getRecord(id);
		assertEquals(3000, is.available());
		is.mark(0);
		assertArrayEquals(audio, readAll(is));
		is.reset();
		is.setPosition(2990);
		assertEquals(2990, is.getPosition());
		assertEquals((byte)2990, (byte)is.read());
		is.close();

		int second = storage.addRecord();
		assertTrue(second > id);
		assertTrue(storage.updateRecord(second, new ByteArrayInputStream(new byte[] { 9 })));
		Vector ids = storage.enumerate();
		assertEquals(2, ids.size());
		assertTrue(ids.contains(Integer.valueOf(id)) && ids.contains(Integer.valueOf(second)));
		assertTrue(FactoryStreamStorage.getUsedSpace() >= 3001);
		assertTrue(FactoryStreamStorage.getFreeSpace() > 0);

		assertTrue(storage.deleteRecord(id));
		assertEquals(StreamStorage.RECORD_MISSING, storage.hasRecord(id));
		assertNull(storage.getRecord(id));
		storage.deleteAllRecords();
		assertEquals(0, storage.enumerate().size());
		// ids are not given out again
		assertTrue(storage.addRecord() > second);
	}
}
