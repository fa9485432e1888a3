/*
 * Builds and holds, as a lazily created singleton, the list of protocol descriptions the engine
 * supports. On first use init() tries to restore that list from a binary cache entry in settings
 * storage, and accepts it only when the entry's stored version equals Variants.getVariant(0).
 * Otherwise it parses protocols.xmld or protocols.xml, keeps each protocol element whose name maps
 * to a known type, and writes the result back to the cache through store(). Protocol,
 * SettingsField and StorageProps each fill themselves from an XML element and also write and read
 * themselves as a sequence of UTF strings, so every reader must consume values in exactly the
 * order its writer produced them. Lookups such as getProtocolByType and getCurrentProtocolObject
 * search the in-memory array, and the current type comes from the VVM_PROTOCOL setting.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.XMLParser;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The class represents ProtocolManager singleton object that keeps information 
 * about the configuration and settings, supported by the particular protocol   
 */
public class ProtocolManager
{
    /**
     * Numeric protocol types. getIdByName maps the XML name attribute onto these values, and the
     * same numbers are stored in the VVM_PROTOCOL setting and in the serialized cache, so changing
     * an existing value invalidates both.
     */
    public static final int PROTOCOL_TYPE_SILENT_COM = 0;
	public static final int PROTOCOL_TYPE_ACISION    = 1; 
    public static final int PROTOCOL_TYPE_COMVERSE   = 2;
    public static final int PROTOCOL_TYPE_ALU        = 3;
    public static final int PROTOCOL_TYPE_UNISYS     = 4;
    public static final int PROTOCOL_TYPE_ERICSSON   = 5;
    public static final int PROTOCOL_TYPE_DAV_HSI    = 6;
    public static final int PROTOCOL_TYPE_OMTP       = 7;
    public static final int PROTOCOL_TYPE_MOVIUS	 = 8;
    public static final int PROTOCOL_TYPE_STREAMWIDE = 9;
    /**
     * One greater than the highest type listed above.
     */
    public static final int PROTOCOL_TYPE_LAST       = 10;
    
    /**
     * Tag passed to FactoryLogger for every log line written by this class.
     */
    final static String LOG_TAG = "ENG_CORE";
    
    /**
     * Reference id of the single settings-storage entry whose attachment holds the serialized
     * protocol list; store() writes it and init() reads it.
     */
    private static final String XML_CACHE_STORAGE_DUMMY_REF_ID = "xml_cache_ref_id1";
	/**
	 * Field of the cache entry that holds the Variants.getVariant(0) value current when the cache
	 * was written; a mismatch makes init() rebuild from XML.
	 */
	private static final String XML_CACHE_FIELD_VERSION        = "Version";
	
	/**
	 * Per-protocol setting read when DAV_HSI flags are computed; a value whose first character is
	 * '1' grants PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE.
	 */
	static final String VVM_DAV_HSI_SETTINGS_CAPA      = "VVM_DAV_HSI_SETTINGS_CAPA";
	static final String PROTO_MIN_PIN_LENGTH           = "PROTO_MIN_PIN_LENGTH";
	static final String PROTO_MAX_PIN_LENGTH           = "PROTO_MAX_PIN_LENGTH";

	/**
	 * Used as the default for both the minimum and the maximum PIN length when the protocol has no
	 * PROTO_MIN_PIN_LENGTH or PROTO_MAX_PIN_LENGTH setting.
	 */
	static final int DEFAULT_PIN_LENGTH = 4;
	
    /**
     * Singleton object
     */
    private static ProtocolManager instance;
    
    /**
     * Synchronized so that two threads calling at the same time cannot both see a null instance
     * and each run the storage and XML loading in init().
     */
    public static synchronized ProtocolManager getInstance()
    {
        if (instance == null) instance = new ProtocolManager();
        return instance;
    }
    // End singleton object region
    
    /**
     * @return the protocolList
     */
    public Protocol[] getProtocols()
    {
        // Returns the shared array itself, so a caller that changes its elements changes them for
        // every other user. After construction it is never null, because init() falls back to an
        // empty array.
        return protocolList;
    }
    
    public String getProtocolClassName(int nProtocolType)
    {
    	// Yields null both when no protocol of this type was loaded and when the loaded protocol
    	// had no class element in its XML.
    	Protocol p = getProtocolByType(nProtocolType);
    	return (p != null) ? p.getClassName() : null;
    }
    
    public Protocol getProtocolByType(int nProtocolType)
    {
    	Protocol protos[] = getProtocols();
        // Linear search that returns the first entry with a matching type; duplicates are not
        // possible from getIdByName, but the first one would win if the cache held them.
        for (int i=0; i<protos.length; i++) 
        {
            if (protos[i].getType() == nProtocolType) return protos[i];
        }
        return null;
    }
    
    /** Returns the type of the current protocol */
    public int getCurrentProtocol()
    {
        // Falls back to PROTOCOL_TYPE_SILENT_COM (0) when the setting has never been written.
        return VVMSettings.get("VVM_PROTOCOL", ProtocolManager.PROTOCOL_TYPE_SILENT_COM);
    }
    
    public Protocol getCurrentProtocolObject()
    {
    	// Reads the same setting as getCurrentProtocol, so the result is null if the stored type
    	// is not in the loaded list.
    	return getProtocolByType(VVMSettings.get("VVM_PROTOCOL", ProtocolManager.PROTOCOL_TYPE_SILENT_COM));
    }

    /**
     * List of all supported protocols
     */
    private Protocol protocolList[];

    /**
     * Private so that instances are created only through getInstance; all loading happens here, on
     * the first getInstance call.
     */
    private ProtocolManager()
    {
        init();
    }
    
    public static boolean isGreetingConditional(int greetingType)
    {
		// Only the busy, after-hours and no-answer greetings count as conditional; every other
		// type, including unknown numbers, returns false.
		return (greetingType == ProtocolManager.Protocol.GREETING_TYPE_BUSY ||
				greetingType == ProtocolManager.Protocol.GREETING_TYPE_AFTER_HOURS ||
				greetingType == ProtocolManager.Protocol.GREETING_TYPE_NO_ANSWER);
    }
    
    public static String resolveGreetingTypeInResource(int greetingType) 
    {
		String greetingName = null;
    	// Each known greeting type maps to one resource key; GREETING_TYPE_NONE maps to the
    	// default-greeting text, not to an empty string.
    	switch(greetingType)
    	{
    		case ProtocolManager.Protocol.GREETING_TYPE_NORMAL:
				greetingName = ResourceBundle.getString("TXT_GREETING_NORMAL");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_AFTER_HOURS:
				greetingName = ResourceBundle.getString("TXT_GREETING_AFTERHOURS");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_BUSY:
				greetingName = ResourceBundle.getString("TXT_GREETING_BUSY");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_NO_MESSAGE:
				greetingName = ResourceBundle.getString("TXT_GREETING_NOMESSAGE");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_TEMPORARY:
				greetingName = ResourceBundle.getString("TXT_GREETING_TEMP");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_VOICE_SIGNATURE:
				greetingName = ResourceBundle.getString("TXT_GREETING_VS");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_NONE:
				greetingName = ResourceBundle.getString("TXT_GREETING_DEFAULT");
				break;

			case ProtocolManager.Protocol.GREETING_TYPE_NO_ANSWER:
				greetingName = ResourceBundle.getString("TXT_GREETING_NOANSWER");
				break;

			case ProtocolManager.Protocol.GREETING_TYPE_NORMAL_2:
				greetingName = ResourceBundle.getString("TXT_GREETING_NORMAL_2");
				break;

			case ProtocolManager.Protocol.GREETING_TYPE_NORMAL_3:
				greetingName = ResourceBundle.getString("TXT_GREETING_NORMAL_3");
				break;
				
			case ProtocolManager.Protocol.GREETING_TYPE_NORMAL_4:
				greetingName = ResourceBundle.getString("TXT_GREETING_NORMAL_4");
				break;

			case ProtocolManager.Protocol.GREETING_TYPE_NORMAL_5:
				greetingName = ResourceBundle.getString("TXT_GREETING_NORMAL_5");
				break;
				
			// Any number outside the twelve greeting constants yields null, so callers must handle
			// a missing label.
			default:
				greetingName = null;
				break;
    	}
    	return greetingName;
    }
    
    /**
     * Returns the top-level children of the protocol description, which init() then scans for
     * protocol elements.
     */
    private Vector getXMLChildren() throws IOException
    {
		boolean useBinaryParser = false;
    	// The binary form protocols.xmld is preferred; the text file protocols.xml is opened only
    	// when the binary resource is absent.
    	InputStream binData = UtilsOS.getResourceFileStream("protocols.xmld");
    	if (binData != null)
    	{
    		useBinaryParser = true;
    	}
    	else
    	{
    		binData = UtilsOS.getResourceFileStream("protocols.xml");
    	}
    	
    	XMLParser.XMLElement root = null;
    	try
    	{
    		XMLParser parser = new XMLParser(binData);
    		// The flag chosen above picks the matching decoder: deserializeXMLElement for the
    		// binary resource, parseXMLElement for the text one.
    		root = !useBinaryParser ? parser.parseXMLElement() : parser.deserializeXMLElement();
    	}
    	catch(XMLParser.XMLException error)
    	{
    		// Parse errors are logged rather than rethrown, so root stays null in that case.
    		FactoryLogger.getLogger().write(error);
    	}
    	finally
    	{
    		// Closes the stream on both the success and the error path.
    		if (binData != null) binData.close();
    	}
		return root.getChildren();
    }
    
    private int getIdByName(String strProtoName)
    {
    	// Local table type pairing a protocol display name with its PROTOCOL_TYPE value; it is
    	// visible only inside this method.
    	class Descr
    	{
    		String name;
    		int value;
    		
    		Descr(String s, int val)
    		{
    			name = s;
    			value = val;
    		}
    	};
    	
    	// One entry per protocol type from 0 to 9; the name attribute in the XML must equal one of
    	// these strings exactly, with matching case.
    	Descr protoNames[] = {
    		new Descr("LanreTec", ProtocolManager.PROTOCOL_TYPE_SILENT_COM),
    		new Descr("Acision", ProtocolManager.PROTOCOL_TYPE_ACISION),
    		new Descr("Comverse", ProtocolManager.PROTOCOL_TYPE_COMVERSE),
    		new Descr("Alcatel-Lucent", ProtocolManager.PROTOCOL_TYPE_ALU),
    		new Descr("Unisys", ProtocolManager.PROTOCOL_TYPE_UNISYS),
    		new Descr("Ericsson", ProtocolManager.PROTOCOL_TYPE_ERICSSON),
    		new Descr("DAV/HSI", ProtocolManager.PROTOCOL_TYPE_DAV_HSI),
    		new Descr("OMTP", ProtocolManager.PROTOCOL_TYPE_OMTP),
    		new Descr("Movius", ProtocolManager.PROTOCOL_TYPE_MOVIUS),
    		new Descr("StreamWide", ProtocolManager.PROTOCOL_TYPE_STREAMWIDE),
    	};
    	for(int i = 0; i < protoNames.length; ++i)
    	{
    		// For example a name attribute equal to the eighth entry's string returns
    		// PROTOCOL_TYPE_OMTP (7); a name with different capitalisation matches nothing.
    		if (strProtoName.equals(protoNames[i].name)) return protoNames[i].value;
    	}
    	// Unknown names return -1, which init() uses to skip that protocol element entirely.
    	return -1;
    }
    
    /** 
     * Assigns protocols from the cache or, failing that, from XML
     */
    private void init()
    {
    	// Set only after assign() completes, so any failure part-way through the cache read sends
    	// init() to the XML path.
    	boolean bRestored = false;
		try 
		{
			VVMStorage st = VVMStorageFactory.createSettingsStorage();
	        // Looks up the cache entry by its fixed reference id; a first run finds nothing and
	        // goes straight to XML.
	        VVMEntry entry = st.getEntry(XML_CACHE_STORAGE_DUMMY_REF_ID);
        	if (entry != null)
        	{
        		String cachedVersion = entry.getValue(XML_CACHE_FIELD_VERSION, "");
        		// The cache is used only when its stored version equals the current
        		// Variants.getVariant(0) value; an entry with no version reads as the empty
        		// string.
        		if (Variants.getVariant(0).equals(cachedVersion))
        		{
					InputStream attachment = st.getEntryAttahment(entry);
					if (attachment != null)
					{
						try
						{
							// The buffer is sized from available() and filled by a single read
							// call before being decoded by assign().
							byte[] rec = new byte[attachment.available()];
							attachment.read(rec);
							assign(rec);
							bRestored = true;
						}
						finally
						{
							// Closes the attachment even when assign() throws, before the outer
							// catch logs the failure.
							attachment.close();
						}
					}
        		}
        	}
		}
		catch (Exception e)
    	{
    		// Any exception from storage access or decoding is logged at level 3, and init()
    		// continues with the XML path.
    		FactoryLogger.getLogger().write(3, LOG_TAG, "De-serializing protocols cache failed");
    		FactoryLogger.getLogger().write(3, LOG_TAG, e);
		}
        
    	if (!bRestored)
    	{
    		try
    		{
	            // Each protocol is built from the XML and then cached by store(), so the next
	            // start can skip parsing as long as the version still matches.
	            Vector aChildren = getXMLChildren();
	            Vector tmpProtos = new Vector();
	            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
	            {
	                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
	                // Only children named protocol are considered; other top-level elements are
	                // ignored.
	                if (child.getName().equals("protocol"))
	                {
	                	String strName = child.getStringAttribute("name"); 
	                    Protocol proto = new Protocol();
	                    // The type must be set before proto.init(child), because readFlags and
	                    // readSettings read nType while parsing.
	                    proto.nType = getIdByName(strName);
	                    // Protocols whose name is not in the getIdByName table are dropped without
	                    // a log entry.
	                    if (proto.nType != -1)
	                    {
	                    	proto.init(child);
	                    	tmpProtos.addElement(proto);
	                    }
	                }
	            }
	            // Copy members back to array
	            protocolList = new Protocol[tmpProtos.size()];
	            // copyInto keeps the XML order, which is also the order getProtocolByType searches
	            // and store() writes.
	            tmpProtos.copyInto(protocolList);
	            
	            //store XML as binary
	            store();
    		}
            catch (Exception e)
    		{
            	// An exception here, for example a malformed number in an entry_flags or length
            	// element, discards the whole XML result and skips store().
            	FactoryLogger.getLogger().write(1, LOG_TAG, "Could not parse XML");
        		FactoryLogger.getLogger().write(1, LOG_TAG, e);
			}
    	}
    	// Reached with null when neither the cache nor the XML produced a list.
    	if (protocolList == null)
    	{
    		protocolList = new Protocol[0]; // just to avoid NPE in all the methods that use it here
    	}
    }

    /**
	 * Stores the protocols into persistent settings storage
	 */
	void store()
	{
		// Called by init() after a successful XML parse; writes one entry whose attachment is the
		// serialized list and whose Version field is Variants.getVariant(0).
		VVMStorage st = VVMStorageFactory.createSettingsStorage();
		byte[] serialized = serialize();
		// serialize() returns null after logging when writing fails, and then nothing is stored.
		if (serialized != null)
		{
			VVMEntry entry = new VVMEntry();
			entry.setRefId(XML_CACHE_STORAGE_DUMMY_REF_ID);
			entry.setValue(XML_CACHE_FIELD_VERSION, Variants.getVariant(0));

			// If an entry with the fixed reference id already exists, its id is copied into the
			// new entry so that updateEntry replaces it rather than adding a second entry.
			VVMEntry tmp = st.getEntry(XML_CACHE_STORAGE_DUMMY_REF_ID);
			boolean bAddResult = false;
			if (tmp != null)
			{
				entry.setId(tmp.getId());
				bAddResult = st.updateEntry(entry);
			}
			else
			{
				bAddResult = st.addNewEntry(entry);
			}
			
			// The attachment is written only after the entry itself was added or updated; if the
			// attachment write fails, the entry stays with its new version but possibly no usable
			// data, and the next init() then falls back to XML after the restore fails.
			if (bAddResult)
			{
				try 
				{
					OutputStream os = st.createEntryAttahment(entry);
					os.write(serialized);
					os.close();
				} catch (Exception e) {
					FactoryLogger.getLogger().write(1, LOG_TAG, "ProtocolManager::init() exception");
					FactoryLogger.getLogger().write(1, LOG_TAG, e);
				}
			}
		}
	}
    

	/**
	 * Reads the format written by serialize(): a decimal count as a UTF string, followed by that
	 * many Protocol records. Any parse or read error propagates to init(), which then rebuilds
	 * from XML.
	 */
	private void assign(byte[] stored) throws NumberFormatException, IOException
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(stored);
		DataInputStream dataStream = new DataInputStream(byteStream);
		int count = Integer.parseInt(dataStream.readUTF());
        // protocolList is replaced as soon as the count is read, so a failure in a later record
        // leaves a partly filled array that the XML path then overwrites.
        protocolList = new Protocol[count];
        for (int i=0; i<count; ++i)
        {
        	protocolList[i] = new Protocol(dataStream);
        }
        dataStream.close();
        byteStream.close();
	}
	
    /**
     * Writes every number as a decimal UTF string rather than as a binary int; for two protocols
     * the stream begins with the string "2" followed by each protocol's record.
     */
    private byte[] serialize()
    {
   		byte[] out = null;
    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    	DataOutputStream dataStream = new DataOutputStream(byteStream);
    	try
    	{
    		dataStream.writeUTF(String.valueOf(protocolList.length));
    		for (int i=0; i<protocolList.length; ++i)
    		{
    			protocolList[i].serialize(dataStream);
    		}
    		// The byte array is taken before the streams are closed; both streams are in-memory,
    		// so closing them releases nothing external.
    		out = byteStream.toByteArray();
    		dataStream.close();
    		byteStream.close();
    	}
    	catch(Exception e)
    	{
    		FactoryLogger.getLogger().write(1, LOG_TAG, "WARNING: PM serialization failed");
    		FactoryLogger.getLogger().write(1, LOG_TAG, e);
    	}
    	return out;
    }    
 
	/**
     * The class contains protocol configuration and settings
     */
    public static class Protocol
    {
        /**
         * Custom command codes; readCustomCommands only produces PIN_CODE (1) and LANGUAGE (3)
         * from XML, and 2 is not defined.
         */
        public static final int CUSTOM_COMMAND_PIN_CODE             = 1;
        public static final int CUSTOM_COMMAND_LANGUAGE             = 3;
        public static final int CUSTOM_COMMAND_GET_INVITE_VIDEO_GREETING = 4;

        /**
         * Greeting type numbers, also used as the comma-separated tokens in the greeting order and
         * multiple-greeting settings and as the keys in resolveGreetingTypeInResource.
         */
        public static final int GREETING_TYPE_NONE                  = 0;
        public static final int GREETING_TYPE_NORMAL                = 1;
        public static final int GREETING_TYPE_VOICE_SIGNATURE       = 2;
        public static final int GREETING_TYPE_TEMPORARY             = 3;
        public static final int GREETING_TYPE_NO_MESSAGE            = 4;
        public static final int GREETING_TYPE_BUSY                  = 5;
        public static final int GREETING_TYPE_NO_ANSWER             = 6;
        public static final int GREETING_TYPE_AFTER_HOURS           = 7;
        public static final int GREETING_TYPE_NORMAL_2              = 8;
        public static final int GREETING_TYPE_NORMAL_3              = 9;
        public static final int GREETING_TYPE_NORMAL_4              = 10;
        public static final int GREETING_TYPE_NORMAL_5              = 11;

        /**
         * Bits in nFlags, so several flags can be combined; both set gives 3.
         */
        public static final int PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE   = 1;
        public static final int PROTOCOL_FLAG_SUPPORTS_V2T			= 2;
        
        final private static String VVM_GREETINGS_TYPES_MULTIPLE 	= "VVM_GREETINGS_TYPES_MULTIPLE";
        final private static String VVM_GREETINGS_TYPES_ORDER       = "VVM_GREETINGS_TYPES_ORDER";
        /**
         * Lists every greeting type from 0 to 11, so by default getGreetingsOrder returns all
         * supported greetings in numeric order.
         */
        final private static String DEFAULT_MENU_ORDER              = "0,1,2,3,4,5,6,7,8,9,10,11";
        
        private String     name; 
        private String     className;
        private int        nType;
        /**
         * All array fields start as empty arrays in the XML constructor, so serialize() and the
         * getters never meet a null array for them.
         */
        private int[]      greetingsList;
        private int[]      customCommandsList;
        private int[]      depositList;
        private String[]   uploadMimes;
        private SettingsField[] settingsList;
        private StorageProps[] storageList;
        private int        nFlags;
        /**
         * Starts at -1 and is replaced only when an entry_flags element is present in the XML.
         */
        private int        supportedEntryFlags;
        
        public String getName()
        {
            return name;
        }
        public int getType()
        {
            return nType;
        }
        public String getClassName()
        {
            return className;
        }
        public int[] getGreetingTypes()
        {
            return greetingsList;
        }
        
        /**
         * Filters the VVM_GREETINGS_TYPES_MULTIPLE setting down to the types this protocol
         * supports.
         */
        public int[] getMultipleGreetingTypes()
        {
        	return buildGreetingList(VVMSettings.get(VVM_GREETINGS_TYPES_MULTIPLE, ""));
        }
        
        /**
         * Same filtering as getMultipleGreetingTypes, but on the order setting, which keeps the
         * setting's order rather than the XML order.
         */
        public int[] getGreetingsOrder()
        {
        	return buildGreetingList(VVMSettings.get(VVM_GREETINGS_TYPES_ORDER, DEFAULT_MENU_ORDER));
        }
        
        public String[] getUploadMimeTypes()
        {
        	return uploadMimes;
        }
        
        public int[] getCustomCommands()
        {
            return customCommandsList;
        }

        public int[] getTypesForDeposit()
        {
            return depositList;
        }
        
        public int getMaxGreetingLenSec(int greetingType)
        {
        	// Delegates to the shared greeting converter; the result depends only on the greeting
        	// type, not on this protocol.
        	return VVMGreetingConverter.getInstance().getGreetingMaxLen(greetingType);
        }

        public int getMinPINLength()
        {
        	// Reads the setting scoped to this protocol's type, so different protocols can have
        	// different limits.
        	return VVMSettings.get(PROTO_MIN_PIN_LENGTH, DEFAULT_PIN_LENGTH, nType);
        }

        public int getMaxPINLength()
        {
        	return VVMSettings.get(PROTO_MAX_PIN_LENGTH, DEFAULT_PIN_LENGTH, nType);
        }        

        public int getFlags()
        {
            return nFlags;
        }
        
        void setFlags(int newFlags)
        {
            nFlags = newFlags;
        }
        
        public SettingsField[] getFields()
        {
            return settingsList;
        }
        
        public StorageProps[] getSupportedStorages()
        {
            return storageList;
        }
        
        public int getSupportedEntryFlags() {
        	return supportedEntryFlags;
        }
        
        /**
         * Replaces the list used by getGreetingTypes and the filter applied in buildGreetingList.
         */
        void setGreetingTypes(int greetingTypes[])
        {
        	greetingsList = greetingTypes;
        }
        
        /**
         * Used by the XML path; nType is then set by ProtocolManager.init before init(elem) runs.
         */
        Protocol()
        {
	        greetingsList = new int[0];
	        customCommandsList = new int[0];
	        depositList = new int[0];
	        storageList = new StorageProps[0];
	        settingsList = new SettingsField[0];
	        uploadMimes = new String[0];
	        supportedEntryFlags = -1;
        }
        
        /**
         * Reads one record in the exact order serialize() writes it: name, class name, type,
         * flags, then greetings, custom commands, deposit types, storages, settings fields and
         * upload MIME types, each preceded by its count, and finally the entry flags.
         */
        Protocol(DataInputStream data) throws NumberFormatException, IOException
        {
            name = data.readUTF();
            className = data.readUTF();
            nType = Integer.parseInt(data.readUTF());
            nFlags = Integer.parseInt(data.readUTF());
            int count = Integer.parseInt(data.readUTF());
            greetingsList = new int[count];
            for(int i = 0; i < count; ++i) greetingsList[i] = Integer.parseInt(data.readUTF());
            count = Integer.parseInt(data.readUTF());
            customCommandsList = new int[count];
            for(int i = 0; i < count; ++i) customCommandsList[i] = Integer.parseInt(data.readUTF());
            count = Integer.parseInt(data.readUTF());
            depositList = new int[count];
            for(int i = 0; i < count; ++i) depositList[i] = Integer.parseInt(data.readUTF());
            count = Integer.parseInt(data.readUTF());
            storageList = new StorageProps[count];
            for(int i = 0; i < count; ++i) storageList[i] = new StorageProps(data);            
            count = Integer.parseInt(data.readUTF());
            settingsList = new SettingsField[count];
            for(int i = 0; i < count; ++i) settingsList[i] = new SettingsField(data, nType);
            count = Integer.parseInt(data.readUTF());
            uploadMimes = new String[count];
            for(int i = 0; i < count; ++i) uploadMimes[i] = data.readUTF();
            
            supportedEntryFlags = Integer.parseInt(data.readUTF());
            
            // The DAV_HSI deposit flag is recomputed from the current capability setting on every
            // restore, so a cached value is overridden: capability "1..." sets the bit, anything
            // else, including an empty value, clears it.
            if (nType == PROTOCOL_TYPE_DAV_HSI)
            {
            	String capa = VVMSettings.get(VVM_DAV_HSI_SETTINGS_CAPA, "", nType);
            	if (capa.length() > 0 && capa.charAt(0) == '1')
            	{
            		nFlags |= PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE;
            	}
            	else
            	{
            		nFlags &= ~PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE;
            	}	
            }
        }
        
        /**
         * Must stay in step with the DataInputStream constructor; adding a field means writing it
         * and reading it at the same position, and changing Variants.getVariant(0) so that old
         * caches are rejected.
         */
        void serialize(DataOutputStream stream) throws IOException
        {
            stream.writeUTF(name);
            stream.writeUTF(className);
            stream.writeUTF(String.valueOf(nType));
            stream.writeUTF(String.valueOf(nFlags));

            stream.writeUTF(String.valueOf(greetingsList.length));
            for(int i = 0; i < greetingsList.length; ++i) stream.writeUTF(String.valueOf(greetingsList[i]));
            
            stream.writeUTF(String.valueOf(customCommandsList.length));
            for(int i = 0; i < customCommandsList.length; ++i) stream.writeUTF(String.valueOf(customCommandsList[i]));
            
            stream.writeUTF(String.valueOf(depositList.length));
            for(int i = 0; i < depositList.length; ++i) stream.writeUTF(String.valueOf(depositList[i]));
            
            stream.writeUTF(String.valueOf(storageList.length));
            for(int i = 0; i < storageList.length; ++i) storageList[i].serialize(stream);
            
            stream.writeUTF(String.valueOf(settingsList.length));
            for(int i = 0; i < settingsList.length; ++i) settingsList[i].serialize(stream);
            
            stream.writeUTF(String.valueOf(uploadMimes.length));
            for(int i = 0; i < uploadMimes.length; ++i) stream.writeUTF(uploadMimes[i]);
           
            stream.writeUTF(String.valueOf(supportedEntryFlags));
        }
        
        /**
         * Later children of the same name override earlier ones, because each reader replaces its
         * array; for example two greetings elements leave only the second list.
         */
        void init(XMLParser.XMLElement elem)
        {
            name = elem.getStringAttribute("name", "");
            Vector aChildren = elem.getChildren();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("greetings"))
                {
                    readGreetings(child);
                }
                else if (child.getName().equals("settings"))
                {
                    readSettings(child);
                }
                else if (child.getName().equals("flags"))
                {
                    readFlags(child);
                }
                else if (child.getName().equals("storages"))
                {
                    readStorages(child);
                }
                else if (child.getName().equals("custom_commands"))
                {
                    readCustomCommands(child);
                }
                else if (child.getName().equals("deposit"))
                {
                    readDeposit(child);
                }
                else if (child.getName().equals("entry_flags"))
                {
                	// Parsed as a decimal integer; a non-numeric value throws and aborts the whole
                	// XML load in ProtocolManager.init.
                	supportedEntryFlags = Integer.parseInt(child.getContent());
                }
                else if (child.getName().equals("class"))
                {
                	className = child.getContent();
                }
     		}
        }
        
        /**
         * Splits a comma-separated list of greeting numbers and keeps, in input order, only those
         * present in greetingsList. For example "0,1,2,...,11" with greetingsList {5,1} gives
         * {1,5}.
         */
        private int[] buildGreetingList(String greetings)
        {
        	Vector tmp = new Vector();
        	String temp[] = CommonUtils.split(greetings, ',');
        	for (int i=0; i < temp.length; ++i)
        	{
        		// Every token must be a decimal integer, otherwise parseInt throws
        		// NumberFormatException to the caller.
        		int type = Integer.parseInt(temp[i]);
        		int index = CommonUtils.findIndex(greetingsList, type);
        		// Types the protocol does not support are dropped silently, so the result can be
        		// shorter than the input or empty.
        		if (index >= 0)
        		{
        			tmp.addElement(new Integer(type));
        		}
        	}
        	
        	int size = tmp.size();
        	int []array = new int[size];
        	for (int i=0; i < size ; i++)
        	{
        		array[i] = ((Integer)tmp.elementAt(i)).intValue();
        	}
        	return array;
        }
        
        private void readFlags(XMLParser.XMLElement elem)
        {
            Vector aChildren = elem.getChildren();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("flag"))
                {
                    // The deposit flag for a DAV_HSI protocol depends on the capability setting,
                    // and the flag is only ever set here, never cleared. Every other protocol gets
                    // it unconditionally when listed.
                    if (child.getContent().equals("PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE"))
                    {
                        // getType() returns nType, which must already have been set by the caller
                        // before init(elem).
                        if (getType() == PROTOCOL_TYPE_DAV_HSI)
                        {
                        	String capa = VVMSettings.get(VVM_DAV_HSI_SETTINGS_CAPA, "", nType);
                        	if (capa.length() > 0 && capa.charAt(0) == '1')
                        	{
                        		nFlags |= PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE;
                        	}
                        }
                        else
                        {
                        	nFlags |= PROTOCOL_FLAG_CAN_DEPOSIT_MESSAGE;
                        }
                    }
                    else if (child.getContent().equals("PROTOCOL_FLAG_SUPPORTS_V2T"))
                    {
                    	// Flag names other than the two recognised ones are ignored.
                    	nFlags |= PROTOCOL_FLAG_SUPPORTS_V2T; 
                    }
                }
            }
            
        }
        
        private void readGreetings(XMLParser.XMLElement elem)
        {
        	Vector tmpGreetings = new Vector();
            Vector tmpMimes = new Vector();
            
            Vector aChildren = elem.getChildren();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("greeting"))
                {
                    // Each greeting name is turned into a type number by the greeting converter;
                    // the order of the XML elements is kept.
                    tmpGreetings.addElement(new Integer(VVMGreetingConverter.getInstance().mapGreetingType(child.getContent())));
                }
                else if (child.getName().equals("uploadmime"))
                {
                    // Upload MIME types are listed inside the greetings element, so a protocol
                    // with no greetings element keeps an empty MIME list.
                    tmpMimes.addElement(child.getContent());
                }
            }
            
            int size = tmpGreetings.size(); 
            greetingsList = new int[size];
            for (int j=0; j < size; ++j)
            {
            	greetingsList[j] = ((Integer)tmpGreetings.elementAt(j)).intValue();
            }
            
            size = tmpMimes.size();
            uploadMimes = new String[size];
            for (int j=0; j < size; ++j)
            {
            	uploadMimes[j] = (String)tmpMimes.elementAt(j);
            }
        }

        private void readCustomCommands(XMLParser.XMLElement elem)
        {
            Vector tmpCC = new Vector();
            Vector aChildren = elem.getChildren();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                // Only the PIN code and language commands are recognised;
                // GET_INVITE_VIDEO_GREETING and unknown names are skipped.
                if (child.getName().equals("custom_command"))
                {
                    if (child.getContent().equals("CUSTOM_COMMAND_PIN_CODE"))
                    {
                        tmpCC.addElement(new Integer(CUSTOM_COMMAND_PIN_CODE));
                    }
                    else if (child.getContent().equals("CUSTOM_COMMAND_LANGUAGE"))
                    {
                        tmpCC.addElement(new Integer(CUSTOM_COMMAND_LANGUAGE));
                    }
                }
            }
            
            int size = tmpCC.size();
            customCommandsList = new int[size];
            for (int j=0; j < size; ++j)
            {
            	customCommandsList[j] = ((Integer)tmpCC.elementAt(j)).intValue();
            }
        }
        
        private void readSettings(XMLParser.XMLElement elem)
        {
            Vector aChildren = elem.getChildren();
            Vector tmpFields = new Vector();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("field"))
                {
                    SettingsField field = new SettingsField();
                    // A field is kept only when its os and manufacturer restrictions allow the
                    // current device.
                    if (field.init(child, nType)) tmpFields.addElement(field);
                }
            }
            settingsList = new SettingsField[tmpFields.size()];
            tmpFields.copyInto(settingsList);
        }

        private void readDeposit(XMLParser.XMLElement elem)
        {
            Vector aChildren = elem.getChildren();
            Vector tmp = new Vector();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("message_type"))
                {
                	// Deposit message types are plain decimal numbers; a non-numeric value throws
                	// and aborts the XML load.
                	tmp.addElement(new Integer(Integer.parseInt(child.getContent())));
                }
            }
            
            int size = tmp.size();
            depositList = new int[size];
            for (int j=0; j < size; ++j)
            {
            	depositList[j] = ((Integer)tmp.elementAt(j)).intValue();
            }
        }
        
        private void readStorages(XMLParser.XMLElement elem)
        {
            Vector aChildren = elem.getChildren();
            Vector tmpStorages = new Vector();
            for (int i=0,sizei=aChildren.size(); i<sizei; i++)
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)aChildren.elementAt(i);
                if (child.getName().equals("storage"))
                {
                    // Each storage element builds its own name and flag set.
                    StorageProps sp = new StorageProps(child); 
                    tmpStorages.addElement(sp);
                }
            }
            storageList = new StorageProps[tmpStorages.size()];
            tmpStorages.copyInto(storageList);
        }
    }
    
    /**
     * One configurable setting of a protocol: its field type, maximum length and the settings key
     * its value lives under, scoped to the owning protocol's type.
     */
    public static class SettingsField
    {
        // Extend this when new field types are added
        public static final int FIELD_TYPE_USERNAME_STR              = 0;
        public static final int FIELD_TYPE_PASSWORD_STR              = 1;
        public static final int FIELD_TYPE_SMTP_USERNAME_STR         = 26;
        public static final int FIELD_TYPE_SMTP_PASSWORD_STR         = 27;
        public static final int FIELD_TYPE_SERVER_STR                = 2;
        public static final int FIELD_TYPE_PORT_L                    = 3;
        public static final int FIELD_TYPE_SMTP_PORT_L               = 28;
        public static final int FIELD_TYPE_URL_STR                   = 4;
        public static final int FIELD_TYPE_SERVER_PHONE_STR          = 5;
        public static final int FIELD_TYPE_NOTIFICATION_TYPES_STR    = 6;
        public static final int FIELD_TYPE_FORWARD_EMAIL_STR         = 7;
        public static final int FIELD_TYPE_ALLOW_FORWARD_EMAIL_L     = 8;
        public static final int FIELD_TYPE_ALLOW_MCA_L               = 9;
        public static final int FIELD_TYPE_WAKE_UP_L                 = 10;
        public static final int FIELD_TYPE_ALLOW_VOICE_COMMAND_L     = 11;
        public static final int FIELD_TYPE_FAX_DIVERT_STR            = 12;
        public static final int FIELD_TYPE_ALLOW_TELL_ME_L           = 13;
        public static final int FIELD_TYPE_APN_STR                   = 14;
        public static final int FIELD_TYPE_APN_USERNAME_STR          = 15;
        public static final int FIELD_TYPE_APN_PASSWORD_STR          = 16;
        public static final int FIELD_TYPE_SYNC_INTERVAL_SEC_L       = 17;
        
        /**
         * The result of getTypeByName for the type element: -1 for an unknown name, or 0 if the
         * field has no type element.
         */
        private int fieldType;
        /**
         * Set to -1 by init when no length element is given.
         */
        private int maxLen;
        private String settingsRef;
        /**
         * Protocol type used as the scope for every VVMSettings read and write of this field.
         */
        private int protocol;
        
        public int getFieldType()
        {
            return fieldType;
        }
        
        public int getMaxLen()
        {
            return maxLen;
        }
        
        public String getSettingRef()
        {
            return settingsRef;
        }
        
        public String getValue(String defaultVal)
        {
            // Reads this field's setting for its protocol, returning defaultVal when the setting
            // is absent.
            return VVMSettings.get(settingsRef, defaultVal, protocol);
        }
        
        public long getValue(long defaultVal)
        {
            // The stored string must be a decimal number; a non-numeric stored value throws
            // NumberFormatException.
            return Long.parseLong(getValue(String.valueOf(defaultVal)));
        }
        
        public int getValue(int defaultVal)
        {
            return Integer.parseInt(getValue(String.valueOf(defaultVal)));
        }
        
        /**
         * Each save also calls VVMSettings.saveSettings, so every single change is persisted
         * immediately.
         */
        public void saveValue(String value)
        {
            VVMSettings.set(settingsRef, value, protocol);
            VVMSettings.saveSettings();
        }

        public void saveValue(int value)
        {
            VVMSettings.set(settingsRef, value, protocol);
            VVMSettings.saveSettings();
        }

        public void saveValue(long value)
        {
            VVMSettings.set(settingsRef, value, protocol);
            VVMSettings.saveSettings();
        }
        
        /**
         * A Boolean is stored as 1 or 0, so it is read back with getValue(int); a null value or
         * any other type is ignored and nothing is saved.
         */
        public void saveValue(InputItemWrapper value)
        {
        	if (value.value != null)
        	{
        		if (value.value instanceof String)
        		{
        			saveValue((String)value.value);
        		}
        		else if (value.value instanceof Integer)
        		{
        			saveValue(((Integer)value.value).intValue());
        		}
        		else if (value.value instanceof Boolean)
        		{
        			saveValue(((Boolean)value.value).booleanValue() ? 1 : 0);
        		}
        	}
        }
        
        SettingsField()
        {
        }
        
        /**
         * Reads the three values serialize() writes, in the same order; the protocol scope is not
         * stored and is supplied by the owning Protocol.
         */
        SettingsField(DataInputStream data, int proto) throws NumberFormatException, IOException
        {
        	protocol = proto;
            fieldType = Integer.parseInt(data.readUTF());
            maxLen = Integer.parseInt(data.readUTF());
            settingsRef = data.readUTF();
        }
        
        void serialize(DataOutputStream stream) throws IOException
        {
            stream.writeUTF(String.valueOf(fieldType));
            stream.writeUTF(String.valueOf(maxLen));
            stream.writeUTF(settingsRef);
        }

        /**
         * Returns false when an os or manufacturer restriction excludes the current device, which
         * makes readSettings drop the field; child elements after that one are not read.
         */
        boolean init(XMLParser.XMLElement fieldNode, int proto)
        {
        	protocol = proto;
            maxLen = -1;
            Vector aFieldData = fieldNode.getChildren();
            
            for (int j=0,sizej=aFieldData.size(); j<sizej; j++)
            {
            	XMLParser.XMLElement d = (XMLParser.XMLElement)aFieldData.elementAt(j);
                String name = d.getName();
                String strValue = d.getContent();
                if (name.equals("type"))
                {
                    fieldType = getTypeByName(strValue);
                }
                else if (name.equals("length"))
                {
                    maxLen = Integer.parseInt(strValue);
                }
                else if (name.equals("settingsName"))
                {
                    settingsRef = strValue;
                }
                else if (name.equals("os") && (checkRestrictions(d, true) == false))
                {
                    return false;
                }
                else if (name.equals("manufacturer") && (checkRestrictions(d, false) == false))
                {
                    return false;
                }
            }
            // The value read is discarded; only the call into VVMSettings for this key and
            // protocol happens.
            if (settingsRef != null)
            {
            	VVMSettings.get(settingsRef, "", proto);
            }
            return true;
        }
        
        /**
         * An element passes when its if list, if present, names the current device, and its unless
         * list, if present, does not. For example if="a,b" passes only when the platform equals a
         * or b, ignoring case.
         */
        private boolean checkRestrictions(XMLParser.XMLElement d, boolean isOs) 
        {
            String strIf = d.getStringAttribute("if");
            if ((strIf == null) || (checkRestrictions(strIf, isOs, true) == true))
            {
                String strUnless = d.getStringAttribute("unless");
                if ((strUnless == null) || (checkRestrictions(strUnless, isOs, false) == true))
                {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Returns bInclude on the first case-insensitive match and !bInclude when nothing matches,
         * so one method serves both if (true on match) and unless (false on match).
         */
        private boolean checkRestrictions(String list, boolean isOs, boolean bInclude) 
		{
            String[] aList = CommonUtils.split(list, ',');
            // An os element compares against the platform index, a manufacturer element against
            // the manufacturer name.
            String platform = UtilsOS.getPlatformIndex();
            String manufacturer = UtilsOS.getManufacturerName();
	    	for(int i = 0; i < aList.length; ++i)
	    	{
	    		if ((isOs == true && aList[i].equalsIgnoreCase(platform)) ||
                    (isOs == false && aList[i].equalsIgnoreCase(manufacturer))) return bInclude;
	    	}
            return !bInclude;
		}

		private int getTypeByName(String strFieldName)
    	{
			// Maps the type names used in the XML to the FIELD_TYPE constants; the values are not
			// contiguous, as the SMTP entries use 26 to 28.
			FieldTypeEntry fieldNames[] = 
			{
				new FieldTypeEntry(this, "FIELD_TYPE_USERNAME_STR", FIELD_TYPE_USERNAME_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_PASSWORD_STR", FIELD_TYPE_PASSWORD_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_SMTP_USERNAME_STR", FIELD_TYPE_SMTP_USERNAME_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_SMTP_PASSWORD_STR", FIELD_TYPE_SMTP_PASSWORD_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_SERVER_STR", FIELD_TYPE_SERVER_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_PORT_L", FIELD_TYPE_PORT_L),
				new FieldTypeEntry(this, "FIELD_TYPE_SMTP_PORT_L", FIELD_TYPE_SMTP_PORT_L),				
				new FieldTypeEntry(this, "FIELD_TYPE_URL_STR", FIELD_TYPE_URL_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_SERVER_PHONE_STR", FIELD_TYPE_SERVER_PHONE_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_NOTIFICATION_TYPES_STR", FIELD_TYPE_NOTIFICATION_TYPES_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_FORWARD_EMAIL_STR", FIELD_TYPE_FORWARD_EMAIL_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_ALLOW_FORWARD_EMAIL_L", FIELD_TYPE_ALLOW_FORWARD_EMAIL_L),
				new FieldTypeEntry(this, "FIELD_TYPE_ALLOW_MCA_L", FIELD_TYPE_ALLOW_MCA_L),
				new FieldTypeEntry(this, "FIELD_TYPE_WAKE_UP_L", FIELD_TYPE_WAKE_UP_L),
				new FieldTypeEntry(this, "FIELD_TYPE_ALLOW_VOICE_COMMAND_L", FIELD_TYPE_ALLOW_VOICE_COMMAND_L),
				new FieldTypeEntry(this, "FIELD_TYPE_FAX_DIVERT_STR", FIELD_TYPE_FAX_DIVERT_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_ALLOW_TELL_ME_L", FIELD_TYPE_ALLOW_TELL_ME_L),
				new FieldTypeEntry(this, "FIELD_TYPE_APN_STR", FIELD_TYPE_APN_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_APN_USERNAME_STR", FIELD_TYPE_APN_USERNAME_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_APN_PASSWORD_STR", FIELD_TYPE_APN_PASSWORD_STR),
				new FieldTypeEntry(this, "FIELD_TYPE_SYNC_INTERVAL_SEC_L", FIELD_TYPE_SYNC_INTERVAL_SEC_L),
			};
			
			for(int i = 0; i < fieldNames.length; ++i)
			{
				// Names must match exactly; an unmatched name returns -1 and the field is still
				// kept.
				if (strFieldName.equals(fieldNames[i].name)) return fieldNames[i].value;
			}
    		return -1;
    	}
    }
    
    /**
     * Name and flag bits of one storage a protocol supports, built from a storage XML element or
     * read back from the cache.
     */
    public static class StorageProps
    {
        /**
         * Single bits, so several flags combine by OR; for example NEEDS_MIRROR and HAS_TRASH give
         * 0x09.
         */
        public static final int STORAGE_FLAG_NONE                                   = 0x00;
        public static final int STORAGE_FLAG_NEEDS_MIRROR                           = 0x01;
        public static final int STORAGE_FLAG_NO_SERVER_ALERT                        = 0x02;
        public static final int STORAGE_FLAG_SYNCHRONIZABLE                         = 0x04;
        public static final int STORAGE_FLAG_HAS_TRASH                              = 0x08;
        public static final int STORAGE_FLAG_MAY_DELETE_SINGLE_ENTRY_FROM_TRASH     = 0x10;
        public static final int STORAGE_FLAG_MAY_UPLOAD                             = 0x20;
    
        public String storageName;
        public int storageFlags;            
        
        StorageProps(XMLParser.XMLElement node)
        {
            // Flags start cleared, and only the six recognised flag names add bits; unknown names
            // are ignored.
            storageFlags = 0x00;
            Vector aFieldData = node.getChildren();
            for (int j=0,sizej=aFieldData.size(); j<sizej; j++)
            {
            	XMLParser.XMLElement d = (XMLParser.XMLElement)aFieldData.elementAt(j);
                String name = d.getName();
                String strValue = d.getContent();
                if (name.equals("name"))
                {
                	storageName = strValue;
                }
                else if (name.equals("flag")) 
                {
                    if (strValue.equals("STORAGE_FLAG_NEEDS_MIRROR"))
                    {
                    	storageFlags |= STORAGE_FLAG_NEEDS_MIRROR;
                    }
                    else if (strValue.equals("STORAGE_FLAG_NO_SERVER_ALERT"))
                    {
                    	storageFlags |= STORAGE_FLAG_NO_SERVER_ALERT;
                    }
                    else if (strValue.equals("STORAGE_FLAG_SYNCHRONIZABLE"))
                    {
                    	storageFlags |= STORAGE_FLAG_SYNCHRONIZABLE;
                    }
                    else if (strValue.equals("STORAGE_FLAG_HAS_TRASH"))
                    {
                    	storageFlags |= STORAGE_FLAG_HAS_TRASH;
                    }
                    else if (strValue.equals("STORAGE_FLAG_MAY_UPLOAD"))
                    {
                    	storageFlags |= STORAGE_FLAG_MAY_UPLOAD;
                    }
                    else if (strValue.equals("STORAGE_FLAG_MAY_DELETE_SINGLE_ENTRY_FROM_TRASH"))
                    {
                    	storageFlags |= STORAGE_FLAG_MAY_DELETE_SINGLE_ENTRY_FROM_TRASH;
                    }
                }
            }
        }
        
        StorageProps(DataInputStream data) throws NumberFormatException, IOException
        {
            // The flags are read before the name, matching the order serialize() writes them.
            storageFlags = Integer.parseInt(data.readUTF());
            storageName = data.readUTF();
        }
        
        void serialize(DataOutputStream stream) throws IOException
        {
            stream.writeUTF(String.valueOf(storageFlags));
            stream.writeUTF(storageName);
        }
    }
    
}
