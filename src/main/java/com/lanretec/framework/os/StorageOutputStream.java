/*
 * Output stream that can be filled from an input stream; copyFrom writes the source, closes this
 * stream, and returns false on any exception.
 */
package com.lanretec.framework.os;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StorageOutputStream extends OutputStream {
	
	public abstract void write(InputStream source) throws IOException;	

	public boolean copyFrom(InputStream source) {
		try {
			write(source);
			close();
			return true;
		} catch (Exception e){
			return false;
		}
	}
	
}
