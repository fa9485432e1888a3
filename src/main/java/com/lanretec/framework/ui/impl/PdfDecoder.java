package com.lanretec.framework.ui.impl;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Renders the pages of a PDF document. OSMainControl loads the implementation by name
 * (PdfDecoderImpl); without one, PDF images are not shown.
 */
public interface PdfDecoder
{
	/**
	 * Reads the document; the stream may be closed afterwards.
	 */
	void init(InputStream data) throws Exception;

	int getNumPages();

	/**
	 * Starts rendering the page; getWidth and getHeight give its size at once.
	 * @param wait Whether to return only once the page is rendered
	 */
	void setPage(int page, boolean wait);

	int getWidth();

	int getHeight();

	/**
	 * Blocks until the page set last is rendered.
	 */
	void waitForFinish() throws Exception;

	/**
	 * @return The page rendered last
	 */
	Bitmap getImage();
}
