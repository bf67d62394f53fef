package com.symevan;

import unnamed.CipherCodes;

/**
 * To set parameters of the reader, such as the encryption type, KSN, ...
 */
public final class Settings {
	
	private SwipeHandler swipeHandler;
	
	/** no encryption */
	public static int TYPE_PLAINTEXT = 1;
	/** 3DES encryption */
	public static int TYPE_3DES = 2;
	/** DUKPT encryption */
	public static int TYPE_DUKPT = 3;
	
	/**
	 * Construct method
	 * @param       $swipeHandler
	 */
	public Settings(SwipeHandler swipeHandler){
		this.swipeHandler = swipeHandler;
	}
	
	/**
	 * It only works while the reader got started.
	 * Write the cipher code to the reader to require the version information of the reader.
	 */
	public final boolean writeVersion(){
		// Every write method first checks isReady and returns false without sending anything when
		// there is no handler or the reader is off.
		if(!isReady()){
			return false;
		}
		swipeHandler.writeCipherCode(CipherCodes.VERSION);
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to set the encryption type.
	 * @param    $type  value is 1, 2, 3, 1 means no encryption; 2 means 3DES encryption; 3 means DUKPT encryption.
	 */
	public final boolean writeMode(int type){
		if(!isReady()){
			return false;
		}
		// Any type other than 1, 2 or 3 sends nothing and returns false.
		if(type == TYPE_PLAINTEXT){
			swipeHandler.writeCipherCode(CipherCodes.MODE_PLAINTEXT);
		}else if(type == TYPE_3DES){
			swipeHandler.writeCipherCode(CipherCodes.MODE_3DES);
		}else if(type == TYPE_DUKPT){
			swipeHandler.writeCipherCode(CipherCodes.MODE_DUKPT);
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to set the DES key.
	 * @param $key
	 */
	public final boolean writeDESKey(String key){
		if(!isReady()){
			return false;
		}
		// The key is trimmed and joined to the code prefix with one space; a null key throws.
		swipeHandler.writeCipherCode(CipherCodes.DES_KEY + " " + key.trim());
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to set the DUKPT key.
	 * @param      $key       BDK(Base Derivation Key) 32 digits
	 * @param      $ksn       KSN(Key Serial Number) 20 digits
	 * @return
	 */
	public final boolean writeDUKPTKey(String key, String ksn){
		if(!isReady()){
			return false;
		}
		// writeCipherCode checks this string: it must be 83 characters in total and end in "00 00
		// 00", or it throws IllegalArgumentException.
		swipeHandler.writeCipherCode(CipherCodes.DUKPT_KEY + " " + key.trim() + " " + ksn.trim());
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to lock the reader.
	 */
	public final boolean writeLock(){
		if(!isReady()){
			return false;
		}
		swipeHandler.writeCipherCode(CipherCodes.LOCK);
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to reset the IC card.
	 */
	public final boolean writeICReset(){
		if(!isReady()){
			return false;
		}
		swipeHandler.writeCipherCode(CipherCodes.IC_RESET);
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to read random data.
	 */
	public final boolean writeICRandom(){
		if(!isReady()){
			return false;
		}
		swipeHandler.writeCipherCode(CipherCodes.IC_RANDOM);
		return true;
	}
	
	/**
	 * Write the cipher code to the reader to turn off the IC card.
	 */
	public final boolean writeICOff(){
		if(!isReady()){
			return false;
		}
		swipeHandler.writeCipherCode(CipherCodes.IC_OFF);
		return true;
	}
	
	/**
	 * To write a specified command to slot 0.
	 * @param    $apdu
	 */
	public final boolean writeAPDU(String apdu){
		return writeAPDU(0, apdu);
	}
	
	/**
	 * To write a specified command to the given slot.
	 * @param    $slot
	 * @param    $apdu
	 */
	public final boolean writeAPDU(int slot, String apdu){
		if(!isReady()){
			return false;
		}
		StringBuffer tmp = new StringBuffer();
		// The APDU is hex bytes separated by single spaces, so n bytes take 3n-1 characters; for
		// example "00 84 00 00 08" is 14 characters, and (14+1)/3 gives 5 bytes.
		int lenDec = ((apdu.trim().length() + 1) / 3);
		// The frame is total length (data length plus the 4 header bytes 07 03 slot len), then 07
		// 03, the slot, the data length and the data. For the 5-byte example the frame starts "09
		// 07 03 00 05".
		tmp.append(toHex(lenDec + 4)).append(" 07 03 ").append(toHex(slot)).append(" ").append(toHex(lenDec)).append(" ").append(apdu.trim());
		swipeHandler.writeCipherCode(tmp.toString());
		return true;
	}
	
	/**
	 * If the reader powered on, return true.
	 */
	private boolean isReady(){
		if(swipeHandler == null || !swipeHandler.isPowerOn()){
			return false;
		}
		return true;
	}
	
	/**
	 * Transform the integer $input into a string with at least 2 hexadecimal digits.
	 */
	private static String toHex(int input){
		// Only single digits are padded. Values of 256 or more give 3 or more digits, and negative
		// values give 8 digits.
		String tmp = Integer.toHexString(input);
		if(tmp.length() == 1){
			return "0" + tmp;
		}
		return tmp;
	}
	
}
