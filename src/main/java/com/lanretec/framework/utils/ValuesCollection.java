/*
 * Keeps a table from names to values, where every value is held as a string and int and long
 * readings are parsed on demand. The table can be turned into a byte stream of key/value string
 * pairs and back. Setters and remove() also record the name in a second table of recently changed
 * names. merge() checks that second table, so an older collection cannot overwrite values changed
 * here. assign() and removeAll() clear both tables, so a merge after either copies every key of
 * the other collection.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ValuesCollection
{
    static final String LOG_TAG = "FW";
    /**
     * Maps each name to its ValueKeeper. Hashtable rejects null keys and values, so a null name
     * makes any setter throw NullPointerException.
     */
    private Hashtable softFieldsHash = new Hashtable();
    /**
     * Holds names set or removed since the last removeAll() or assign(). Only the presence of a
     * key matters, because merge() just tests it against null.
     */
    private Hashtable dirtyHash = new Hashtable();

    // Overrides //////////////////////////////////////////////////////////////////////////////////

    public String toString()
    {
        return this.softFieldsHash.toString();
    }

    public void setValue(String name, int value)
    {
        internalSetValue(name, new ValueKeeper(value));
    }

    public void setValue(String name, long value)
    {
        internalSetValue(name, new ValueKeeper(value));
    }

    public void setValue(String name, String value)
    {
        internalSetValue(name, new ValueKeeper(value));
    }

    public void setValue(String name, byte[] data)
    {
        internalSetValue(name, new ValueKeeper(data));
    }

    public byte[] getValue(String name, byte[] defaultVal)
    {
        // The stored string is read as Base64. toByteArray() already turns malformed text or an
        // empty string into an empty array, so a present key yields an array rather than the
        // default.
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        {
            try
            {
                defaultVal = v.toByteArray();
            }
            catch (Exception malformedBase64Exc)
            {
                // empty
            }
        }
        return defaultVal;
    }

    public int getValue(String name, int defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        {
            try
            {
                // A failed parse leaves the default in place, for example "abc", or a value set
                // with 5000000000L, which is outside the int range. A successful parse is cached
                // in the keeper.
                defaultVal = v.toInt();
            }
            catch (Exception nfe)
            {
                // empty
            }
        }
        return defaultVal;
    }

    public long getValue(String name, long defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        {
            try
            {
                defaultVal = v.toLong();
            }
            catch (Exception nfe)
            {
                // empty
            }
        }
        return defaultVal;
    }

    public String getValue(String name, String defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        // No parsing happens here, so numbers come back as their digits and byte arrays as their
        // Base64 text. A keeper built from a null string returns null, not the default.
        return v != null ? v.stringValue : defaultVal;
    }

    // collections api
    public Enumeration getKeys()
    {
        // Keys come in Hashtable enumeration order, which is also the order serialize() writes the
        // pairs in.
        return this.softFieldsHash.keys();
    }

    public void remove(String key)
    {
        // The removed keeper is kept in dirtyHash so a later merge() won't bring the key back.
        // Removing an absent key marks nothing.
        Object o = this.softFieldsHash.get(key);
        if (o != null)
        {
            this.dirtyHash.put(key, o);
        }
        this.softFieldsHash.remove(key);
    }

    public void removeAll()
    {
        this.dirtyHash.clear();
        this.softFieldsHash.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public byte[] serialize()
    {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            serialize(dos);
            // The bytes are taken before the streams are closed. On any exception the failure is
            // logged and null is returned instead of a partial buffer.
            result = baos.toByteArray();
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            FactoryLogger.getLogger().write(1, LOG_TAG, e);
            result = null;
        }
        return result;
    }

    public boolean assign(byte[] data)
    {
        return data != null ? assign(data, 0, data.length) : false;
    }


    public boolean assign(byte[] data, int offset, int size)
    {
        boolean ok = false;
        // Existing entries and dirty marks are dropped before reading. On malformed data the
        // method returns false, and only the pairs read before the failure stay in the collection.
        removeAll();
        ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, size);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            assign(dis);
            dis.close();
            bais.close();
            ok = true;
        }
        catch (Exception e)
        {
            // malformed data - report failure
        }
        return ok;
    }

    public void merge(ValuesCollection old)
    {
        Enumeration eKeys = old.softFieldsHash.keys();
        while (eKeys.hasMoreElements())
        {
            String key = (String)eKeys.nextElement();
            // overwrite only if key wasn't set recently
            if (dirtyHash.get(key) == null)
            {
                // The same ValueKeeper object is shared by both collections, not copied. Keys
                // loaded by assign() or copy() are not dirty, so they are overwritten here.
                softFieldsHash.put(key, old.softFieldsHash.get(key));
            }
        }
    }

    protected void assign(DataInputStream dis) throws IOException
    {
        // Reads key/value string pairs in the order serialize(DataOutputStream) wrote them. Every
        // value comes back as a string-only keeper, so the int and long caches are rebuilt by
        // parsing on first use.
        while (dis.available() > 0)
        {
            String key = CommonUtils.safeReadString(dis);
            String value = CommonUtils.safeReadString(dis);
            softFieldsHash.put(key, new ValueKeeper(value));
        }
    }

    protected void serialize(DataOutputStream dos) throws IOException
    {
        // write user defined values
        Enumeration eKeys = softFieldsHash.keys();
        while (eKeys.hasMoreElements())
        {
            // write key to stream
            String key = (String)eKeys.nextElement();
            // find value
            ValueKeeper value = (ValueKeeper)softFieldsHash.get(key);
            // save field name and value
            CommonUtils.safeWriteString(dos, key);
            if (value != null)
            {
                // The stored string is written, so numbers go out as their decimal text and byte
                // arrays as their Base64 text.
                CommonUtils.safeWriteString(dos, value.toString());
            }
            else
            {
                CommonUtils.safeWriteString(dos, null);
            }
        }
    }

    protected ValueKeeper internalGetValue(String name)
    {
        Object o = softFieldsHash.get(name);
        return (ValueKeeper)o;
    }

    protected void internalSetValue(String name, ValueKeeper value)
    {
        // The name is marked dirty so merge() keeps this value over one from an older collection.
        dirtyHash.put(name, value);
        softFieldsHash.put(name, value);
    }

    public void copy(ValuesCollection orig)
    {
        Enumeration eKeys = orig.softFieldsHash.keys();
        while (eKeys.hasMoreElements())
        {
            String key = (String)eKeys.nextElement();
            ValueKeeper value = (ValueKeeper)orig.softFieldsHash.get(key);
            // Builds fresh keepers from the string alone. These keys are not marked dirty, and
            // keys present here but absent from orig are kept.
            softFieldsHash.put(key, new ValueKeeper(value.stringValue));
        }
    }

    static public class ValueKeeper
    {
        private String stringValue;
        private Integer intValue;
        private Long longValue;

        public ValueKeeper(String value)
        {
            stringValue = value;
        }

        public ValueKeeper(byte[] value)
        {
            // Null or empty input, or a failed encoding, leaves "", which toByteArray() turns back
            // into an empty array.
            stringValue = "";
            if (value != null && value.length > 0)
            {
                Base64Encoder enc = new Base64Encoder();
                try
                {
                    stringValue = new String(enc.encode(value, false));
                }
                catch (Exception emptyExc)
                {
                    // keep empty value
                }
            }
        }

        public ValueKeeper(int value)
        {
            stringValue = String.valueOf(value);
            // Cached so toInt() skips parsing. toLong() on this keeper still parses the string.
            intValue = new Integer(value);
        }

        public ValueKeeper(long value)
        {
            stringValue = String.valueOf(value);
            longValue = new Long(value);
        }

        public String toString()
        {
            return stringValue;
        }

        public byte[] toByteArray()
        {
            byte[] bs = null;
            if (stringValue == null || stringValue.length() == 0)
            {
                // An empty or null string gives an empty array without calling the decoder.
                return  new byte[0];
            }
            try
            {
                Base64Encoder dec = new Base64Encoder();
                bs = dec.decode(stringValue.getBytes());
            }
            catch (Exception malformedBase64Exc)
            {
                bs = new byte[0];
            }
            return bs;
        }

        public int toInt()
        {
            if (intValue == null)
            {
                // The value is parsed once and cached. A NumberFormatException from a non-numeric
                // string reaches the caller and leaves the cache empty.
                intValue = new Integer(Integer.parseInt(stringValue));
            }
            return intValue.intValue();
        }

        public long toLong()
        {
            if (longValue == null)
            {
                // Same lazy parse and cache as toInt(), but across the full long range.
                longValue = new Long(Long.parseLong(stringValue));
            }
            return longValue.longValue();
        }
    }
}
