package com.lanretec.framework.os.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTo3GPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachAmrFrameKeepsItsOwnSizeInTheSampleTable() throws Exception {
		// speech (12.2 kbit/s, 31 bytes), a silence descriptor (5 bytes), speech again
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes());
		for (int type : new int[] { 7, 8, 7 }) {
			amr.write(type << 3 | 4);
			amr.write(new byte[type == 7 ? 31 : 5]);
		}
		File dest = new File(folder.getRoot(), "reply.3gp");
		new ConvertTo3GP().convertAMR(new ByteArrayInputStream(amr.toByteArray()), dest.getPath());

		byte[] mp4 = Files.readAllBytes(dest.toPath());
		int stsz = new String(mp4, "ISO-8859-1").indexOf("stsz");
		DataInputStream box = new DataInputStream(new ByteArrayInputStream(mp4, stsz + 4, mp4.length));
		box.readInt(); // version and flags
		int[] table = new int[2 + 3];
		for (int i = 0; i < table.length; i++)
			table[i] = box.readInt();
		// a sample size of 0 says the sizes follow, one for each of the 3 samples
		assertArrayEquals(new int[] { 0, 3, 32, 6, 32 }, table);
	}
}
