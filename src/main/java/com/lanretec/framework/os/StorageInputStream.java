/*
 * Declares an input stream whose read position can be read and set to an absolute offset.
 */
package com.lanretec.framework.os;

import java.io.IOException;
import java.io.InputStream;

public abstract class StorageInputStream extends InputStream {
	
	public abstract void setPosition(int position)  throws IOException;
	public abstract int getPosition();
	
}
