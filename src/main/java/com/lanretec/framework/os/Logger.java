package com.lanretec.framework.os;

import com.lanretec.framework.utils.CommonUtils;

/**
 * Used to log events. Use Facotry to create this object.
 *
 */
public abstract class Logger {
	/**
	 * Lower values are more severe. A gated write logs only when its level is at most maxLevel.
	 */
	public final static int LOG_LEVEL_NONE = 0;
	public final static int LOG_LEVEL_ERROR = 1;
	public final static int LOG_LEVEL_INFO = 2;
	public final static int LOG_LEVEL_DEBUG = 3;
	
	protected int maxLevel;
	
	/**
	 * Creates new logger.
	 */
	public Logger() {
		// Starts at LOG_LEVEL_NONE, so the gated writes log nothing until a subclass raises
		// maxLevel.
		maxLevel = LOG_LEVEL_NONE;
	}
			
	/**
	 * Write a message to log.
	 */
	public void write(int level, String msg) {
		// No level check is done here; filtering is left to the abstract write.
		write(level, "", msg);
	}

	/**
	 * Write a message to log.
	 */
	public abstract void write(int level, String tag, String msg);
	
	/**
	 * Write a message and data to log.
	 */
	public void write(int level, String msg, byte[] data, int offset, int len) {
		write(level, "", msg, data, offset, len);
	}

	/**
	 * Write a message and data to log.
	 */
	public abstract void write(int level, String tag, String msg, byte[] data, int offset, int len);

	/**
	 * Write a message to log.
	 */
	public void write(String msg) {
		// Overloads that take no level log at LOG_LEVEL_DEBUG.
		write(LOG_LEVEL_DEBUG, "", msg);
	}

	/**
	 * Write a message and data to log.
	 */
	public void write(String msg, byte[] data, int offset, int len) {
		write(LOG_LEVEL_DEBUG, "", msg, data, offset, len);
	}

	/**
	 * Write a message to log.
	 */
	public void write(String tag, String msg) {
		write(LOG_LEVEL_DEBUG, tag, msg);
	}

	/**
	 * Write a message and data to log.
	 */
	public void write(String tag, String msg, byte[] data, int offset, int len) {
		write(LOG_LEVEL_DEBUG, tag, msg, data, offset, len);
	}
	
	/**
	 * Logs an exception with an additional message. 
	 * @param level log level
	 * @param e
	 * @param msg
	 */
	public void write(int level, Exception e, String msg) {
		// The message and the exception are either both logged or both skipped.
		if (level <= maxLevel) {
			write(level, "", msg);
			write(level, "", e);
		} 
        
	}
	
	/**
	 * Logs an exception with an additional message. 
	 * @param level log level
	 * @param tag
	 * @param e
	 * @param msg
	 */
	public void write(int level, String tag, Exception e, String msg) {
		if (level <= maxLevel) {
			write(level, tag, msg);
			write(level, tag, e);
		} 	
	}

	/**
	 * Logs an exception with an additional message. 
	 * @param tag
	 * @param e
	 * @param msg
	 */
	public void write(String tag, Exception e, String msg) {
		if (LOG_LEVEL_DEBUG <= maxLevel) {
			write(LOG_LEVEL_DEBUG, tag, msg);
			write(LOG_LEVEL_DEBUG, tag, e);
		} 	
	}

	/**
	 * Logs an exception with an additional message with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param tag
	 * @param e
	 * @param msg
	 */
	public void write(String tag, Exception e, String msg, Object[] params) {
		if (LOG_LEVEL_DEBUG <= maxLevel) {
			write(LOG_LEVEL_DEBUG, tag, msg, params);
			write(LOG_LEVEL_DEBUG, tag, e);
		} 	
	}
	
	/**
	 * Logs an exception with an additional message with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param level
	 * @param tag
	 * @param e
	 * @param msg
	 */
	public void write(int level, String tag, Exception e, String msg, Object[] params) {
		if (level <= maxLevel) {
			write(level, tag, msg, params);
			write(level, tag, e);
		} 	
	}

	/**
	 * Logs an exception with an additional message with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param level 
	 * @param e
	 * @param msg
	 */
	public void write(int level, Exception e, String msg, Object[] params) {
		if (level <= maxLevel) {
			write(level, msg, params);
			write(level, e);
		}
	}
	
	/**
	 * Write a message to log based on level with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 * @param params
	 */
	public void write(int level, String tag, String msg, Object[] params) {
		// Formatting happens only when the level passes. The ungated overloads below always
		// format.
		if (level <= maxLevel) {
			write(level, tag, CommonUtils.format(msg, params));
		} 	
	}
	
	/**
	 * Write a message to log based on level with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param level
	 * @param msg
	 * @param params
	 */
	public void write(int level, String msg, Object[] params) {
		write(level, "", CommonUtils.format(msg, params));
	}
	
	/**
	 * Write a message to log with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param msg
	 * @param params
	 */
	public void write(String msg, Object[] params) {
		write(LOG_LEVEL_DEBUG, "", CommonUtils.format(msg, params));
	}

	/**
	 * Write a message to log with formatting, e.g. foo \{0\} bar , \{1\}<br>
	 * 
	 * @param tag
	 * @param msg
	 * @param params
	 */
	public void write(String tag, String msg, Object[] params) {
		write(LOG_LEVEL_DEBUG, tag, CommonUtils.format(msg, params));
	}
	
	/**
	 * Writes an exception to log. 
	 * @param e
	 */
	public void write(Exception e) {
		write(LOG_LEVEL_DEBUG, "", e);
	}
	
	/**
	 * Writes an exception to the log.
	 * @param level
	 * @param e
	 */
	public void write(int level, Exception e) {
		write(level, "", e);
	}

	/**
	 * Writes an exception to the log.
	 * @param level
	 * @param tag
	 * @param e
	 */
	public abstract void write(int level, String tag, Exception e);
	
	/**
	 * Writes a Throwable to the log.
	 * @param level
	 * @param tag
	 * @param t
	 */
	public void write(int level, String tag, Throwable t) {
		// A null throwable is ignored. Otherwise only its toString is written, without a stack
		// trace.
		if (t != null) {
			write(level, tag, t.toString());
		}
	}
	
	public int getLevel() {
		return maxLevel;
	}
	
	/**
	 * Cleans up the logger
	 */
	public void onDestroy() {
	}
}
