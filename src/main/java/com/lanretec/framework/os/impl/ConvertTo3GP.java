/*
 * Turns a raw AMR stream into a 3GP file in two passes. analyzeAMR skips the six-byte signature,
 * copies every complete frame to a .tmp file next to the destination and returns each frame's
 * offset in it. convertAMR then derives frame sizes and builds a tree of DataElement objects:
 * ftyp, a moov holding one audio track, and an mdat that streams the temp file. It shifts the
 * offsets to absolute file positions and pulls the tree out in 1 KB reads. Box sizes are fixed
 * when each box is built, but int[] tables become bytes only on first read, which is what lets the
 * offsets be patched after the tree exists.
 */
package com.lanretec.framework.os.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ConvertTo3GP {
	private static final String AMR_SIGNATURE = "#!AMR\n";
	static final int HDLR_VIDEO = 0;
	static final int HDLR_AUDIO = 1;
	static final int HDLR_HINT = 2;
	static final int HDLR_META = 3;
	private static final short[] AMR_BLOCK_SIZE = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * I/O errors are only printed; when analysis fails the temp file is deleted and nothing is
	 * written to destFile.
	 */
	public void convertAMR(InputStream inputStream, String destFile) {
		try {
			inputStream.mark(Integer.MAX_VALUE);

			Date creat = new Date();
			Date modif = new Date();
			int dot = destFile.lastIndexOf('.');
			// The temp name replaces the last extension: "rec.3gp" gives "rec.tmp", and a name
			// with no dot just gets ".tmp" appended.
			String tempFile = (dot == -1 ? destFile : destFile.substring(0, dot)) + ".tmp";
			// Here sampleSizes holds each frame's byte offset in the temp file, not its size; it
			// becomes the stco table, while frameSizes becomes stsz.
			int[] sampleSizes = analyzeAMR(inputStream, tempFile);
			inputStream.close();
			if (sampleSizes == null) {
				new File(tempFile).delete();
				return;
			}
			int size = sampleSizes.length;
			// Frames differ in size (a silence descriptor is shorter than speech): each sample's
			// size is the distance to the next frame, the last one's to the end of the data.
			int[] frameSizes = new int[size];
			for (int i = 0; i < size; i++) {
				// Example: offsets {0, 32, 46} with a 59-byte temp file give sizes {32, 14, 13}.
				frameSizes[i] = (i + 1 < size ? sampleSizes[i + 1] : (int) new File(tempFile).length()) - sampleSizes[i];
			}
			InputStream fis = new FileInputStream(tempFile);
			// Each frame is one sample of 160 units at a time scale of 8000, so 50 frames give a
			// duration of 8000 units, one second; width and height are 0 and the data URL is
			// empty.
			StreamsDataElement top = new StreamsDataElement(new DataElement[] {
					writeFtyp("3gp4"),
					new BoxDataElement("moov", new DataElement[] {
							writeMvhd(creat, modif, 8000, size * 160),
							writeTrak(creat, modif, 1, 8000, size * 160, 0, 0, HDLR_AUDIO, "SoundHandler", 0, "", size, 160, frameSizes, sampleSizes)
					}),
					writeMdat(fis)
			});
			
			// mdat is a top-level child after ftyp (20 bytes) and moov, so its position is their
			// total length; adding 8 skips its size and type fields to reach the first frame. This
			// must run after the tree is built and before any read, since the offset array is
			// encoded only on first read.
			int pos = top.findBoxPos("mdat");
			for (int i = 0; i < size; i++) {
				sampleSizes[i] += pos + 8;
			}

			try {
				FileOutputStream fos = new FileOutputStream(destFile);
				try {
					byte[] buf = new byte[1024];
					// Each read returns bytes from a single leaf, so it can be shorter than the
					// buffer or even zero; looping on isEos rather than on the count is what ends
					// the copy.
					while (!top.isEos()) {
						int rb = top.read(buf);
						fos.write(buf, 0, rb);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
			new File(tempFile).delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mdat size comes from the stream's available() at construction, so the stream must be
	 * opened and still unread when this is called.
	 */
	static StreamsDataElement writeMdat(InputStream is) {
		return new BoxDataElement("mdat", new DataElement[] {
				new StreamDataElement(is)
		});
	}

	/**
	 * Writes the brand, a zero minor version and the same brand again as the only compatible
	 * brand: 20 bytes with the box header.
	 */
	static StreamsDataElement writeFtyp(String majorBrand) {
		return new BoxDataElement("ftyp", new DataElement[] {
				new ValueDataElement(majorBrand),
				new ValueDataElement(0, 32),
				new ValueDataElement(majorBrand)
		});
	}

	/**
	 * Seconds from the local-time start of 1904 to d. The int cast wraps negative for present-day
	 * values, but the 32-bit ValueDataElement writes the same low 32 bits, so the field still
	 * holds the unsigned count.
	 */
	static int convertDate(Date d) {
		Calendar start = Calendar.getInstance();
		start.set(1904, Calendar.JANUARY, 1, 0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(d);
		return (int) ((endDate.getTimeInMillis() - start.getTimeInMillis()) / 1000);
	}

	/**
	 * The box is 108 bytes, an 8-byte header plus 100 bytes of fields; rate and volume are
	 * fixed-point 1.0 (16.16 and 8.8), and the next track ID of -1 is written as FF FF FF FF.
	 */
	static StreamsDataElement writeMvhd(Date creat, Date modif, int timeScale, int duration) {
		return new BoxDataElement("mvhd", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(convertDate(creat), 32),//Creation time
				new ValueDataElement(convertDate(modif), 32),//Modification time
				new ValueDataElement(timeScale, 32),//Time scale
				new ValueDataElement(duration, 32),//Duration
				new ValueDataElement(0x00010000, 32),//Preferred rate
				new ValueDataElement(0x0100, 16),//Preferred volume
				new ValueDataElement(0, 16),//Reserved
				new ValueDataElement(new int[] {0, 0}),//Reserved
				new ValueDataElement(new int[] {
						0x00010000, 0, 0,
						0, 0x00010000, 0,
						0, 0, 0x40000000
				}),//Matrix structure
				new ValueDataElement(new int[6]),//Pre-defined
				new ValueDataElement(-1, 32)//Next track ID
		});
	}

	/**
	 * The track header gets only the duration, while timeScale goes to the media header;
	 * sampleSizes feeds stsz and samplesOffset feeds stco, one entry per sample in each.
	 */
	static StreamsDataElement writeTrak(
			Date creat, Date modif, int id,
			// tkhd
			int timeScale, int duration,
			int width, int height,
			// mdia
			int handlerType, String handlerName, int balance, String dataUrl,
			// minf
			int samplesCount, int samplesDelta, int[] sampleSizes, int[] samplesOffset) {
		return new BoxDataElement("trak", new DataElement[] {
				writeTkhd(creat, modif, id, duration, width, height),
				writeMdia(creat, modif, timeScale, duration, handlerType, handlerName, balance, dataUrl, samplesCount, samplesDelta, sampleSizes, samplesOffset)
		});
	}

	static StreamsDataElement writeTkhd(Date creat, Date modif, int id, int duration, int width, int height) {
		return new BoxDataElement("tkhd", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0x000003, 24),//Flags
				new ValueDataElement(convertDate(creat), 32),//Creation time
				new ValueDataElement(convertDate(modif), 32),//Modification time
				new ValueDataElement(id, 32),//Track ID
				new ValueDataElement(0, 32),//Reserved
				new ValueDataElement(duration, 32),//Duration
				new ValueDataElement(new int[] {0, 0}),//Reserved
				new ValueDataElement(0, 16),//Layer
				new ValueDataElement(0, 16),//Alternate group
				new ValueDataElement(0x0100, 16),//Volume
				new ValueDataElement(0, 16),//Reserved
				new ValueDataElement(new int[] {
						0x00010000, 0, 0, 0, 0x00010000, 0,	0, 0, 0x40000000
				}),//Matrix structure
				new ValueDataElement(width, 32),//Track width
				new ValueDataElement(height, 32),//Track height
		});
	}

	//Media
	static StreamsDataElement writeMdia(
			Date creat, Date modif, int timeScale, int duration,
			int handlerType, String handlerName, int balance, String dataUrl,
			// minf
			int samplesCount, int samplesDelta, int[] sampleSizes, int[] samplesOffset) {
		return new BoxDataElement("mdia", new DataElement[] {
				writeMdhd(creat, modif, timeScale, duration),
				writeHdlr(handlerType, handlerName),
				writeMinf(balance, dataUrl, timeScale, samplesCount, samplesDelta, sampleSizes, samplesOffset)
		});
	}

	///Media header
	static StreamsDataElement writeMdhd(Date creat, Date modif, int timeScale, int duration) {
		return new BoxDataElement("mdhd", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(convertDate(creat), 32),//Creation time
				new ValueDataElement(convertDate(modif), 32),//Modification time
				new ValueDataElement(timeScale, 32),//Time scale
				new ValueDataElement(duration, 32),//Duration
				new ValueDataElement(0, 16),//Language
				new ValueDataElement(0, 16)//Pre-defined
		});
	}

	///Handler
	static StreamsDataElement writeHdlr(int handlerType, String handlerName) {
		String handlerId = null;
		switch (handlerType) {
		case HDLR_VIDEO:
			handlerId = "vide";
			break;
		case HDLR_AUDIO:
			handlerId = "soun";
			break;
		case HDLR_HINT:
			handlerId = "hint";
			break;
		case HDLR_META:
			handlerId = "meta";
			break;
		}
		return new BoxDataElement("hdlr", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(0, 32),//Pre-defined
				new ValueDataElement(handlerId),//Handler type
				new ValueDataElement(new int[3]),//Reserved
				new ValueDataElement((char)handlerName.length() + handlerName)//Length-prefixed name
		});
	}

	///Media information
	static StreamsDataElement writeMinf(int balance, String dataUrl, int timeScale,
			int samplesCount, int samplesDelta, int[] sampleSizes, int[] samplesOffset) {
		return new BoxDataElement("minf", new DataElement[] {
				writeSmhd(balance),
				writeDinf(dataUrl),
				writeStbl(timeScale, samplesCount, samplesDelta, sampleSizes, samplesOffset)
		});
	}

	///Sound Media header
	static StreamsDataElement writeSmhd(int balance) {
		return new BoxDataElement("smhd", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(balance, 16),//Balance
				new ValueDataElement(0, 16)//Reserved
		});
	}

	///Data information
	static StreamsDataElement writeDinf(String dataUrl) {
		// One dref entry; an empty dataUrl sets flag 1 and adds no bytes, giving a 12-byte url
		// box.
		return new BoxDataElement("dinf", new DataElement[] {
				new BoxDataElement("dref", new DataElement[] {
						new ValueDataElement(0, 8),//Version
						new ValueDataElement(0, 24),//Flags
						new ValueDataElement(1, 32),//Entry-count
						new BoxDataElement("url ", new DataElement[] {
								new ValueDataElement(0, 8),//Version
								new ValueDataElement(dataUrl.length() == 0 ? 1 : 0, 24),//Flags
								new ValueDataElement(dataUrl)//dataUrl
						})
				})
		});
	}

	///Sample Table
	static StreamsDataElement writeStbl(
			int timeScale,
			int samplesCount,
			int samplesDelta,
			int[] sampleSizes,
			int[] samplesOffset) {
		// stsc maps every chunk to one sample, so each frame is its own chunk and stco needs one
		// absolute offset per frame.
		return new BoxDataElement("stbl", new DataElement[] {
				writeStsd(timeScale),
				writeStts(samplesCount, samplesDelta),
				writeStsc(),
				writeStsz(sampleSizes, samplesCount),
				writeStco(samplesOffset)
		});
	}

	///Sample descriptions
	static StreamsDataElement writeStsd(int timeScale) {
		return new BoxDataElement("stsd", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(1, 32),//Entry-count
				writeSamr(timeScale)
		});
	}

	///Sound Sample Description Box
	static StreamsDataElement writeSamr(int timeScale) {
		// The sampling rate is written as 16 bits followed by 16 zero bits, so a timeScale of 8000
		// lands as the integer part of a 16.16 fixed-point value.
		return new BoxDataElement("samr", new DataElement[] {
				new ValueDataElement(new byte[6]),//Reserved
				new ValueDataElement(1, 16),//Data-reference-index
				new ValueDataElement(new int[2]),//Reserved
				new ValueDataElement(1, 16),//Channelcount
				new ValueDataElement(0x0010, 16),//Samplesize
				new ValueDataElement(0, 32),//Reserved
				new ValueDataElement(timeScale, 16),//Sampling rate
				new ValueDataElement(0, 16),//Reserved
				writeDamr()
		});
	}

	//AMR decode information: frame size etc.
	static StreamsDataElement writeDamr() {
		// One frame per sample matches the one-frame samples that stsz and stco describe.
		return new BoxDataElement("damr", new DataElement[] {
				new ValueDataElement("slnt"),//Vendor
				new ValueDataElement(1, 8),//Decoder version
				new ValueDataElement(0x83FF, 16),//Mode set
				new ValueDataElement(0, 8),//Mode change period = no change
				new ValueDataElement(1, 8)//Frames per sample = 1
		});
	}

	//Decoding Time to Sample Box
	static StreamsDataElement writeStts(int samplesCount, int samplesDelta) {
		// A single run covers all samples: samplesCount samples each lasting samplesDelta units,
		// such as 50 samples of 160.
		return new BoxDataElement("stts", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(1, 32),//Entry-count
				new ValueDataElement(samplesCount, 32),//Samplecount
				new ValueDataElement(samplesDelta, 32)//Sampledelta
		});
	}

	//Sample to Chunk Box
	static StreamsDataElement writeStsc() {
		return new BoxDataElement("stsc", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(1, 32),//Entry-count
				new ValueDataElement(1, 32),//First chunk
				new ValueDataElement(1, 32),//Samples per chunk
				new ValueDataElement(1, 32)//Sample description ID
		});
	}

	//Sample Size Box
	static StreamsDataElement writeStsz(int[] sampleSizes, int samplesCount) {
		return new BoxDataElement("stsz", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(0, 32),//Sample size: 0, each one is in the table
				new ValueDataElement(samplesCount, 32),//Entry-count
				new ValueDataElement(sampleSizes)//Entry sizes
		});
	}

	//Chunk Offset Box
	static StreamsDataElement writeStco(int[] samplesOffset) {
		return new BoxDataElement("stco", new DataElement[] {
				new ValueDataElement(0, 8),//Version
				new ValueDataElement(0, 24),//Flags
				new ValueDataElement(samplesOffset.length, 32),//Entry-count
				new ValueDataElement(samplesOffset)//Chunk offset
		});
	}

	/**
	 * Payload length of the frame being copied in analyzeAMR, looked up in AMR_BLOCK_SIZE; it is
	 * instance state, overwritten for every frame.
	 */
	int frameSize;

	private int[] analyzeAMR(InputStream inputStream, String tempFile) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(tempFile);
		Vector sampleSizes = new Vector();
		try {
			int fp = 0;
			// The signature bytes are skipped without being checked.
			inputStream.skip(AMR_SIGNATURE.length());
			// 32 bytes hold one header byte plus the largest table entry, 31.
			byte[] buf = new byte[32];
			while (true) {
				int j = inputStream.read();
				if (j == -1) break;

				buf[0] = (byte)j;
				// Bits 3 to 6 of the header byte index AMR_BLOCK_SIZE: header 0x3C gives index 7,
				// so 31 payload bytes are read and 32 written; indexes 9 to 15 give 0, leaving a
				// lone header byte.
				j = j >> 3;
				j = j & 0xF;
				frameSize = AMR_BLOCK_SIZE[j];

				//copy frame header and data into the temp file
				int n = 0;
				while (n < frameSize) {
					int r = inputStream.read(buf, 1 + n, frameSize - n);
					if (r == -1) break;
					n += r;
				}
				// A frame cut short by the end of input is dropped, so the temp file and the
				// offset list hold only complete frames.
				if (n < frameSize) break;
				fos.write(buf, 0, frameSize + 1);
				// The frame's start offset is recorded before fp advances past header and payload.
				sampleSizes.addElement(fp);
				fp += frameSize + 1;
			}
			fos.close();
			int[] arra = new int[sampleSizes.size()];
			for (int i = 0; i < arra.length; i++) {
				arra[i] = ((Integer)sampleSizes.elementAt(i)).intValue();
			}
			return arra;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				fos.close();
			} catch (IOException e) {
			}
			return null;
		}
	}

	/**
	 * Pull-based byte source: read copies the next piece to the start of buf and returns its
	 * length; pos is the read cursor, and each subclass sets its meaning.
	 */
	static abstract class DataElement {
		int pos = 0;
		public abstract int getLength();
		public abstract int read(byte[] buf);
		public abstract boolean isEos();
	}

	/**
	 * Here pos indexes the current child; read moves to the next child only once the current one
	 * reports its end.
	 */
	static class StreamsDataElement extends DataElement {
		DataElement[] data;

		public StreamsDataElement() {
		}

		public StreamsDataElement(DataElement[] dat) {
			data = dat;
		}

		public int getLength() {
			int len = 0;
			for (int i = 0; i < data.length; i++) {
				len += data[i].getLength();
			}
			return len;
		}

		public int read(byte[] buf) {
			int rb = 0;
			if (pos < data.length) {
					rb = data[pos].read(buf);
					if (data[pos].isEos()) {
						pos++;
					}
			}
			return rb;
		}

		public boolean isEos() {
			return pos >= data.length;
		}

		/**
		 * Depth-first, first match wins; like findBoxPos it matches only direct children.
		 */
		public BoxDataElement findBox(String boxType) {
			for (int i = 0; i < data.length; i++) {
				DataElement de = data[i];
				if (de instanceof BoxDataElement) {
					BoxDataElement bde = (BoxDataElement) de;
					if (bde.getBoxType().equals(boxType)) {
						return bde;
					} else {
						bde = bde.findBox(boxType);
						if (bde != null) {
							return bde;
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns the offset of the first matching box relative to this element, or -1. Only
		 * direct children match, because a box keeps its own children inside a plain
		 * StreamsDataElement that the search does not enter. With children {ftyp of 20 bytes, moov
		 * of L bytes, mdat}, mdat is found at 20 + L.
		 */
		public int findBoxPos(String boxType) {
			int pos = 0;
			for (int i = 0; i < data.length; i++) {
				DataElement de = data[i];
				if (de instanceof BoxDataElement) {
					BoxDataElement bde = (BoxDataElement) de;
					if (bde.getBoxType().equals(boxType)) {
						return pos;
					} else {
						int bpos = bde.findBoxPos(boxType);
						if (bpos != -1) {
							return pos + bpos;
						}
					}
				}
				pos += de.getLength();
			}
			return -1;
		}
	}

	static class BoxDataElement extends StreamsDataElement {
		String boxType;
		
		public String getBoxType() {
			return boxType;
		}
		
		/**
		 * The size field is fixed here as the children's total plus 8 for the size and type
		 * fields, so children must not change length afterwards.
		 */
		public BoxDataElement(String bt, DataElement[] dat) {
			boxType = bt;

			int len = 0;
			for (int i = 0; i < dat.length; i++) {
				len += dat[i].getLength();
			}
			len += 4 * 2;//size + boxType

			data = new DataElement[] {
				new ValueDataElement(len, 32),
				new ValueDataElement(bt),
				new StreamsDataElement(dat)
			};
		}
	}

	static class ValueDataElement extends DataElement {
		byte[] dataByte;
		int[] dataInt;

		/**
		 * Writes the low size/8 bytes big-endian: (0x0100, 16) gives 01 00, and (-1, 32) gives FF
		 * FF FF FF.
		 */
		public ValueDataElement(long value, int size) {
			dataByte = new byte[size / 8];
			for (int i = 0; i < dataByte.length; i++) {
				long v = value >> ((dataByte.length - 1 - i) * 8);
				v = v & 0xFF;
				dataByte[i] = (byte) v;
			}
		}

		/**
		 * Encodes with the platform default charset, so the length equals the character count only
		 * for characters that charset writes as one byte.
		 */
		public ValueDataElement(String dat) {
			dataByte = dat.getBytes();
		}

		public ValueDataElement(String dat, int alignment) {
			dataByte = new byte[((dat.length() - 1) / alignment + 1) * alignment];
			byte[] db = dat.getBytes();
			System.arraycopy(db, 0, dataByte, 0, dat.length());
		}

		public ValueDataElement(byte[] dat) {
			dataByte = dat;
		}

		/**
		 * The array is kept by reference and encoded big-endian on first read, so changes made to
		 * it before then reach the output; getLength is 4 bytes per entry either way.
		 */
		public ValueDataElement(int[] dat) {
			dataInt = dat;
		}

		public int getLength() {
			if (dataInt != null) {
				return dataInt.length * 4;
			} else {
				return dataByte.length;
			}
		}

		public int read(byte[] buf) {
			if (dataByte == null) {
				dataByte = new byte[dataInt.length * 4];
				for (int i = 0; i < dataByte.length; i++) {
					int v = dataInt[i / 4] >> ((3 - i % 4) * 8);
					v = v & 0xFF;
					dataByte[i] = (byte) v;
				}
				dataInt = null;
			}
			int l = dataByte.length - pos;
			if (l > buf.length) {
				l = buf.length;
			}
			System.arraycopy(dataByte, pos, buf, 0, l);
			pos += l;
			return l;
		}

		/**
		 * An int element not yet encoded is never at its end, which also keeps dataByte from being
		 * read while still null.
		 */
		public boolean isEos() {
			return dataInt == null && pos >= dataByte.length;
		}
	}

	static class StreamDataElement extends DataElement {
		InputStream data;
		int len;

		/**
		 * The length is what available() reports at this moment; an IOException leaves it at 0.
		 */
		public StreamDataElement(InputStream is) {
			data = is;
			try {
				len = is.available();
			} catch (IOException e) {
			}
		}

		public int getLength() {
			return len;
		}

		/**
		 * Reads at most the bytes now available; an IOException makes read return 0 and isEos
		 * report true.
		 */
		public int read(byte[] buf) {
			int rb = 0;
			try {
				int l = buf.length;
				if (data.available() < buf.length) {
					l = data.available();
				}
				rb = data.read(buf, 0, l);
			} catch (IOException e) {
			}
			return rb;
		}

		public boolean isEos() {
			try {
				return data.available() == 0;
			} catch (IOException e) {
			}
			return true;
		}

	}

}
