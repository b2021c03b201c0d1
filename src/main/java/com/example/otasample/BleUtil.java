/*
 * Static helpers that turn bytes into hex text and back, pack ints into four bytes in either byte
 * order, and parse and check colon-separated Bluetooth addresses and short hex strings typed as
 * text. The text parsers share one character rule: a byte at or above 'a', 'A' or '0' has that
 * base subtracted, so hex digits map to 0–15. strToHexByte first strips non-hex characters with
 * adjustSendData and isDataOk, while getBtAddr and getUuid convert every character and read only
 * the digit positions they need. No method keeps state, and callers pass in the arrays that
 * getBtAddr and getUuid fill.
 */
package com.example.otasample;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BleUtil {

    public static final String TAG = "BleUtil";
    /**
     * Length of an address written as six two-digit hex pairs joined by five colons, e.g.
     * "AA:BB:CC:DD:EE:FF".
     */
    public static final int BTADDR_NORMAL_LEN = 17;
    
    /**
     * Joins the signed decimal value of each byte, each followed by a space, so {-1, 16} gives "-1
     * 16 ".
     */
    public static final String arrayToString(byte[] array){
    	StringBuffer buff = new StringBuffer();
    	for (int i = 0; i < array.length; i++) {
		buff.append(array[i] + " ");
		}
		return buff.toString();
    }
    
    /**
     * Masking with 0xFF gives 0–255, and single-digit results get a leading zero, so {0x0A, -1}
     * gives "0a ff " in lowercase with a trailing space; null or empty input returns null, not an
     * empty string.
     */
    public static String bytesToHexString(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = 0; i < src.length; i++) {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);
	        stringBuilder.append(" ");   
	    }   
	    return stringBuilder.toString();   
	}  
    
	/**
	 * Same padding as bytesToHexString, but walks from the last byte to the first and puts spaces
	 * only between pairs, so {0x01, 0x02} gives "02 01".
	 */
	public static String bytesToHexStringInv1(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = src.length-1; i >=0; i--) { 
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);
	        if(i>0)
	        stringBuilder.append(" ");   
	    }   
	    return stringBuilder.toString();   
	}  
    
    /**
     * Reversed and colon-joined, so an address stored last-byte-first, as getBtAddr fills it,
     * prints in the usual order: {0xff, 0xee, 0xdd, 0xcc, 0xbb, 0xaa} gives "aa:bb:cc:dd:ee:ff".
     */
    public static String bytesToHexStringInv2(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = src.length-1; i >=0; i--) { 
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);
	        if(i>0)
	        stringBuilder.append(":");   
	    }   
	    return stringBuilder.toString();   
	}  
    
    /**
     * Reads two characters per byte after upper-casing, so "1a2B" gives {0x1A, 0x2B}; with an odd
     * length the last character is dropped, because length is half the string length rounded down.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        if (hexString == null || hexString.equals(""))
        {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            d[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }
    
    /**
     * Uppercase and space-separated, with trim removing the final space: {0x0a, 0xff} gives "0A
     * FF"; an empty array gives an empty string.
     */
    public static String byte2HexStr(byte[] b)
    { 
        String stmp="";
        StringBuilder sb = new StringBuilder("");
        for (int n=0;n<b.length;n++) 
        {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length()==1)? "0"+stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }

    private static byte charToByte(char c)
    {
        // The position in the digit table is the nibble value, so 'C' gives 12; the table holds
        // uppercase only, which is why hexStringToBytes upper-cases first.
        return (byte)"0123456789ABCDEF".indexOf(c);
    }
    
    /**
     * Big-endian, most significant byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] int2byteInv(int res) {   
        byte[] targets = new byte[4];   
          
        targets[3] = (byte) (res & 0xff);
        targets[2] = (byte) ((res >> 8) & 0xff);
        targets[1] = (byte) ((res >> 16) & 0xff);
        targets[0] = (byte) (res >>> 24);
        return targets;   
    }  
     
    /**
     * Little-endian, the reverse of int2byteInv: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] int2byte(int res) {   
        byte[] targets = new byte[4];   
          
        targets[0] = (byte) (res & 0xff);
        targets[1] = (byte) ((res >> 8) & 0xff);
        targets[2] = (byte) ((res >> 16) & 0xff);
        targets[3] = (byte) (res >>> 24);
        return targets;   
    }  
    
    /**
     * Inverse of int2byte, with res[0] as the lowest byte. Each byte is kept to its own eight bits
     * so sign extension can't spill upward: (res[2] << 24) >>> 8 lands in bits 16–23 with zeros
     * above, and res[3] << 24 needs no mask because the shift discards the extended bits. Needs at
     * least four elements.
     */
    public static int byte2int(byte[] res) {   
    	
        int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00)
                | ((res[2] << 24) >>> 8) | (res[3] << 24);   
        return targets;   
    }  
    
    /**
     * Two bytes, little-endian and unsigned: {0x34, 0x12} gives 0x1234 and {0xff, 0xff} gives
     * 65535, never a negative value.
     */
    public static int byte2short(byte[] res) {   
        int temp1 = res[0] & 0xff;   
        int temp2 = res[1] & 0xff;   
        return (temp2 << 8) | temp1;   
    }  

    /**
     * DataOutputStream.writeInt writes big-endian, so the result matches int2byteInv.
     */
    public static byte[] intToByteArray(int i) throws Exception { 
        byte[] b; 
        ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
        DataOutputStream dos = new DataOutputStream(buf); 
        dos.writeInt(i); 

        b = buf.toByteArray(); 
        dos.close(); 
        buf.close();     
        return b; 
    } 
    
    /**
     * DataInputStream.readInt reads the first four bytes big-endian and ignores any extra; fewer
     * than four throws EOFException.
     */
    public static int ByteArrayToInt(byte[] b) throws Exception { 
       ByteArrayInputStream buf = new ByteArrayInputStream(b); 
       DataInputStream dis = new DataInputStream(buf); 
       return  dis.readInt();
    } 
    
	/**
	 * Compares only the first six bytes; shorter arrays count as unequal, longer ones match on
	 * their prefix.
	 */
	public static boolean compareBTAddr(byte[] addr1,byte[] addr2) {
        if((addr1.length<6) || (addr2.length<6)) {
        	return false;
        }
        
        for(int i=0;i<6;i++) {
            if(addr1[i] != addr2[i]) {
                return false;
            }
        }
        return true;
    }
	
	public static boolean compareVAddr(byte[] addr1,byte[] addr2) {
        if((addr1.length<2) || (addr2.length<2)) {
        	return false;
        }
        
        for(int i=0;i<2;i++) {
            if(addr1[i] != addr2[i]) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Fills bTAddr, which needs six elements, from a 17-character "AA:BB:CC:DD:EE:FF" string in
	 * reverse, so "AA" lands in bTAddr[5] and "FF" in bTAddr[0]; any other length returns with
	 * bTAddr untouched. The colons are converted too but never read.
	 */
	public static void getBtAddr(String addr,byte[] bTAddr) {
		if(BTADDR_NORMAL_LEN != addr.length()) {
    		return;
    	}
    	
    	byte[] addr_tmp = addr.getBytes();
		for(int i=0;i<addr_tmp.length;i++) {
            if(((int)addr_tmp[i] >= ((int)'a'))) {
                addr_tmp[i] = (byte)((int)addr_tmp[i]- (int)'a' + 10);
            }
            else if(((int)addr_tmp[i] >= ((int)'A'))) {
                addr_tmp[i] = (byte)((int)addr_tmp[i]- (int)'A' + 10);
            }
            else if(((int)addr_tmp[i] >= ((int)'0'))) {
                addr_tmp[i] -= (int)'0';
            }
		}
		
        bTAddr[5] = (byte)((addr_tmp[0]<<4) | addr_tmp[1]);
        bTAddr[4] = (byte)((addr_tmp[3]<<4) | addr_tmp[4]);
        bTAddr[3] = (byte)((addr_tmp[6]<<4) | addr_tmp[7]);
        bTAddr[2] = (byte)((addr_tmp[9]<<4) | addr_tmp[10]);
        bTAddr[1] = (byte)((addr_tmp[12]<<4) | addr_tmp[13]);
        bTAddr[0] = (byte)((addr_tmp[15]<<4) | addr_tmp[16]);
    }
	
	public static final int RESET_DIALOG = 4;
	public static final int ADD_DIALOG = 3;
	public static final int SET_NAME_DIALOG = 5;
	public static final int SEARCH_DIALOG = 6;
	
	public static final int RESULT_FAILED 	= 1;
	public static final int RESULT_OK 	    = 2;

	public static final int NOFITY_SEND_OK = 1;

	/**
	 * Decodes hex text into bytes, leaving data[0] as zero and placing pairs from index 1: "12 ab"
	 * is compacted to "12ab" and gives {0x00, 0x12, 0xAB}. An odd digit count drops the last
	 * digit, and empty text or text with no hex digits returns null.
	 */
	public static byte[] strToHexByte(String str) {
		byte[] data_temp = null;
		byte[] data = null;

		if(0 == str.length()) {
			Log.d(TAG, "~~~ strToFixByte str is null");
			return data;
		}

		data_temp  = str.getBytes();

		// Compacts the hex digits to the front of data_temp in place; only these len bytes are
		// decoded below.
		int len = adjustSendData(data_temp);
		if(0 == len) {
			Log.d(TAG, "~~~ strToFixByte len is 0");
			return data;
		}

		data = new byte[(len/2)+1];
		for(int i=0;i<len;i++) {
            if(((int)data_temp[i] >= ((int)'a'))) {
                data_temp[i] = (byte)((int)data_temp[i]- (int)'a' + 10);
            }
            else if(((int)data_temp[i] >= ((int)'A'))) {
                data_temp[i] = (byte)((int)data_temp[i]- (int)'A' + 10);
            }
            else if(((int)data_temp[i] >= ((int)'0'))) {
                data_temp[i] -= (int)'0';
            }
		}

		for(int i=0;i<(len/2);i++) {
            data[i+1] = (byte)((data_temp[i*2]<<4) | data_temp[i*2+1]);
		}

        return data;
    }

	/**
	 * Decodes the first four hex characters of data into uuid[0] and uuid[1], so "180a" gives
	 * {0x18, 0x0A}. data must be at most four bytes or the arraycopy into uuid_temp throws; with
	 * fewer, the unfilled digits stay zero.
	 */
	public static void getUuid(String data,byte[] uuid) {
		byte[] temp = data.getBytes();
        byte[] uuid_temp = new byte[4];

        for(int i=0;i<temp.length;i++) {
            if(((int)temp[i] >= ((int)'a'))) {
                temp[i] = (byte)((int)temp[i]- (int)'a' + 10);
            }
            else if(((int)temp[i] >= ((int)'A'))) {
                temp[i] = (byte)((int)temp[i]- (int)'A' + 10);
            }
            else if(((int)temp[i] >= ((int)'0'))) {
                temp[i] -= (int)'0';
            }
		}
		
		System.arraycopy(temp, 0, uuid_temp, 0, temp.length);
        uuid[0] = (byte)((uuid_temp[0]<<4) | uuid_temp[1]);
        uuid[1] = (byte)((uuid_temp[2]<<4) | uuid_temp[3]);
	}


    /**
     * Checks only the layout of address text such as "AA:BB:CC:DD:EE:FF": 17 bytes, colons (0x3a)
     * at 2, 5, 8, 11 and 14, and no other colons. The characters between the colons are not
     * checked.
     */
    public static boolean isBTAddrOK(byte[] data) {
        boolean state = false;

		if(BTADDR_NORMAL_LEN != data.length) {
            return state;
        }

        if((0x3a == data[2]) && (0x3a == data[5]) && (0x3a == data[8]) && (0x3a == data[11]) && (0x3a == data[14])) {
            int cnt = 0;
            for(int i=0;i<BTADDR_NORMAL_LEN;i++) {
                if(0x3a == data[i]) {
                    cnt++;
                }
            }

            if(5 == cnt)
                state =true;
        }
        return state;
    }

	/**
	 * Moves each byte accepted by isDataOk to the front of data, keeping order, and returns their
	 * count; bytes past that count are left as they were.
	 */
	public static int adjustSendData(byte[] data) {
        if(0 == data.length) {
            return 0;
        }

        int index = 0;

        for(int i=0;i<data.length;i++) {
            if(isDataOk(data[i])) {
                data[index] = data[i];
                index++;
            }
        }
		
		return index;
    }



    /**
     * Accepts ASCII '0'–'9', 'A'–'F' and 'a'–'f'.
     */
    public static boolean isDataOk(byte data) {
        boolean state = false;

        if((data >= 0x30) && (data <= 0x39)) {
             state = true;
        }
        else if((data >= 0x41) && (data <= 0x46)) {
            state = true;
        }
        else if((data >= 0x61) && (data <= 0x66)) {
            state = true;
        }

        return state;
    }


	
	/**
	 * True for an 18-byte array whose bytes 1 through 6 are all 0xff; byte 0 and bytes 7–17 are
	 * not checked.
	 */
	public static boolean isPWMStatusOK(byte[] data) {
        boolean state = false;

		if(18 != data.length) {
            return state;
        }

        // The mask is needed because a Java byte holding 0xff is -1 and would never equal the int
        // 0xff.
        if((0xff == (data[1] & 0xff)) && (0xff == (data[2] & 0xff)) && (0xff == (data[3] & 0xff)) && (0xff == (data[4] & 0xff)) && (0xff == (data[5] & 0xff)) && (0xff == (data[6] & 0xff))) {
            state = true;
		}
        return state;
    }

}
