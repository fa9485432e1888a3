package com.lanretec.framework.ui.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanretec.framework.ui.IPC;

/**
 * A message between peers, carried over the binder: an int, optional bytes, and the names of the
 * peer it is meant for and of the peer that made it.
 */
public class OSIPCMessage implements IPC.IPCMessage, Parcelable
{
	private int intPayload;
	private byte[] payload;
	private String targetPeer;
	private String sourcePeer;

	public static final Parcelable.Creator<OSIPCMessage> CREATOR = new Parcelable.Creator<OSIPCMessage>() {
		public OSIPCMessage createFromParcel(Parcel in)
		{
			OSIPCMessage message = new OSIPCMessage();
			message.readFromParcel(in);
			return message;
		}

		public OSIPCMessage[] newArray(int size)
		{
			return new OSIPCMessage[size];
		}
	};

	/**
	 * An empty message, as a response is before the receiver fills it.
	 */
	public OSIPCMessage()
	{
	}

	public OSIPCMessage(int intPayload, byte[] payload, String targetPeer, String sourcePeer)
	{
		this.intPayload = intPayload;
		this.payload = payload;
		this.targetPeer = targetPeer;
		this.sourcePeer = sourcePeer;
	}

	public int getIntPayload()
	{
		return intPayload;
	}

	public void setIntPayload(int intPayload)
	{
		this.intPayload = intPayload;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	String getTargetPeer()
	{
		return targetPeer;
	}

	String getSourcePeer()
	{
		return sourcePeer;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(intPayload);
		out.writeByteArray(payload);
		out.writeString(targetPeer);
		out.writeString(sourcePeer);
	}

	public void readFromParcel(Parcel in)
	{
		intPayload = in.readInt();
		payload = in.createByteArray();
		targetPeer = in.readString();
		sourcePeer = in.readString();
	}
}
