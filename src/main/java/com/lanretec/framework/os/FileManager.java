package com.lanretec.framework.os;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages all the filesystem accesses related operations. On systems where the
 * root path starts with a separator character, more than one filesystem is
 * emulated in the code. {@code PlatformUtils.getDefaultFolder()} returns a
 * default home location path, that is used in many filesystem related
 * operations.
 * 
 */
public interface FileManager {
	/**
	 * Returns the file separator character, used by the filesystem
	 * 
	 * @return the filesystem path separator (eg: &quot;/&quot;)
	 */
	public String getFSSeparator();

	/**
	 * Verifies if the given file exists.
	 * 
	 * @param path
	 *            the identifier of the file to be looked for
	 * @return the result of the check. {@code true} if the file exists, false
	 *         anyhow {@code false} is returned
	 */
	public boolean fileExists(String path);

	/**
	 * Gets the file size of the given file.
	 * 
	 * @param path
	 *            the name of the file to get the size of
	 * @return the size of the found file
	 * @throws IOException
	 *             if an access error occurs
	 */
	public long getFileSize(String path) throws IOException;

	/**
	 * Renames the given file. This is a convenient FS operation, that must be
	 * not done on a never closed file (as it may be locked).
	 * 
	 * @param oldPath
	 *            the previous file path
	 * @param newPath
	 *            the new file path
	 * @return {@code true} the result of the rename operation
	 * @throws IOException
	 *             if an access error occurs
	 */
	public boolean renameFile(String oldPath, String newPath) throws IOException;

	/**
	 * Notifies the filesystem that a file was changed. This is intended to be
	 * used in the app context, often asynchronously, while other apps are
	 * running that reference the file system.
	 * 
	 * @param path
	 *            the member to be notified of
	 */
	public void notifyMediaFileChange(String path);

	/**
	 * Lists all the files that are in the given folder. To list the content of
	 * the root use '/' as the path.
	 * 
	 * @param path
	 *            the name of the folder to list the files of
	 * @return a list of strings containing the names of the specified folder
	 *         files. The returning values are in the form {@code basename}
	 *         (eg: do not report the path name: &quot;image.jpg&quot;)
	 * 
	 */
	public String[] getFiles(String path) throws IOException;

	/**
	 * Lists all the folders that are in the given folder. To list the content
	 * of the root use '/'
	 * 
	 * @param path
	 *            the name of the folder to list the folders of
	 * @return a list of strings containing the names of the specified folder
	 *         subfolders. The returning values are in the form
	 *         {@code basename} (eg: do not report the path name)
	 */
	public String[] getFolders(String path) throws IOException;

	/**
	 * Creates a folder on the file system.
	 * 
	 * @param path
	 *            the name of the folder to be created
	 * @throws IOException
	 *             if any error occurs
	 */
	public void makeFolder(String path) throws IOException;

	/**
	 * Removes a folder from the file system when required.
	 * 
	 * @param path
	 *            the name of the folder to be removed
	 * @throws IOException
	 *             if any error occurs
	 */
	public void removeFolder(String path) throws IOException;

	/**
	 * Deletes a file from the file system when required.
	 * 
	 * @param path
	 *            the name of the file to be deleted
	 * @throws IOException
	 *             if any error occurs
	 */
	public void deleteFile(String path) throws IOException;

	/**
	 * Folder type codes for getSpecialFolderName. Interface fields are implicitly public, static
	 * and final, so these constants are inlined into callers at compile time. Changing a value
	 * requires recompiling every caller.
	 */
	static final int TYPE_MUSIC = 0;
	static final int TYPE_PODCASTS = 1;
	static final int TYPE_RINGTONES = 2;
	static final int TYPE_ALARMS = 3;
	static final int TYPE_NOTIFICATIONS = 4;
	static final int TYPE_PICTURES = 5;
	static final int TYPE_MOVIES = 6;
	static final int TYPE_DOWNLOADS = 7;
	static final int TYPE_CAMERA = 8;

	/**
	 * The standard OMA DRM message MIME type. It is a String, not a folder type code, despite its
	 * place among them.
	 */
	static final String MIMETYPE_DRM_MESSAGE = "application/vnd.oma.drm.message";

	/**
	 * App folder codes are not in declaration order: 9 and 10 come after 11 to 13. Together with
	 * the media codes, each value from 0 to 15 is used exactly once, so a new type needs 16 or
	 * above to stay distinct.
	 */
	static final int TYPE_APP_FOLDER = 11;
	static final int TYPE_APP_USER_FILES = 12;
	static final int TYPE_APP_TEMP = 13;
	static final int TYPE_APP_CACHE = 10;
	static final int TYPE_APP_EXTERNAL_FOLDER = 9;
	static final int TYPE_APP_EXTERNAL_CACHE = 14;
	static final int TYPE_APP_EXTERNAL_TEMP = 15;

	/**
	 * gets a specific folder on the basis of the type from the filesystem.
	 * 
	 * @param type
	 *            if of the folder to be retrieved
	 * @return the folder name as a path name
	 */
	public String getSpecialFolderName(int type);

	/**
	 * Gets the free size of the file system partition where the application
	 * resides
	 * 
	 * @return the free space of the specified file system partition
	 */
	public long getFreeSize();

	/**
	 * Gets a new output stream to write data to the specified file
	 * 
	 * @param path
	 *            the file that has to be open
	 * @param append
	 *            whether data is appended instead of overwriting the file
	 * @return the output stream that allows writing
	 */
	public OutputStream openForWriting(String path, boolean append)
			throws IOException;

	/**
	 * Gets a new input stream to read data from the specified file
	 * 
	 * @param path
	 *            the file that has to be open
	 * @return the input stream that allows reading
	 * @throws IOException
	 *             if any error occurs
	 */
	public InputStream openForReading(String path) throws IOException;

	/**
	 * Gets the uri for the given file
	 * 
	 * @param path
	 *            the file to get the uri of
	 * @return the uri of the specified file
	 */
	public String getFileUri(String path);

	/**
	 * Unlike openForWriting and openForReading, this declares no IOException, so callers are not
	 * forced to handle an I/O failure here.
	 */
	public String saveDrmFile(InputStream input, String fileName);

}
