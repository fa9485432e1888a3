package com.lanretec.framework.utils;

/**
 * A named thread: subclasses override run, or a Runnable is given.
 */
public class SCThread extends Thread
{
	public SCThread(String name)
	{
		super(name);
	}

	public SCThread(String name, Runnable runnable)
	{
		super(runnable, name);
	}
}
