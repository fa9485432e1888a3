package com.lanretec.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/**
 * Fax pages are written by the JDK's own TIFF writer (big-endian) or by hand (little-endian) and
 * read back the way OSMainControl's TiffImage reads them.
 */
public class TiffDecoderTest {
	/**
	 * Rows of white, of black, of single pixels, then rows of short runs that each start with a run
	 * of one of the 40 make-up lengths (white and black in turn), every third row a shifted copy of
	 * the row above.
	 */
	private static BufferedImage page(int width, int height, long seed) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Random random = new Random(seed);
		for (int y = 0, k = 0; y < height; y++) {
			boolean copy = y >= 3 && y % 3 == 0;
			int longRun = copy || y < 3 ? -1 : k++;
			for (int x = 0; copy && x < width; x++) {
				img.setRGB(x, y, img.getRGB(Math.min(Math.max(x + y % 7 - 3, 0), width - 1), y - 1));
			}
			for (int x = copy ? width : 0, black = 0, n = 0; x < width; black ^= 1, n++) {
				int run = random.nextInt(4) == 0 ? random.nextInt(4) : random.nextInt(64);
				if (y < 3) {
					run = y == 0 ? width : y == 1 ? (black == 0 ? 0 : width) : x < 100 ? 1 : run;
				} else if (n == longRun % 2) {
					run = 64 * (1 + longRun / 2 % 40) + longRun % 64;
				}
				for (int end = Math.min(x + run, width); x < end; x++) {
					img.setRGB(x, y, black == 1 ? 0xFF000000 : 0xFFFFFFFF);
				}
			}
		}
		return img;
	}

	/** compression null writes uncompressed; t4Options, fillOrder and photometric go in as tags. */
	private static void write(ImageWriter writer, BufferedImage img, String compression, int t4Options, int photometric,
			int fillOrder) throws IOException {
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(compression == null ? ImageWriteParam.MODE_DISABLED : ImageWriteParam.MODE_EXPLICIT);
		if (compression != null) {
			param.setCompressionType(compression);
		}
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param));
		BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION), photometric));
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_FILL_ORDER), fillOrder));
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), 5));
		dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1,
				new long[] { t4Options }));
		writer.writeToSequence(new IIOImage(img, null, dir.getAsMetadata()), param);
	}

	private static byte[] tiff(BufferedImage[] pages, String compression, int t4Options, int photometric,
			int fillOrder) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (BufferedImage img : pages) {
			write(writer, img, compression, t4Options, photometric, fillOrder);
		}
		writer.endWriteSequence();
		out.close();
		return bytes.toByteArray();
	}

	/** Decodes a page as OSMainControl's TiffImage does: select, size, bit depth, then each scanline. */
	private static int[] decodePage(TiffDecoder decoder, int page) throws IOException {
		decoder.setSubfile(page);
		int width = decoder.getSubfileWidth();
		int height = decoder.getSubfileHeight();
		assertArrayEquals(new int[] { 1 }, decoder.getBitDepth());
		int[] pixels = new int[width * height];
		int[] buffer = new int[width];
		for (int y = 0; y < height; y++) {
			decoder.decodeScanline(buffer, 0, 0, y, width, width);
			System.arraycopy(buffer, 0, pixels, y * width, width);
		}
		return pixels;
	}

	private static void assertPage(String what, BufferedImage expected, TiffDecoder decoder, int page) throws IOException {
		int[] pixels = decodePage(decoder, page);
		assertEquals(what, expected.getWidth() * expected.getHeight(), pixels.length);
		assertArrayEquals(what, expected.getRGB(0, 0, expected.getWidth(), expected.getHeight(), null, 0, expected.getWidth()),
				pixels);
	}

	@Test
	public void decodesEachFaxCompressionPhotometricAndFillOrder() throws IOException {
		BufferedImage img = page(2700, 125, 1);
		String[] compressions = { null, "PackBits", "CCITT RLE", "CCITT T.4", "CCITT T.4", "CCITT T.4", "CCITT T.4", "CCITT T.6" };
		// T.4: 1D, 1D with EOLs on bytes, 2D, 2D with EOLs on bytes
		int[] t4Options = { 0, 0, 0, 0, 4, 1, 5, 0 };
		for (int c = 0; c < compressions.length; c++) {
			for (int photometric = 0; photometric < 2; photometric++) {
				// FillOrder 2 is defined for uncompressed and CCITT data only
				for (int fillOrder = 1; fillOrder <= (c == 1 ? 1 : 2); fillOrder++) {
					String what = compressions[c] + " T4Options " + t4Options[c] + " photometric " + photometric
							+ " fill order " + fillOrder;
					byte[] data = tiff(new BufferedImage[] { img }, compressions[c], t4Options[c], photometric, fillOrder);
					TiffDecoder decoder = new TiffDecoder(new ByteArrayInputStream(data));
					assertEquals(what, 1, decoder.getSubfileCount());
					assertPage(what, img, decoder, 0);
				}
			}
		}
	}

	/** Modified Huffman lines coded by hand, each on a byte: white 8 black 8, white 3 black 2 white 11. */
	private static byte[] littleEndianFax() {
		ByteBuffer b = ByteBuffer.allocate(102).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 7);
		int[][] entries = { { 256, 3, 16 }, { 257, 3, 2 }, { 258, 3, 1 }, { 259, 3, 2 }, { 262, 3, 0 }, { 273, 4, 98 },
				{ 279, 4, 4 } };
		for (int[] e : entries) {
			b.putShort((short) e[0]).putShort((short) e[1]).putInt(1).putInt(e[2]);
		}
		// 10011 000101, 1000 11 01000
		return b.putInt(0).put((byte) 0x98).put((byte) 0xA0).put((byte) 0x8D).put((byte) 0).array();
	}

	@Test
	public void selectsThePagesOfAFaxInEitherByteOrder() throws IOException {
		BufferedImage first = page(1728, 20, 2);
		BufferedImage second = page(864, 9, 3);
		TiffDecoder decoder = new TiffDecoder(new ByteArrayInputStream(
				tiff(new BufferedImage[] { first, second }, "CCITT T.6", 0, 0, 1)));
		assertEquals(2, decoder.getSubfileCount());
		assertPage("page 2", second, decoder, 1);
		assertPage("page 1 again", first, decoder, 0);

		int w = 0xFFFFFFFF, b = 0xFF000000;
		assertArrayEquals(new int[] { w, w, w, w, w, w, w, w, b, b, b, b, b, b, b, b, w, w, w, b, b, w, w, w, w, w, w, w, w, w, w, w },
				decodePage(new TiffDecoder(new ByteArrayInputStream(littleEndianFax())), 0));
	}

	@Test
	public void failsOnPagesItCannotDecode() throws IOException {
		BufferedImage gray = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(gray);
		out.close();
		TiffDecoder decoder = new TiffDecoder(new ByteArrayInputStream(bytes.toByteArray()));
		try {
			decoder.decodeScanline(new int[4], 0, 0, 0, 4, 4);
			fail("grey page decoded");
		} catch (IOException expected) {
		}

		// a T.6 page whose data is zeros holds no code
		byte[] data = tiff(new BufferedImage[] { page(64, 3, 4) }, "CCITT T.6", 0, 0, 1);
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		int offset = dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS).getAsInt(0);
		for (int i = 0; i < dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS).getAsInt(0); i++) {
			data[offset + i] = 0;
		}
		decoder = new TiffDecoder(new ByteArrayInputStream(data));
		try {
			decoder.decodeScanline(new int[64], 0, 0, 0, 64, 64);
			fail("zeros decoded");
		} catch (IOException expected) {
		}
	}
}
