/*
 * Builds and parses the messages of a replication wire protocol. To send, callers set a command
 * code, a 16-byte session id and text or binary parameters; prepareBuffer then writes a 36-byte
 * little-endian header followed by the key/value parameter bytes, which are encrypted unless the
 * command is logon or ident. Replies go through readReturnCmd, which reads the header, a result
 * byte and a result text, then decrypts and parses the parameters into the same two tables used
 * for sending. readBlock separately turns a block of operations into RplBlock objects and records
 * the last index of each kind. Because the tables and _cmdDATA are shared, parsed parameters are
 * added to whatever was already set on the instance.
 */
package com.pelvera.replicator.protocol;

import com.pelvera.replicator.ICryptProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

import xone.utils.StringUtils;

public class RplCommand  {
	
	/**
	 * Five int fields, the same count as the dwords at the head of a block buffer that readBlock
	 * reads.
	 */
	class BLOCK_HEADER {
		public int m_nNumOpers;
		public int m_nTotalLen;
		public int m_nOptions;
		public int m_nCRC32;
		public int m_dwReserved;
		
		public BLOCK_HEADER() {
			m_nNumOpers = 0;
			m_nTotalLen = 0;
			m_nOptions = 0;
			m_nCRC32 = 0;
			m_dwReserved = 0;
		}
	};
	
	public ByteArrayOutputStream _db = new ByteArrayOutputStream();
	/**
	 * Text parameters by name; readTextParams adds parsed pairs here and prepareCommandHeader
	 * writes every entry. Hashtable rejects null keys and values.
	 */
	public Hashtable<String, String> _lstParams = new Hashtable<String, String>();
	/**
	 * Binary parameters by name, each held in its own stream; a later put under the same name
	 * replaces the earlier value.
	 */
	public Hashtable<String, ByteArrayOutputStream> _lstBinParams = new Hashtable<String, ByteArrayOutputStream>();
	
	/**
	 * Mirrors the 36-byte command header: four ints (16 bytes), the 16-byte logon id and the data
	 * size int.
	 */
	class RCMD_DATA {
		public int m_nCmdCode;
		public int m_nCmdStatus;
		public int m_nTextCmds;
		public int m_nBinCmds;
		public byte[] m_logon;
		public int m_dwDataSize;
		
		public RCMD_DATA() {
			m_nCmdCode = 0;
			m_nCmdStatus = 0;
			m_nTextCmds = 0;
			m_nBinCmds = 0;
			m_logon = new byte[16];
			m_dwDataSize = 0;
		}
	}
	
	public Vector<RplBlock> _blockOper;
	public int _cmdName; 
	public int _nLastID;
	public int _nLastDMID;
	public String _lastID_OPERID;
	public String _lastDMID_OPERID;
	public int _nDMIDPR;
	/**
	 * Header values for the next send, overwritten by readReturnCmd when a reply is parsed.
	 */
	public RCMD_DATA _cmdDATA;
			
	/**
	 * Command codes written as the first header dword; only RPLC_LOGON and RPLC_IDENT change how
	 * parameters are handled, since they are sent and read unencrypted.
	 */
	public static final int RPLC_IDENT = 100;
	
	public static final int RPLC_RPERR = 2;
	
	public static final int RPLC_RTS = 8;
	public static final int RPLC_RRS = 9;
	public static final int RPLC_RROK = 10;
	public static final int RPLC_RROKEX = 11;
	public static final int RPLC_DTS = 7;
	public static final int RPLC_BRS = 22;
	public static final int RPLC_BROK = 23;
	
	public static final int RPLC_BTS = 16;
	public static final int RPLC_FTS = 15;
	public static final int RPLC_FHOLD = 24;
		
	public static final int RPLC_FHASH = 14;
	public static final int RPLC_FRST = 18;
	public static final int RPLC_FCAN = 17;
	
	public static final int RPLC_RHST = 12;
	public static final int RPLC_TMR = 13;
	
	public static final int RPLC_LOGON = 20;
	public static final int RPLC_VER = 19;
	
    public static final int RPLC_FCON = 21;
    
    public static final int RPLC_RRSB = 30;
    public static final int RPLC_RRBOK = 31;
    
	public static final int RPLC_SETPM = 42;
    
    public static final int RCPM_UNKNOWN = -1;
    public static final int RCPM_ULDATE = 1;
    public static final int RCPM_DLDATE = 2;
    public static final int RCPM_RPDATE = 3;
    public static final int RCPM_FILEPATH = 4;
    public static final int RCPM_BLOCKSIZE = 5;
    public static final int RCPM_CONDITIONAL = 6;
    public static final int RCPM_DIRIP = 7;
    public static final int RCPM_PROTOCOL = 8;
    public static final int RCPM_LASTID = 9;
    public static final int RCPM_LASTDMID = 10;
    public static final int RCPM_LASTCID = 11;
    
    /**
     * Result codes. getRetStatus yields 0 to 255, so RPLR_NO_SESSION (0xE9) comes back as 233.
     */
    public static final int RPLR_ACK = 0;
    public static final int RPLR_NO_RECORD = 202;
    public static final int RPLR_NO_SESSION = 0xE9;
    
    public static final String RCPM_STR_ULDATE = "ULDATE";
    public static final String RCPM_STR_DLDATE = "DLDATE";
    public static final String RCPM_STR_RPDATE = "RPDATE";
    public static final String RCPM_STR_FILEPATH = "FILEPATH";
    public static final String RCPM_STR_BLOCKSIZE = "BLOCKSIZE";
    public static final String RCPM_STR_CONDITIONAL = "CONDITIONAL";
    public static final String RCPM_STR_DIRIP = "DIRIP";
    public static final String RCPM_STR_PROTOCOL = "PROTO";
    public static final String RCPM_STR_LASTID = "LASTID";
    public static final String RCPM_STR_LASTDMID = "LASTDMID";
    public static final String RCPM_STR_LASTCID = "LASTCID";
    
    
    public RplCommand() {
		_blockOper = new Vector<RplBlock>();
		_cmdName = -1;
		_nLastID = -1;
		_lastID_OPERID = "-1";
		_nLastDMID = -1;
		_lastDMID_OPERID = "-1";
		_nDMIDPR = -1;
		_cmdDATA = new RCMD_DATA();
	}
	
	/**
	 * Keeps _cmdName and the header code in step; prepareCommandHeader reads only the header code.
	 */
	public void setCommand(int nCode) {
		_cmdName = nCode;
		_cmdDATA.m_nCmdCode = nCode;
	}
	
    public void setParam(String param, String value) {
        _lstParams.put(param, value);
    }
    
	/**
	 * Copies exactly 16 bytes, so a shorter array makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public void setSID(byte[] guid) {
		System.arraycopy(guid, 0, _cmdDATA.m_logon, 0, 16);
	}

    /**
     * Copies the bytes into a new stream, so later changes to the caller's array do not affect the
     * stored value.
     */
    public void setBinParam(String param, byte[] value) throws IOException {
    	ByteArrayOutputStream db = new ByteArrayOutputStream();
        db.write(value);
        _lstBinParams.put(param, db);
    }

    /**
     * Returns null when the name is absent, unlike getParam, which returns an empty string.
     */
    public byte[] getBinParam(String param) {
        byte[] bs = null;
        if (_lstBinParams.containsKey(param)) {
        	ByteArrayOutputStream db = _lstBinParams.get(param);
        	bs = db.toByteArray();
        }
        return bs;
    }
    
    public String getParam(String param) {
        return (_lstParams.containsKey(param)) ? _lstParams.get(param) : "";
    }
    
    /**
     * Skips the 4-byte count that SerializeBinParam writes, then splits on zero bytes: the first
     * zero ends a key, the second ends its value. For example, a count followed by "A\0B\0" yields
     * {A=B}. Bytes after the last zero are dropped, and a repeated key keeps its last value. Text
     * is decoded with the platform charset.
     */
    public  Hashtable<String, String> unSerializeMap(byte [] buffer) throws IOException {
         String curKey = "";
        int steper = 0;
        int offset = 4;        
    	Hashtable<String, String> retTable = new Hashtable<String, String>();
    	ByteArrayOutputStream tmpValues = new ByteArrayOutputStream();
    	
        for (int i = offset; i < buffer.length; i++) {
        	if (buffer[i] == 0) {
        		if (++steper > 1) {
        			retTable.put(curKey, tmpValues.toString());
        			steper = 0;
        		} else {
        			curKey = new String(tmpValues.toString());
        		}
        		tmpValues.reset();
        		tmpValues.flush();
        	} else
        		tmpValues.write(buffer[i]);
        }
    	return retTable;    
    }
    
    /**
     * Same layout and rules as unSerializeMap, applied to a stored binary parameter; returns an
     * empty table when the name is absent.
     */
    public  Hashtable<String, String> unSerializeBinParam(String param) {
    	Hashtable<String, String> retTable = new Hashtable<String, String>();
    	byte [] buffer = getBinParam(param);
    	
    	if (buffer != null) {
            String curKey = "";
            int steper = 0;
            int offset = 4;
            
        	ByteArrayBuffer tmpValues = new ByteArrayBuffer(0);
        	
            for (int i = offset; i < buffer.length; i++) {
            	if (buffer[i] == 0) {
            		if (++steper > 1) {
                		String txtVal = new String(tmpValues.toByteArray());
                		retTable.put(curKey, txtVal);
                		steper = 0;
            		} else {
            			curKey = new String(tmpValues.toByteArray());
            		}
            		tmpValues.clear();
            	} else
            		tmpValues.append(buffer[i]);
            }
    	}
        
    	return retTable;
    }

    /**
     * Writes the entry count as a little-endian dword, then key\0value\0 for each entry, in
     * Hashtable enumeration order, using the platform charset. The result replaces any binary
     * parameter of the same name and can be read back with unSerializeBinParam.
     */
    public void SerializeBinParam(String param, Hashtable<String, String> list) throws IOException {
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    	int size = list.size();
    	buffer.write(dwordMSBtoLSB(size));
    	
    	Enumeration<String> keys = list.keys();
    	while (keys.hasMoreElements()) {
    		String curkey = keys.nextElement();
    		buffer.write(curkey.getBytes());
    		buffer.write(0);
    		String value = list.get(curkey);
    		buffer.write(value.getBytes());
    		buffer.write(0);
    	}
    	
    	_lstBinParams.put(param, buffer);
    }
    
    /**
     * Result byte of the last reply, kept signed; getRetStatus masks it.
     */
    byte m_nResult;
    String m_strResult;
    byte[] m_bFiller = new byte[3];
    char[] m_szResult = new char[128];
    
    public int getRetStatus() {
    	// Masking with 0xff turns the signed byte into 0 to 255, so the byte -23 gives 233.
    	return m_nResult & 0xff;
    }
    
	/**
	 * Resets the last-index fields before parsing, so after a failure they reflect only blocks
	 * read before it. Returns false for a null buffer, a count below 1, or an SQL, map or OID
	 * length that does not fit the remaining bytes; blocks parsed before such a failure stay in
	 * _blockOper.
	 */
	public boolean readBlock(byte[] data_buffer) throws IOException {
		int offset = 0;
		_nLastID = -1;
		_nLastDMID = -1;
		_nDMIDPR = -1;
		_lastID_OPERID = "";
		_lastDMID_OPERID = "";
		_blockOper.removeAllElements();
		
		if (data_buffer == null)
			return false;
		
		// block header: operation count followed by four dwords that are skipped
		int numOpers = readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		readDWordLSB(data_buffer, offset, 4);
		offset+=4;

		if (numOpers < 1)
			return false;
		// Each operation is: index dword, 21 skipped bytes, length-prefixed SQL, map and OID each
		// followed by one terminator byte, a 1-byte PMAP, a DMIDPR dword and an options dword.
		for (int i = numOpers; i > 0; i--) {
			RplBlock block = new RplBlock();
			
			block.m_nIDX = readDWordLSB(data_buffer, offset, 4);
			offset+=4;
			
			offset+=20+1; // fixed-size OID field
			
			int operSize = readDWordLSB(data_buffer, offset, 4);
			offset+=4;
			
			if (!fitsInBuffer(data_buffer, offset, operSize))
				return false;
			byte [] sql = new byte[operSize];
			System.arraycopy(data_buffer, offset, sql, 0, operSize);
			block.m_nSQL = new String(sql);
			offset+=operSize+1; // 1 - for ZERO termination string (SQL, OID etc.)  
			
			int mapSize = readDWordLSB(data_buffer, offset, 4);
			offset+=4;
			
			if (!fitsInBuffer(data_buffer, offset, mapSize))
				return false;
			byte [] mapinfo = new byte[mapSize];
			System.arraycopy(data_buffer, offset, mapinfo, 0, mapSize);
			block.m_hMapInfo  = unSerializeMap(mapinfo);
			
			offset+=mapSize+1;
			
			int oidSize = readDWordLSB(data_buffer, offset, 4);
			offset+=4;
			
			if (!fitsInBuffer(data_buffer, offset, oidSize))
				return false;
			byte [] operid = new byte[oidSize];
			System.arraycopy(data_buffer, offset, operid, 0, oidSize);
			block.m_OID = new String(operid);
			offset+=oidSize+1; // 1 - for ZERO termination string (SQL, OID etc.)  
			
			block.m_PMAP = readDWordLSB(data_buffer, offset, 1);
			offset++;
			
			block.m_nDMIDPR = readDWordLSB(data_buffer, offset, 4);
			offset+=4;

			int nOptions = readDWordLSB(data_buffer, offset, 4);
			offset+=4;
			
			// Bit 0 of the options marks a DMID operation. Later operations overwrite earlier
			// ones, so the last-index fields end up holding the final operation of each kind in
			// the block.
			if ((nOptions & 1) != 0) {
				block.m_bDMID = true;
				_nLastDMID = block.m_nIDX;
				_lastDMID_OPERID = block.m_OID;
			} else {
				_nLastID = block.m_nIDX;
				_lastID_OPERID = block.m_OID;
				block.m_bDMID = false;
			}

			_blockOper.addElement(block);
		}
		
    	return true;
	}

	/**
	 * When direct is false, the header is read from byte 168 instead of byte 0. The early read of
	 * byte 36 is replaced by the result byte read after the header.
	 */
	public void readReturnCmd(ByteArrayOutputStream db, boolean direct, ICryptProvider provider) throws Exception {
		byte[] data_buffer = db.toByteArray(); 

		m_nResult = data_buffer[36];
		
		int offset = 168;

		if (direct)
			offset = 0;

		_cmdDATA.m_nCmdCode = readDWordLSB(data_buffer, offset, 4);
		offset+=4;

		_cmdDATA.m_nCmdStatus = readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		
		_cmdDATA.m_nTextCmds = readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		
		_cmdDATA.m_nBinCmds = readDWordLSB(data_buffer, offset, 4);
		offset+=4;
		
		System.arraycopy(data_buffer, offset, _cmdDATA.m_logon, 0, 16);
		offset+=16;
		
		_cmdDATA.m_dwDataSize = readDWordLSB(data_buffer, offset, 4);
		offset+=4;

		// After a 36-byte command header come a result byte, 3 filler bytes and a 128-byte result
		// text, so parameters start 168 bytes after the header start.
		m_nResult = data_buffer[offset++];
		System.arraycopy(data_buffer, offset, m_bFiller, 0, 3);
		offset+=3;

		m_strResult = StringUtils.ReadFromBytes(data_buffer, offset, 128);
		offset+=128;
		
		byte[] parambuf = data_buffer;
		
		// Anything past the 128-byte result text is parameter data. Other commands decrypt it with
		// key selector 2 and parse from 0 in the decrypted copy, while sending encrypts with
		// selector 1.
		int nRemaining = data_buffer.length - offset;
		
		if (nRemaining > 0) {
			// logon and ident replies carry their parameters unencrypted
			switch (_cmdDATA.m_nCmdCode) {
				case RplCommand.RPLC_LOGON:
				case RplCommand.RPLC_IDENT:
					break;
				default:
					parambuf = DecryptData(provider, data_buffer, offset, 2);
					offset = 0;
					break;
			}

			offset = readTextParams(parambuf, offset);
			readBinParams(parambuf, offset);
		}
	}
	
	/**
	 * Only when offset is above 0 is the tail copied out first; with offset 0 the whole source
	 * buffer goes to the provider.
	 */
	private byte[] DecryptData(ICryptProvider provider, byte[] sourceBuffer, int offset, int keySelector) throws Exception {
		byte[] tmpbuf = sourceBuffer;
    	if (offset > 0) {
    		tmpbuf = new byte[sourceBuffer.length - offset];
    		System.arraycopy(sourceBuffer, offset, tmpbuf, 0, sourceBuffer.length - offset);
    	}

		return provider.DecryptData(tmpbuf, keySelector);
	}
	
	/**
	 * Parses key\0value\0 pairs from offset until m_nTextCmds pairs are stored or the buffer ends,
	 * and returns the index just past the last byte read. With m_nTextCmds 1 and "K\0V\0" at
	 * offset 0, it stores K=V and returns 4. Values are decoded as Cp1252, falling back to
	 * ISO8859_1 and then the platform charset if an encoding is unsupported.
	 */
	public int readTextParams(byte[] data_buffer, int offset) {
        int paramCount = 0;
        int steper = 0;
        String curKey = "";
        
    	ByteArrayOutputStream tmpValues = new ByteArrayOutputStream();
    	
        int i = offset;
        for (; (i < data_buffer.length) && (_cmdDATA.m_nTextCmds > paramCount); i++) {
        	if (data_buffer[i] == 0) {
        		if (++steper > 1) {
        			String val;
        			try {
        				val = tmpValues.toString("Cp1252");
        			} catch (Exception e) {
        				try {
						val = tmpValues.toString("ISO8859_1");
					} catch (UnsupportedEncodingException e1) {
						val = tmpValues.toString();
					}
        			}
        			
        			setParam(curKey, val);
        			
        			paramCount++;
        			steper = 0;
        		} else {
        			curKey = new String(tmpValues.toString());
        		}
        		tmpValues.reset();
        	} else
        		tmpValues.write(data_buffer[i]);
        }
		return i;
	}
	
	/**
	 * Each entry is key\0, a little-endian size dword, that many bytes and a terminator; the
	 * loop's own increment skips the terminator. For "B\0", size 2, two bytes and "\0" starting at
	 * 0, it stores B and returns 9. Throws IOException when the size does not fit the remaining
	 * bytes.
	 */
	public int readBinParams(byte[] data_buffer, int offset) throws IOException {
        int paramCount = 0;
        String curKey = "";
        
    	ByteArrayBuffer tmpValues = new ByteArrayBuffer(0);
        int i = offset;
        for (; (i < data_buffer.length) && (_cmdDATA.m_nBinCmds > paramCount); i++) {
        	if (data_buffer[i] == 0) {
    			curKey = new String(tmpValues.toByteArray());
    			i++;
    			// size
    			int size = readDWordLSB(data_buffer, i, 4);
    			i+=4;
    			if (!fitsInBuffer(data_buffer, i, size))
    				throw new IOException("Invalid binary parameter size: " + size);
    			byte [] binVal = new byte[size];
    			System.arraycopy(data_buffer, i, binVal, 0, size);
    			i+=size;
    			
    			setBinParam(curKey, binVal);
    			
    			paramCount++;
    			tmpValues.clear();
        	} else
        		tmpValues.append(data_buffer[i]);
        }
		return i;
	}
	
	/**
	 * Call after the command, session id and parameters are set. The size counts key and value
	 * lengths in chars: "A"→"BC" adds 1+2+2=5 for "A\0BC\0", and key "K" with 3 bytes adds
	 * 1+3+2+4=10 for the name, terminators and size dword.
	 */
	public void prepareCommandHeader(ByteArrayOutputStream buffer, ICryptProvider provider) throws Exception {
		_cmdDATA.m_nCmdStatus = 0;
		_cmdDATA.m_nTextCmds = _lstParams.size();
		_cmdDATA.m_nBinCmds = _lstBinParams.size();
		
		int dwSize = 0;
		Enumeration<String> params = _lstParams.keys();
		while (params.hasMoreElements()) {
			String key = params.nextElement();
			String value = _lstParams.get(key);
			dwSize += key.length() + value.length() + 2;
		}

		Enumeration<String> binparams = _lstBinParams.keys();
		while (binparams.hasMoreElements()) {
			String binkey = binparams.nextElement();
			ByteArrayOutputStream binvalue = _lstBinParams.get(binkey);
			dwSize += binkey.length() + binvalue.size() + 2 + 4;
		}

		_cmdDATA.m_dwDataSize = dwSize;

		// Enumerating the unchanged tables a second time writes parameters in the same order used
		// for counting. Keys use the platform charset and text values use Cp1252.
		params = _lstParams.keys();
		ByteArrayOutputStream pb = new ByteArrayOutputStream();
		while (params.hasMoreElements()) {
			String key = params.nextElement();
			pb.write(key.getBytes());
			pb.write(0);
			pb.write(_lstParams.get(key).getBytes("Cp1252"));
			pb.write(0);
		}

		binparams = _lstBinParams.keys();
		while (binparams.hasMoreElements()) {
			String binkey = binparams.nextElement();
			pb.write(binkey.getBytes());
			pb.write(0);
			ByteArrayOutputStream binvalue = _lstBinParams.get(binkey);
			byte[] data = binvalue.toByteArray();
			pb.write(this.dwordMSBtoLSB(data.length));
			pb.write(data);
			pb.write(0);
		}
		
		byte[] parambuf = pb.toByteArray();
		
		// logon and ident commands send their parameters unencrypted
		switch (_cmdDATA.m_nCmdCode) {
			case RplCommand.RPLC_LOGON:
			case RplCommand.RPLC_IDENT:
 				break;
 			default:
 				// Encryption changes the length, so the header size becomes the encrypted length;
 				// with no parameters nothing is encrypted and the size stays 0.
 				if (parambuf != null && parambuf.length > 0) {
 					byte[] data = provider.EncryptData(parambuf, 1);
 					_cmdDATA.m_dwDataSize = data.length;
 					parambuf = data;
 				}
 				break;
		}

		// The 36-byte header is code, status, text count, binary count, the 16-byte logon id and
		// the data size, each number little-endian.
		buffer.write(dwordMSBtoLSB(_cmdDATA.m_nCmdCode));
		buffer.write(dwordMSBtoLSB(_cmdDATA.m_nCmdStatus));
		buffer.write(dwordMSBtoLSB(_cmdDATA.m_nTextCmds));
		buffer.write(dwordMSBtoLSB(_cmdDATA.m_nBinCmds));
		buffer.write(_cmdDATA.m_logon);
		buffer.write(dwordMSBtoLSB(_cmdDATA.m_dwDataSize));
		
		if (parambuf != null && parambuf.length > 0) {
			buffer.write(parambuf);
		}
	}
	
	/**
	 * Any failure while building, including a failed encryption, is printed and gives null, so
	 * callers must check for null instead of catching IOException.
	 */
	public byte[] prepareBuffer(ICryptProvider provider) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			prepareCommandHeader(buffer, provider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return buffer.toByteArray();
	}

	/**
	 * Compares size with array.length - offset rather than offset + size, so a huge size cannot
	 * wrap the sum negative and pass: offset 10 and size Integer.MAX_VALUE is rejected.
	 */
	private static boolean fitsInBuffer(byte[] array, int offset, int size) {
		return size >= 0 && offset >= 0 && offset <= array.length && size <= array.length - offset;
	}

	/**
	 * Writes the low byte first; 0x01020304 becomes 04 03 02 01.
	 */
	public byte[] dwordMSBtoLSB(int dwordValue) {
		ByteArrayBuffer array = new ByteArrayBuffer(0);
		array.append(((byte) (dwordValue)));
		array.append(((byte) (dwordValue >>> 8)));
		array.append(((byte) (dwordValue >>> 16)));
		array.append(((byte) (dwordValue >>> 24)));
		return array.toByteArray();
	}
	
	/**
	 * Keeps only the low 16 bits, low byte first; 0x12345 becomes 45 23.
	 */
	public byte[] wordMSBtoLSB(int dwordValue) {
		ByteArrayBuffer array = new ByteArrayBuffer(0);
		array.append(((byte) (dwordValue)));
		array.append(((byte) (dwordValue >>> 8)));
		return array.toByteArray();
	}
	
	/**
	 * Builds the value from length bytes, lowest first, and behaves the same as readDWordLSB.
	 */
	public int readWordLSB(byte[] array, int offset, int length) {
        int value = 0;
        int j=0;
        for( int i=offset; i < offset+length; i++ ){
            int b = (array[i] & 0xFF) << (j*8);
            value |= b;
            j++;
        }
        return value;
	}
	
	/**
	 * Bytes 04 03 02 01 give 0x01020304. With length 1 the result is 0 to 255, as used for PMAP.
	 * With length 4 and the top bit set, the int is negative, which readBlock treats as no
	 * operations.
	 */
	public int readDWordLSB(byte[] array, int offset, int length) {
        int value = 0;
        int j=0;
        for( int i=offset; i < offset+length; i++ ){
            int b = (array[i] & 0xFF) << (j * 8);
            value |= b;
            j++;
        }
        return value;
	}

	/**
	 * Inventory names used as plain string keys.
	 */
	public static final String INVENTARY_TEMPERATURE = "TEMPERATURE";
	public static final String INVENTARY_OS = "OS";
	public static final String INVENTARY_BATTERY = "BATTERY";
	public static final String INVENTARY_MEMLOW = "MEMLOW";
	public static final String INVENTARY_MEMTOTAL = "MEMTOTAL";
	public static final String INVENTARY_MEMUSED = "MEMUSED";
	public static final String INVENTARY_SDTOTAL = "SDTOTAL";
	public static final String INVENTARY_SDUSED = "SDUSED";
	public static final String INVENTARY_OSVERSION = "OSVERSION";
	public static final String INVENTARY_DEVICEINFO = "DEVICEINFO";
	public static final String INVENTARY_DATE = "INVENTARYDATE";

	/**
	 * Result text read by readReturnCmd; null until a reply has been parsed.
	 */
	public String getStringResult() {
		return m_strResult;
	}
}
