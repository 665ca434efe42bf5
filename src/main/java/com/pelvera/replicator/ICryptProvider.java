/*
 * Encrypts or decrypts byte arrays with the key picked by KEY_LOGON, KEY_CLIENT or KEY_SERVER;
 * either call may throw.
 */
package com.pelvera.replicator;

public interface ICryptProvider {

	public final static int KEY_LOGON=0;
	public final static int KEY_CLIENT=1;
	public final static int KEY_SERVER=2;

	public byte[] EncryptData(byte pData[], int typeEncryptKey) 	throws Exception;
	public byte[] DecryptData(byte pData[], int typeDecryptKey) 	throws Exception;

}
