/*
 * Implements the FileManager contract on Android by mapping path strings onto java.io.File calls,
 * resolving numeric folder codes to app or external-storage directories, and storing and finding
 * OMA DRM content through the "drm" content provider. The DRM classes and some Context members are
 * reached by reflection through UtilsOS.ReflectionWrapper, so no compile-time reference to them is
 * needed. saveDrmFile inserts decoded content into the provider, and getFileUri later finds such
 * content by title through look when the given path does not exist on disk. Listing runs through
 * getFilesOrFolders, which filters directory entries with the wildcard matcher isMatch. Resolver,
 * cache-dir and package lookups use the context from OSContext.getContext().
 */
package com.lanretec.framework.os.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;

import com.lanretec.framework.os.FileManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSFileManager implements FileManager {
	private static final String LOG_TAG = "FW_FILE_MGR";

	public static final String DRM_AUTHORITY = "drm";

	public static String DIRECTORY_MUSIC;
	public static String DIRECTORY_PODCASTS;
	public static String DIRECTORY_RINGTONES;
	public static String DIRECTORY_ALARMS;
	public static String DIRECTORY_NOTIFICATIONS;
	public static String DIRECTORY_PICTURES;
	public static String DIRECTORY_MOVIES;
	public static String DIRECTORY_DOWNLOADS;
	public static String DIRECTORY_DCIM;

	/**
	 * folderNames and folderLits are parallel by type code: index i holds the fallback directory
	 * name and the Environment field name for type i. The null at index 9 sends type 9 to the
	 * switch default in getSpecialFolderName.
	 */
	static String[] folderNames = { "audio", "Podcasts", "Ringtones", "Alarms",
			"Notifications", "Pictures", "Movies", "Download", "DCIM", null };

	static String[] folderLits = { "DIRECTORY_MUSIC", "DIRECTORY_PODCASTS",
			"DIRECTORY_RINGTONES", "DIRECTORY_ALARMS",
			"DIRECTORY_NOTIFICATIONS", "DIRECTORY_PICTURES",
			"DIRECTORY_MOVIES", "DIRECTORY_DOWNLOADS", "DIRECTORY_DCIM", null };

	/**
	 * Column names queried and written in the drm provider tables; _ID comes from BaseColumns and
	 * is the row id appended to CONTENT_URI.
	 */
	public static interface Columns extends BaseColumns {
		public static final String DATA = "_data";
		public static final String TITLE = "title";
		public static final String SIZE = "_size";
		public static final String MIME_TYPE = "mime_type";
	}

	/**
	 * Contains all DRM audio content
	 */
	public interface Audio extends Columns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://drm/audio");
	}

	/**
	 * Contains all DRM images content
	 */
	public interface Images extends Columns {
		public static final Uri CONTENT_URI = Uri.parse("content://drm/images");
	}


	@Override
	public String getFileUri(String filePath) {
		if (!fileExists(filePath)) {
			Uri fileUri = Uri.parse(filePath);
			String title = fileUri.getLastPathSegment();
			if (title != null) {
				int index = title.lastIndexOf('.');
				if (index > 0) {
					title = title.substring(0, index);
				}
			}
			String uri = look(title);
			if (uri == null && title != null) {
				// just in case, remove extension
				int index = title.lastIndexOf('.');
				if (index > 0) {
					title = title.substring(0, index);
					uri = look(title);
				}
			}
			return uri;
		}
		return filePath;
	}


	private String look(String title) {
		ContentResolver resolver = OSContext.getContext().getContentResolver();
		String[] likeArgs = new String[] { "%" + title + "%" };
		Cursor cursor = resolver.query(Audio.CONTENT_URI,
				new String[] { Columns._ID }, Columns.TITLE + " LIKE ?",
				likeArgs, null);
		String uri = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = Uri
							.withAppendedPath(Audio.CONTENT_URI,
									cursor.getString(0)).toString();
				}
			} finally {
				cursor.close();
				cursor = null;
			}
		}
		if (uri == null) {
			try {
				cursor = resolver.query(Audio.CONTENT_URI, 
						new String[] { Columns._ID }, Columns.DATA + " LIKE ?",
						likeArgs, null);
				if (cursor != null && cursor.moveToFirst()) {
					uri = Uri.withAppendedPath(Audio.CONTENT_URI,
							cursor.getString(0)).toString();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		// The image title query runs only if both audio queries found nothing; otherwise cursor is
		// null and the block below is skipped.
		cursor = uri != null ? null : resolver.query(Images.CONTENT_URI,
				new String[] { Columns._ID }, Columns.TITLE + " LIKE ?",
				likeArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = Uri.withAppendedPath(Images.CONTENT_URI,
							cursor.getString(0)).toString();
				}
			} finally {
				cursor.close();
				cursor = null;
			}
		}
		if (uri == null) {
			try {
				cursor = resolver.query(Images.CONTENT_URI,
						new String[] { Columns._ID }, Columns.DATA + " LIKE ?",
						likeArgs, null);
				if (cursor != null && cursor.moveToFirst()) {
					uri = Uri.withAppendedPath(Images.CONTENT_URI,
							cursor.getString(0)).toString();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return uri;
	}
	
	
	@Override
	public String saveDrmFile(InputStream drmMessage, String filePath) {
		String uri = null;
		OutputStream os = null;
		InputStream content = null;
		try {
			UtilsOS.ReflectionWrapper rwDrmRawContent = UtilsOS.ReflectionWrapper.newInstance(
					"android.drm.mobile1.DrmRawContent",
					new Object[]{drmMessage, drmMessage.available(), "application/vnd.oma.drm.message"},
					new Class[] {InputStream.class, int.class, String.class});
			
			String type = (String)rwDrmRawContent.invokeMethodReturnObject("getContentType", null);
			UtilsOS.ReflectionWrapper rwDrmRightsManager = new UtilsOS.ReflectionWrapper("android.drm.mobile1.DrmRightsManager");
			rwDrmRightsManager = new UtilsOS.ReflectionWrapper(rwDrmRightsManager.invokeMethodReturnObject("getInstance", null));
			UtilsOS.ReflectionWrapper rwDrmRights = new UtilsOS.ReflectionWrapper(rwDrmRightsManager.invokeMethodReturnObject("queryRights", 
					new Object[]{rwDrmRawContent.getThis()}));
			content = (InputStream)rwDrmRawContent.invokeMethodReturnObject("getContentInputStream", 
					new Object[]{rwDrmRights.getThis()});
			// The stored size is whatever available() reports on the content stream before
			// reading, not a count of the bytes copied.
			long size = content.available();

			Uri targetUri = null;
			Uri saveUri = null;
			if (type.startsWith("audio/")) {
				targetUri = Audio.CONTENT_URI;
			} else if (type.startsWith("image/")) {
				targetUri = Images.CONTENT_URI;
			} else {
				FactoryLogger.getLogger().write(LOG_TAG,
						"unsupported mime type " + type);
			}
			if (targetUri != null) {
				ContentValues values = new ContentValues(3);
				String title = Uri.parse(filePath)
						.getLastPathSegment();
				if (title != null) {
					int index = title.lastIndexOf('.');
					if (index > 0) {
						title = title.substring(0, index);
					}
				}
				values.put(Columns.TITLE, title);
				values.put(Columns.SIZE, Long.valueOf(size));
				values.put(Columns.MIME_TYPE, type);
				ContentResolver resolver = OSContext.getContext().getContentResolver();
				byte[] buffer = new byte[1024];
				int read;
				saveUri = resolver.insert(targetUri, values);
				if (saveUri != null) {
					os = resolver.openOutputStream(saveUri);
				} else {
					File f = new File(filePath);
					saveUri = Uri.fromFile(f);
					f.createNewFile();
					os = new FileOutputStream(f);
				}
				while ((read = content.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
				// uri is set only after the copy loop ends, so an exception during the copy
				// returns null.
				uri = saveUri.toString();
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(LOG_TAG, "pushing file failed");
			FactoryLogger.getLogger().write(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return uri;
	}

	@Override
	public String getSpecialFolderName(int type) {
		String ret = null;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File folder = null;
				if ((type > folderLits.length - 1)
						|| (folderLits[type] == null)) {
					// 10 and 13 give the internal cache dir, 11 the internal files dir, 12 the
					// external root, 14 and 15 the external cache dir, and 9 or any other code the
					// external files dir. Below SDK 8 the external dirs are built by hand under
					// Android/data/<package>.
					switch (type) {
					case 10:
					case 13:
						folder = OSContext.getContext().getCacheDir();
						break;
					case 11:
						folder = OSContext.getContext().getFilesDir();
						break;
					case 12:
						folder = Environment.getExternalStorageDirectory();
						break;
					case 14:
					case 15:
						if (Build.VERSION.SDK_INT>=8) {
							UtilsOS.ReflectionWrapper rw = new UtilsOS.ReflectionWrapper(OSContext.getContext());
							folder = (File)rw.invokeMethodReturnObject("getExternalCacheDir", null);
						} else {
							folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + OSContext.getContext().getPackageName() + "/cache");
						}
						break;
					default:
						if (Build.VERSION.SDK_INT>=8) {
							UtilsOS.ReflectionWrapper rw = new UtilsOS.ReflectionWrapper(OSContext.getContext());
							// new Object[1] passes a single null argument, so getExternalFilesDir
							// returns the root of the app's external files directory.
							folder = (File)rw.invokeMethodReturnObject("getExternalFilesDir", new Object[1], new Class[]{String.class});
						} else {
							folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + OSContext.getContext().getPackageName() + "/files");
						}
						break;
					}
				} else {
					UtilsOS.ReflectionWrapper rw = new UtilsOS.ReflectionWrapper(
							Environment.class);
					// Reads the Environment constant by name, e.g. folderLits[5] is
					// "DIRECTORY_PICTURES"; if the lookup yields null, the name at the same index
					// in folderNames is used.
					String folderName = (String) rw
							.getObjectField(folderLits[type]);
					if (folderName == null) {
						folderName = folderNames[type];
					}
					folder = new File(
							Environment.getExternalStorageDirectory(),
							folderName);
				}
				// mkdirs does nothing for an existing folder; a null folder from reflection throws
				// here and the method returns null through the catch.
				folder.mkdirs();
				ret = folder.getAbsolutePath() + File.separator;
			}
		} catch (Exception e) {
			// do nothing
		}
		return ret;
	}

	@Override
	public String getFSSeparator() {
		return File.separator;
	}

	@Override
	public void makeFolder(String folderName) {
		File folder = new File(folderName);
		// mkdirs also creates missing parent folders and returns quietly if the folder already
		// exists.
		folder.mkdirs();
	}

	@Override
	public void removeFolder(String folderName) {
		File folder = new File(folderName);
		// File.delete removes only files and empty directories; a non-empty folder stays and no
		// error is reported.
		folder.delete();
	}

	@Override
	public String[] getFiles(String mask) {
		return getFilesOrFolders(mask, true);
	}

	@Override
	public String[] getFolders(String mask) {
		return getFilesOrFolders(mask, false);
	}

	/**
	 * Wildcard match supporting '*' (any sequence) and '?' (any single char).
	 */
	private boolean isMatch(String input, String pattern) {
		int max = (input.length() + 1) * (pattern.length() + 1);
		int[] inputPos = new int[max];
		int[] patternPos = new int[max];
		int curStack = -1;
		boolean result = false;
		int curPointerStart = 0;
		int curInput, curPattern, maxInput, maxPattern;
		boolean[][] pointTested = new boolean[input.length() + 1][pattern
				.length() + 1];

		curInput = 0;
		curPattern = 0;
		maxInput = input.length();
		maxPattern = pattern.length();

		while (curInput < maxInput) {
			if ((curPattern < maxPattern)
					&& (pattern.charAt(curPattern) == '*'))
				break;
			if ((curPattern < maxPattern)
					&& (input.charAt(curInput) == pattern.charAt(curPattern) || pattern
							.charAt(curPattern) == '?')) {
				curInput++;
				curPattern++;
			} else {
				break;
			}
		}

		// Seed the search only if the prefix used up the whole pattern or stopped on a '*'.
		// Otherwise the result stays false, so an empty name matches only an empty or all-star pattern.
		if ((curPattern == pattern.length())
				|| ((curPattern < pattern.length()) && (pattern
						.charAt(curPattern) == '*'))) {
			pointTested[curInput][curPattern] = true;
			curStack++;
			inputPos[curStack] = curInput;
			patternPos[curStack] = curPattern;
		}
		while ((curStack >= 0) && (!result)) {
			curInput = inputPos[curStack];
			curPattern = patternPos[curStack];
			curStack--;
			if (curInput == input.length() && curPattern == pattern.length()) {
				result = true;
				continue;
			}
			int starPattern = curPattern;
			// E.g. "a.txt" against "*.txt": the seed is (0,0); start 0 fails at 'a' against '.',
			// while start 1 matches ".txt" and reaches (5,5), which is pushed and then popped as a
			// full match.
			for (curPointerStart = curInput; curPointerStart <= input.length(); curPointerStart++) {
				curInput = curPointerStart;
				curPattern = starPattern + 1;
				// A trailing star matches the rest of the input, so the state jumps straight to
				// the end of the input.
				if (curPattern == pattern.length()) {
					curInput = input.length();
				} else {
					while (curInput < input.length()) {
						if (curPattern < pattern.length()
								&& pattern.charAt(curPattern) == '*') {
							break;
						}
						if (curPattern < pattern.length()
								&& (input.charAt(curInput) == pattern
										.charAt(curPattern) || pattern
										.charAt(curPattern) == '?')) {
							curInput++;
							curPattern++;
						} else {
							break;
						}
					}
				}
				if (((curPattern == pattern.length() && curInput == input
						.length()))
						|| ((curPattern < pattern.length()) && (pattern
								.charAt(curPattern) == '*'))) {
					if (!pointTested[curInput][curPattern]) {
						pointTested[curInput][curPattern] = true;
						curStack++;
						inputPos[curStack] = curInput;
						patternPos[curStack] = curPattern;
					}
				}
			}
		}
		return result;
	}

	public String[] getFilesOrFolders(String mask, final boolean isFiles) {
		String path;
		final String fileMask;
		String[] ret = null;
		int pos = mask.lastIndexOf('/');
		if (pos >= 0) {
			path = mask.substring(0, pos);
			fileMask = mask.substring(pos + 1);
		} else {
			path = "/";
			fileMask = mask;
		}
		File inputDir = new File(path);
		File[] files = inputDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// isFiles true keeps only non-directories, false keeps only directories, and
				// either way the name must match the pattern.
				return (isFiles && !file.isDirectory() || !isFiles
						&& file.isDirectory())
						&& isMatch(file.getName(), fileMask);

			}
		});
		int count = 0;
		if (files != null) {
			count = files.length;
		}

		ret = new String[count];
		for (int i = 0; files != null && i < files.length; i++) {
			ret[i] = path + "/" + files[i].getName();
		}
		return ret;
	}

	@Override
	public void deleteFile(String fileName) {
		File file = new File(fileName);
		file.delete();
	}

	@Override
	public boolean renameFile(String oldFileName, String newFileName) {
		File file = new File(oldFileName);
		// renameTo reports failure by returning false rather than throwing.
		return file.renameTo(new File(newFileName));
	}

	@Override
	public long getFileSize(String fileName) {
		File file = new File(fileName);
		// File.length returns 0 for a missing file as well as for an empty one.
		return file.length();
	}

	@Override
	public long getFreeSize() {
		return 0;
	}

	@Override
	public boolean fileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	@Override
	public InputStream openForReading(String fileName) throws IOException {
		File file = new File(fileName);
		return new FileInputStream(file);
	}

	@Override
	public OutputStream openForWriting(String fileName, boolean append)
			throws IOException {
		File file = new File(fileName);
		// append true writes after existing content and false truncates it; a missing file is
		// created.
		return new FileOutputStream(file, append);
	}

	@Override
	public void notifyMediaFileChange(String filename) {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addDataScheme("file");
		OSContext.getContext().sendBroadcast(
				new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
	}

}
