package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads the pages (subfiles) of a bilevel TIFF, the form a fax message takes: uncompressed,
 * PackBits, CCITT modified Huffman, T.4 (1D and 2D) and T.6, FillOrder 1 or 2,
 * PhotometricInterpretation 0 or 1. A page is decoded whole on its first scanline request.
 */
public class TiffDecoder
{
	// ITU-T T.4 code tables: terminating codes for runs 0-63, then make-up codes for 64-1728
	static final String[] WHITE_CODES = {
		"00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
		"10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
		"101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
		"0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
		"00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
		"00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
		"00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
		"01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100",
		"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
		"01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
		"011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
		"010011010", "011000", "010011011" };
	static final String[] BLACK_CODES = {
		"0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
		"000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
		"0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
		"00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
		"000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
		"000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
		"000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
		"000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111",
		"0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
		"0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
		"0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
		"0000001011011", "0000001100100", "0000001100101" };
	// Make-up codes for 1792-2560, shared by both colours
	static final String[] EXTENDED_CODES = {
		"00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101",
		"000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111" };
	// 2D modes: pass, horizontal, V0, VR1-VR3, VL1-VL3
	static final String[] MODE_CODES = { "0001", "001", "1", "011", "000011", "0000011", "010", "000010", "0000010" };

	// Indexed by the next 13 bits: code length << 16 | run length (mode number); 0 where no code starts
	static final int[] whiteTable = table(WHITE_CODES, true);
	static final int[] blackTable = table(BLACK_CODES, true);
	static final int[] modeTable = table(MODE_CODES, false);

	static class Subfile
	{
		int width, height, compression = 1, photometric, fillOrder = 1, t4Options, rowsPerStrip;
		int[] bitDepth = { 1 }, stripOffsets, stripByteCounts;
	}

	byte[] data;
	boolean motorola;
	Vector subfiles = new Vector();
	Subfile subfile;
	// the selected subfile's pixels, 1 bit each, rows padded to whole bytes
	byte[] bits;
	// strip being decoded and the bit read next
	byte[] strip;
	int bitPos;

	public TiffDecoder(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
		{
			out.write(buffer, 0, n);
		}
		data = out.toByteArray();
		motorola = data[0] == 'M';

		for (int ifd = u32(4); ifd != 0; ifd = u32(ifd + 2 + 12 * u16(ifd)))
		{
			Subfile sf = new Subfile();
			for (int e = ifd + 2; e < ifd + 2 + 12 * u16(ifd); e += 12)
			{
				switch (u16(e))
				{
				case 256: sf.width = values(e)[0]; break;
				case 257: sf.height = values(e)[0]; break;
				case 258: sf.bitDepth = values(e); break;
				case 259: sf.compression = values(e)[0]; break;
				case 262: sf.photometric = values(e)[0]; break;
				case 266: sf.fillOrder = values(e)[0]; break;
				case 273: sf.stripOffsets = values(e); break;
				case 278: sf.rowsPerStrip = values(e)[0]; break;
				case 279: sf.stripByteCounts = values(e); break;
				case 292: sf.t4Options = values(e)[0]; break;
				}
			}
			// absent, or 2^32-1: one strip holds the page
			if (sf.rowsPerStrip <= 0 || sf.rowsPerStrip > sf.height)
			{
				sf.rowsPerStrip = sf.height;
			}
			subfiles.addElement(sf);
		}
		setSubfile(0);
	}

	public int getSubfileCount()
	{
		return subfiles.size();
	}

	public void setSubfile(int index)
	{
		subfile = (Subfile) subfiles.elementAt(index);
		bits = null;
	}

	public int getSubfileWidth()
	{
		return subfile.width;
	}

	public int getSubfileHeight()
	{
		return subfile.height;
	}

	public int[] getBitDepth()
	{
		return subfile.bitDepth;
	}

	/**
	 * Writes dstWidth ARGB pixels of row y to argb at offset, sampled from the width pixels that
	 * start at column x.
	 */
	public void decodeScanline(int[] argb, int offset, int x, int y, int width, int dstWidth) throws IOException
	{
		if (bits == null)
		{
			bits = decode(subfile);
		}
		int row = y * ((subfile.width + 7) / 8);
		// WhiteIsZero (0) shows 1 bits black, BlackIsZero (1) shows 0 bits black
		int black = subfile.photometric == 0 ? 1 : 0;
		for (int i = 0; i < dstWidth; i++)
		{
			int px = x + i * width / dstWidth;
			argb[offset + i] = ((bits[row + (px >> 3)] >> (7 - (px & 7))) & 1) == black ? 0xFF000000 : 0xFFFFFFFF;
		}
	}

	byte[] decode(Subfile sf) throws IOException
	{
		if (sf.bitDepth.length != 1 || sf.bitDepth[0] != 1)
		{
			throw new IOException("TIFF is not bilevel");
		}
		int rowBytes = (sf.width + 7) / 8;
		byte[] out = new byte[rowBytes * sf.height];
		// changing elements of the coded line and of its reference line, with room for the end marks
		int[] line = new int[sf.width + 4];
		int[] ref = new int[sf.width + 4];
		for (int s = 0; s < sf.stripOffsets.length; s++)
		{
			int first = s * sf.rowsPerStrip;
			int last = Math.min(first + sf.rowsPerStrip, sf.height);
			strip = Arrays.copyOfRange(data, sf.stripOffsets[s], sf.stripOffsets[s] + sf.stripByteCounts[s]);
			if (sf.fillOrder == 2)
			{
				for (int i = 0; i < strip.length; i++)
				{
					strip[i] = (byte) (Integer.reverse(strip[i]) >>> 24);
				}
			}
			bitPos = 0;

			switch (sf.compression)
			{
			case 1:
				System.arraycopy(strip, 0, out, first * rowBytes, Math.min(strip.length, (last - first) * rowBytes));
				break;
			case 32773:
				// PackBits: n >= 0 copies n + 1 bytes, -127..-1 repeats the next byte 1 - n times
				for (int p = 0, o = first * rowBytes; o < last * rowBytes && p < strip.length; )
				{
					int n = strip[p++];
					if (n >= 0)
					{
						System.arraycopy(strip, p, out, o, n + 1);
						p += n + 1;
						o += n + 1;
					}
					else if (n != -128)
					{
						Arrays.fill(out, o, o + 1 - n, strip[p++]);
						o += 1 - n;
					}
				}
				break;
			case 2:
			case 3:
			case 4:
				// the line above a strip's first line is white
				int refCount = 0;
				ref[0] = ref[1] = sf.width;
				for (int r = first; r < last; r++)
				{
					boolean twoD = sf.compression == 4;
					if (sf.compression == 3)
					{
						// T.4 lines begin with EOL, after any fill bits; in 2D its tag bit 1 means a 1D line
						while (bitPos < strip.length * 8 && peek() >> 1 == 0)
						{
							bitPos++;
						}
						if (peek() >> 1 == 1)
						{
							bitPos += 12;
						}
						if ((sf.t4Options & 1) != 0)
						{
							twoD = peek() >> 12 == 0;
							bitPos++;
						}
					}
					int n = twoD ? decode2D(line, ref, refCount, sf.width) : decode1D(line, sf.width);
					// a line is black from each even changing element to the next
					for (int i = 0; i < n; i += 2)
					{
						int end = i + 1 < n ? Math.min(line[i + 1], sf.width) : sf.width;
						for (int px = line[i]; px < end; px++)
						{
							out[r * rowBytes + (px >> 3)] |= 0x80 >> (px & 7);
						}
					}
					// modified Huffman lines begin on a byte
					if (sf.compression == 2)
					{
						bitPos = (bitPos + 7) & ~7;
					}
					int[] swap = ref;
					ref = line;
					line = swap;
					refCount = n;
					ref[n] = ref[n + 1] = sf.width;
				}
				break;
			default:
				throw new IOException("Unsupported TIFF compression " + sf.compression);
			}
		}
		strip = null;
		return out;
	}

	/**
	 * Decodes a line of alternating white and black runs into its changing elements.
	 */
	int decode1D(int[] line, int width) throws IOException
	{
		int n = 0;
		for (int a0 = 0; a0 < width; n++)
		{
			a0 += run((n & 1) == 0 ? whiteTable : blackTable);
			line[n] = a0;
		}
		return n;
	}

	/**
	 * Decodes a line coded against the reference line's changing elements (T.4 2D, T.6).
	 * a0's colour is white while the count of changes so far is even.
	 */
	int decode2D(int[] line, int[] ref, int refCount, int width) throws IOException
	{
		int n = 0, k = 0;
		for (int a0 = -1; a0 < width; )
		{
			// b1: the first change right of a0 to the colour opposite a0's, at an index of n's parity
			if (k > 0)
			{
				k--;
			}
			while (k < refCount && (ref[k] <= a0 || (k & 1) != (n & 1)))
			{
				k++;
			}
			int mode = code(modeTable);
			if (mode == 0)
			{
				a0 = ref[k + 1];
			}
			else if (mode == 1)
			{
				a0 = Math.max(a0, 0) + run((n & 1) == 0 ? whiteTable : blackTable);
				line[n++] = a0;
				a0 += run((n & 1) == 0 ? whiteTable : blackTable);
				line[n++] = a0;
			}
			else
			{
				a0 = ref[k] + (mode < 6 ? mode - 2 : 5 - mode);
				line[n++] = a0;
			}
		}
		return n;
	}

	int run(int[] table) throws IOException
	{
		int run = 0, r;
		do
		{
			r = code(table);
			run += r;
		} while (r >= 64);
		return run;
	}

	int code(int[] table) throws IOException
	{
		int e = table[peek()];
		if (e == 0)
		{
			throw new IOException("Bad CCITT code at bit " + bitPos);
		}
		bitPos += e >>> 16;
		return e & 0xFFFF;
	}

	/**
	 * The next 13 bits of the strip, zeros past its end.
	 */
	int peek()
	{
		int p = bitPos >> 3, v = 0;
		for (int i = p; i < p + 3; i++)
		{
			v = (v << 8) | (i < strip.length ? strip[i] & 0xFF : 0);
		}
		return (v >> (11 - (bitPos & 7))) & 0x1FFF;
	}

	static int[] table(String[] codes, boolean runs)
	{
		int[] table = new int[1 << 13];
		int count = runs ? codes.length + EXTENDED_CODES.length : codes.length;
		for (int i = 0; i < count; i++)
		{
			String code = i < codes.length ? codes[i] : EXTENDED_CODES[i - codes.length];
			int shift = 13 - code.length();
			int value = (code.length() << 16) | (runs && i >= 64 ? (i - 63) * 64 : i);
			Arrays.fill(table, Integer.parseInt(code, 2) << shift, (Integer.parseInt(code, 2) + 1) << shift, value);
		}
		return table;
	}

	int u16(int p)
	{
		return motorola ? (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF) : (data[p + 1] & 0xFF) << 8 | (data[p] & 0xFF);
	}

	int u32(int p)
	{
		return motorola ? u16(p) << 16 | u16(p + 2) : u16(p + 2) << 16 | u16(p);
	}

	/**
	 * The BYTE, SHORT or LONG values of the directory entry at e, held in the entry when they fit.
	 */
	int[] values(int e)
	{
		int size = u16(e + 2) == 3 ? 2 : u16(e + 2) == 4 ? 4 : 1;
		int[] v = new int[u32(e + 4)];
		int p = v.length * size > 4 ? u32(e + 8) : e + 8;
		for (int i = 0; i < v.length; i++, p += size)
		{
			v[i] = size == 2 ? u16(p) : size == 4 ? u32(p) : data[p] & 0xFF;
		}
		return v;
	}
}
