/*
 * Holds one replicated application's settings and performs the network side of replication against
 * a list of replica servers. load() reads license.ini from the application's folder and fills the
 * host list, port, interval and license that later calls rely on, so it must succeed before
 * doLogon() or transferData() are used. doLogon() runs a two-step handshake through
 * transferData(): it identifies the server type, generates local keys, sends an encrypted session
 * key and keeps the session id and server key it gets back. DecryptData and EncryptData serve the
 * protocol command class through ICryptProvider, picking key and IV by selector.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.pelvera.replicator.protocol.RplCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneApplicationDescriptor implements ICryptProvider {
	private Context _context;
	/**
	 * Source bytes from which the logon key is derived in GenerateKeys(); its MD5 digest, not the
	 * raw bytes, becomes the AES key.
	 */
	private static byte[] LogonKeyData = new byte[] { 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Replication interval after load() scales it by IntervalType, e.g. Interval=30 with
	 * IntervalType=1 gives 30000.
	 */
	private int m_nFrequency;

	private String m_strStatus;
	private IniFileHandler m_ini;
	
	/**
	 * Hosts tried in order by OpenSocket(); null after a load() that found none.
	 */
	private String[] m_strServerAddress;
    private int _REPLICA_PORT;
    private String m_strAppName;
    private String m_strRootPath;
    private String m_strConnString;
    private String m_strFilesPath;
    private String m_strFileDownload;
    private String m_strLicense;
    private String m_strDatabase;
    
    /**
     * Session id of 16 bytes; all zeros means no active logon, as isValidSid() checks.
     */
    private byte[] _sid;    
    
    private byte[] m_clientIv;
    private byte[] m_logonIv;
    private SecretKeySpec m_logonKeySpec;
    private SecretKeySpec m_serverKeySpec;
    private SecretKeySpec m_keySpec;
	/**
	 * Set when the server reports a "java" type; switches DeriveKey() to 16-byte keys and
	 * GenerateKeys() to non-zero IVs.
	 */
	private boolean m_bJavaCrypt;
	/**
	 * 128 random bytes made by GenerateKeys(); sent to the server encrypted with the logon key
	 * during doLogon().
	 */
	private byte[] m_sessionKeyData;
    private Boolean m_isFileReplicating;    
    
    public XOneApplicationDescriptor(Context _context){
    	this._sid = new byte[16];
    	this.m_sessionKeyData = null;
    	this._REPLICA_PORT = 7757;
    	this._context = _context;
    }    
    
    public String getReplicaLicense() {
    	return this.m_strLicense;
    }
    
    public String getDatabase() {
    	return this.m_strDatabase;
    }
    
    public String getServerLic(){
    	return null;
    }
    
    /**
     * Devuelve el path absoluto donde se almacenan los archivos.
     */
    public String getFilesPath(){
    	return this.m_strFilesPath;
    }
    
    /**
     * Devuelve el nombre de la aplicacion.
     */
    public String getAppName(){
    	return this.m_strAppName;
    }
    
    public void setLastReplicaStatusOut(String value) {
    }

    public void setLastReplicaConnection(String value) {
    }

    public void setReplicaValue(String name, String value) {
    }

    public void setLastReplicaStatusIn(String value) {
    }

    public int getReplicaFrequency(){
    	return this.m_nFrequency;
    }

    public String getReplicaSimulation(){
    	return "0";
    }


    public void setReplicaStatus(String Value){
    	this.m_strStatus = Value;
    }
    
    /**
     * Builds "<external storage>/xone/<appName>/files/", e.g. "app_sales" gives
     * ".../xone/app_sales/files/"; throws when external storage is not mounted.
     */
    public String getAbsoluteFilePath(String appName) throws Exception{
		StringBuilder bld = new StringBuilder();
		String sStatus = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(sStatus))
			throw new Exception("Tarjeta no insertada o no disponible.");
		bld.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		bld.append("/xone/");
		bld.append(appName);
		bld.append("/files/");
		return bld.toString();    	
    }
  
    
    /**
     * Returns false, leaving earlier fields partly set, when the ini cannot be loaded, Disabled is
     * true, ConnString, all host names or License are missing, or the license is not 24
     * characters; I/O and storage errors propagate as exceptions.
     */
    public boolean load(File Source) throws Exception {
    	m_ini = new IniFileHandler();
    	m_isFileReplicating = false;
        boolean bb = false;
        File f = null;
        FileInputStream fs = null;
        m_strRootPath = Source.getAbsolutePath();
        f = new File(m_strRootPath + "/license.ini");
        fs = new FileInputStream(f);
        try{
            bb = m_ini.LoadFile(fs);
            if(!bb) return false;
            bb = StringUtils.ParseBoolValue(m_ini.getValue("Disabled"), false);
            if(bb) return false;
            // The folder name with a leading "app_" removed, so "app_sales" becomes "sales";
            // getAbsoluteFilePath() re-adds the prefix.
            m_strAppName = Source.getName();
            if(m_strAppName.startsWith("app_"))
            	m_strAppName = m_strAppName.substring(4);
            
            String strValue = m_ini.getValue("ConnString");
            if(TextUtils.isEmpty(strValue))
            	return false;
            // Backslashes become forward slashes so a Windows-style path joins correctly onto the
            // root path.
            strValue = strValue.replace('\\', '/');
            if(StringUtils.IsEmptyString(strValue))
                strValue = "db/gestion.db";
            
            m_strConnString = m_strRootPath + "/" + strValue;

            m_strFilesPath = this.getAbsoluteFilePath("app_" + this.m_strAppName);
            m_strFileDownload = m_ini.getValue("FileDownloadURL");
            if(StringUtils.IsEmptyString(m_strConnString))
            {
            	RplLogger.LogError(_context, m_strAppName, " *** RPL RplTask load failed. No ConnString. ***", true);
                return false;
            }
            
            String sValue;
            boolean bHostExist;
            int i;
            StringBuilder bld;
            Vector<String> serveraddrs = new Vector<String>();
            
            // Lee HostName, HostName1, HostName2... hasta que falte uno a partir del 10
            i = 0;
            bHostExist = true;
            while(bHostExist){
            	bld = new StringBuilder();
            	bld.append("HostName");
            	if(i > 0)
            		bld.append(i);
            	sValue = m_ini.getValue(bld.toString());
            	if(!TextUtils.isEmpty(sValue))
            		serveraddrs.add(sValue);            		
            	else if(i >= 10)
            		bHostExist = false;
                i++;            		
            }
            if(serveraddrs.size() == 0){
            	m_strServerAddress = null;
            	RplLogger.LogError(_context, m_strAppName, " *** RPL RplTask load failed. No host name. *** ", true);
            	return false;            	
            }
            m_strServerAddress = new String[serveraddrs.size()];
            serveraddrs.copyInto(m_strServerAddress);
            serveraddrs.clear();
            serveraddrs = null;
            strValue = m_ini.getValue("Interval");

            if(StringUtils.IsEmptyString(strValue))
                strValue = "30";
            this.m_nFrequency = NumberUtils.SafeToInt(strValue);

            // IntervalType 0 keeps the value as read, 2 multiplies by 3600000 (hours to
            // milliseconds) and any other value by 1000 (seconds to milliseconds).
            switch(NumberUtils.SafeToInt(m_ini.getValue("IntervalType"))){
                case 0:
                    break;
                case 2:
                    this.m_nFrequency *= 3600000;
                    break;
                default:
                    this.m_nFrequency *= 1000;
                    break;
            }

            this._REPLICA_PORT = 7757;
            sValue = m_ini.getValue("ServerPort");
            // A ServerPort that does not parse as an integer falls back to the default port
            // instead of failing the load.
            if(!TextUtils.isEmpty(sValue)){
            	try{
            		this._REPLICA_PORT = Integer.valueOf(sValue);
            	}
            	catch (Exception err){
            		this._REPLICA_PORT = 7757;
            	}
            }            
            this.m_strLicense = m_ini.getValue("License");            
            if(StringUtils.IsEmptyString(this.m_strLicense)) {
            	RplLogger.LogError(_context, m_strAppName, " *** RPL RplTask load failed. Missing license. *** ", true);
                return false;
            }
            // doLogon() takes the first 8 characters of this license, so the length check also
            // guards that substring.
            if(this.m_strLicense.length() != 24) {
            	RplLogger.LogError(_context, m_strAppName, " *** RPL RplTask load failed. Invalid license. *** ", true);
                return false;
            }
            this.m_strDatabase = m_ini.getValue("Database");
            
        }catch(Exception err){
        	throw err;
        }
    	
    	return true;    
    }
    
    public String getAppRootPath(){
        return this.m_strRootPath;
    }
    
    public String getConnString(){
        return this.m_strConnString;
    }
    
    public String[] getReplicaAddress(){
    	return this.m_strServerAddress;
    }
    
    public int getReplicaPort(){
    	return _REPLICA_PORT;
    }

    public void setisFileReplicating(Boolean bValue){
    	this.m_isFileReplicating = bValue;
    }
    
    public Boolean getisFileReplicating(){
    	return this.m_isFileReplicating;
    }
    
    /**
     * Replaces the array reference; initSid() and doLogon() later write into whatever array is
     * held here.
     */
    public synchronized void set_sid(byte [] sid){
    	this._sid = sid;
    }
    
    public synchronized byte[] get_sid(){
    	return this._sid;
    }
    
    /**
     * Zeroes the session id in place, which isValidSid() then reads as logged off.
     */
    protected void initSid(){
    	for(int i = 0; i<this._sid.length; i++)
    		this._sid[i] = 0;
    }
    
    protected boolean isValidSid(){
    	for(int i = 0; i < this._sid.length; i++){
    		if(this._sid[i] != 0)
    			return true ;
    	}
    	return false;
    }
    
    private void logoff(){
    	this.initSid();
    }
    
    /**
     * MimeType and bFlag are ignored; this overload only adds synchronization around the
     * two-argument transferData().
     */
    public synchronized RplCommand transferData(String[] url, byte[] dataToSend, String MimeType,
    		Boolean bFlag){
    	return transferData(url, dataToSend);
    }
    
    /**
     * Returns the first socket that connects within 30 seconds, trying hosts in array order, or
     * null when every host fails; each failure is logged and its socket closed.
     */
    private Socket OpenSocket(String[] url){
    	Socket sc = null;
    		// Prueba cada host en orden hasta conectar con uno
    		for(int i = 0; i < url.length; i++){
    			try{
	    			sc = new Socket();
			        // Every host uses the same port, read from ServerPort in load().
			        SocketAddress sa = new InetSocketAddress(url[i], this._REPLICA_PORT);
			        sc.connect(sa, 30000);
			        RplLogger.LogInfo(this._context, this.m_strAppName, " *** RPL: Host Name:"+url[i]+" Connected.", true);
			        break;
    			}
    			catch (IOException err){
			        RplLogger.WidgetInfo(this._context, "Error Replicando", "Error: Host Name: " + url[i] + " " + err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
	            	RplLogger.LogError(this._context, this.m_strAppName, "Error: Host Name: " + url[i] + " " + err.getMessage(), true);
	            	try{
		            	sc.close();
			        }catch (Exception e){}
	            	sc = null;
    			}
   		        catch (Exception err){
		        	RplLogger.WidgetInfo(this._context, "Error Replicando", "Error: Host Name: " + url[i] + " " + err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
	            	RplLogger.LogError(this._context, this.m_strAppName, "Error: Host Name: " + url[i] + " " + err.getMessage(), true);
	            	if(sc != null){
		            	try{
			            	sc.close();
				        }catch (Exception e){}
			            sc = null;
	            	}
			     }
    		}
    	return sc;
    }
    
    /**
     * Sends one request per connection and returns the parsed reply, or null when no host
     * connects, I/O fails or the reply cannot be parsed; an empty reply yields a fresh RplCommand
     * with nothing read into it.
     */
    public RplCommand transferData(String[] url, byte[] dataToSend){
        boolean scDone = false;
        boolean osDone = false;
        boolean isDone = false;
        Socket sc = null;
        OutputStream os = null;
        RplCommand retcmd;
        retcmd = null;
        InputStream is = null;
        RplLogger.LogInfo(" *** RPLMAIN: Init transfer Data.");
        try{
            sc =  this.OpenSocket(url);
            if(sc == null)
            	return null;
            scDone = true;
            // Each read waits up to 30 seconds, so a silent server ends the transfer with a
            // timeout exception and a null result.
            sc.setSoTimeout(30000);
            os = sc.getOutputStream();
            is = sc.getInputStream();
            osDone = true;
            isDone = true;

            // Envía el buffer
            os.write(dataToSend, 0, dataToSend.length);

            // Aguardamos respuesta del server
            ByteArrayOutputStream db = new ByteArrayOutputStream();
            byte [] data = new byte[1024];
            int chunk;
            // Reads until end of stream, so the server must close its side for the reply to be
            // complete.
            while(-1 != (chunk = is.read(data))){
            	db.write(data, 0, chunk);
            }
                        
            retcmd = new RplCommand();
            // Parsing may call back into DecryptData through this provider, so keys must already
            // be in place for encrypted replies.
            try{
                if(db.size() > 0)
                	retcmd.readReturnCmd(db, true, this);
            }catch(Exception err){
                retcmd = null;
                RplLogger.WidgetInfo(this._context, "Error Replicando", err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
            	RplLogger.LogError(this._context, this.m_strAppName, err.getMessage(), true);
            }
            db.close();
            db = null;
            is.close();
            is = null;
            // Flags are cleared after each explicit close so the finally block does not close the
            // same stream twice.
            isDone = false;
            os.close();
            os = null;
            osDone = false;
            sc.close();
            sc = null;
            scDone = false;
            RplLogger.LogInfo(" *** RPLMAIN: Well done transfer Data.");
        }catch(IOException err){
            retcmd = null;
            RplLogger.WidgetInfo(this._context, "Error Replicando", err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
        	RplLogger.LogError(this._context, this.m_strAppName, err.getMessage(), true);
        }catch(Exception err){
            retcmd = null;
            RplLogger.WidgetInfo(this._context, "Error Replicando", err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
        	RplLogger.LogError(this._context, this.m_strAppName, err.getMessage(), true);
        } finally{
            if(osDone) {            	
            	try{
            		os.close();
                }catch(Exception err){
                    // Do Nothing
                }
            }
               
            if(isDone) {
            	try{
            		is.close();
                }catch(Exception err){
                    // Do Nothing
                }
            }
            
            if(scDone){
            	try{
                	sc.close();
                }catch(Exception err){
                    // Do Nothing
                }
            }            
        }
        return retcmd;    	
    }
    
    
    /**
     * Failures are logged and return silently; success is visible only through isValidSid() and
     * the keys now set.
     */
    public synchronized void doLogon() throws Exception {
    	RplLogger.LogInfo(" *** RPLMAIN: Start Logon.");
        RplCommand cmd = new RplCommand();
        // Command 100 is the identification request, sent before any keys exist.
        cmd.setCommand(100);
        RplCommand retcmd = null;
        try {
	        byte [] dataToSend = cmd.prepareBuffer(this);
	        retcmd = transferData(this.m_strServerAddress, dataToSend);
        }catch(Exception err){
        	err.printStackTrace();
        }
        
        if(retcmd == null) {
        	RplLogger.LogError(this._context, this.m_strAppName, " *** RPL IDENT failed. *** ", true);
        	return;
        }

        if (retcmd.getRetStatus() != 0){
        	RplLogger.LogError(this._context, this.m_strAppName, " *** RPL IDENT failed. *** " + retcmd.toString(), true);
        	return;
        }

        // Only servers whose "server" parameter starts with "win.net" or "java" continue; "java"
        // switches key length and IVs, so it must be decided before GenerateKeys().
        String str = retcmd.getParam("server");
        if(!str.startsWith("win.net")) {
            if (!str.startsWith("java")) {
            	RplLogger.LogError(this._context, this.m_strAppName, " *** RPL Server not supported. *** ", true);
                return;
            }
            this.m_bJavaCrypt = true;
        }
        if(!GenerateKeys()) return;

        RplLogger.LogInfo(" *** RPL: sending logon.");
        cmd.setCommand(20);
        cmd.setParam("lic", getReplicaLicense().substring(0, 8));
        cmd.setParam("id", getReplicaLicense());
        cmd.setParam("bcmp", "0");
        cmd.setParam("blockver", "2");
        cmd.setParam("alg", "AES");
        
        // Selector 0 encrypts the random session key with the logon key and logon IV.
        byte[] key = EncryptData(this.m_sessionKeyData, 0);
        cmd.setBinParam("key", key);
        byte[] dataToSend = cmd.prepareBuffer(this);
        retcmd = transferData(this.m_strServerAddress, dataToSend);
        if(retcmd == null || retcmd.getRetStatus() != 0 ) {
            RplLogger.LogError(this._context, this.m_strAppName, " *** RPL: logon failed ", true);
            logoff();
            return;
        }

        byte[] sid = retcmd.getBinParam("id");
        if(sid != null) {
        	// Throws if the server returns fewer than 16 bytes; more than 16 are truncated.
        	System.arraycopy(sid, 0, this._sid, 0, 16);
            RplLogger.LogInfo(" *** RPL: logon succesfully ");
        } else 
        {
            RplLogger.LogError(this._context, this.m_strAppName, " *** RPL: logon failed sid no present", true);
            logoff();
            return;
        }
        
        // The server key arrives encrypted under the logon key and becomes selector 2 once
        // imported.
        byte[] skey = retcmd.getBinParam("key");
        if (skey != null) {
            if(ImportServerKey(skey)) {
            	RplLogger.LogInfo(" *** RPLMAIN: Well Done Logon.");
            	return;
            }

            logoff();
            RplLogger.LogError(this._context, this.m_strAppName, " *** RPL: logon failed. ImportServerKey() failure. *** ", true);
            return;
        }
        logoff();
        RplLogger.LogError(this._context, this.m_strAppName, " *** RPL: logon failed. No server key. *** ", true);
        return;
    }
   
    /**
     * Decrypts the blob with selector 0 and derives the server AES key from the plain bytes; a
     * decryption failure is logged and reported as false.
     */
    private boolean ImportServerKey(byte[] KeyData) throws NoSuchAlgorithmException {
    	byte[] data;
    	
        try {
        	data = DecryptData(KeyData, 0);
        }catch (Exception err){
        	RplLogger.LogError(this._context, this.m_strAppName, " *** RPL: Error importing server key. *** ", true);
            return false;
        }
        m_serverKeySpec = DeriveKey(data);
        return true;
    }
    
    /**
     * IVs are bytes 1, 2, ..., 16 in Java mode and zeros otherwise; the same values serve logon
     * and client traffic.
     */
    private boolean GenerateKeys() throws NoSuchAlgorithmException {
        m_clientIv = new byte[16];
        m_logonIv = new byte[16];
        for (int i = 0; i < m_clientIv.length; i++) {
        	m_clientIv[i] = (byte) (this.m_bJavaCrypt ? i+1 : 0);
        	m_logonIv[i]  = (byte) (this.m_bJavaCrypt ? i+1 : 0);
        }
        this.m_logonKeySpec = DeriveKey(LogonKeyData);
        
        SecureRandom rnd = new SecureRandom();
        this.m_sessionKeyData = new byte[128];
        rnd.nextBytes(this.m_sessionKeyData);
        this.m_keySpec = DeriveKey(this.m_sessionKeyData);
        return true;
    }

   /**
    * An MD5 digest is 16 bytes, so in Java mode it is the key as is; otherwise 32 bytes are needed
    * and the digest is stretched.
    */
   private SecretKeySpec DeriveKey(byte[] SourceData) throws NoSuchAlgorithmException {
        byte[] btmp;
        MessageDigest md;
        int KEY_LEN;

        if(this.m_bJavaCrypt)
            KEY_LEN = 16;
        else
            KEY_LEN = 32;
        
	    md = MessageDigest.getInstance("MD5");
        md.update(SourceData);
        btmp = md.digest();

        int n = btmp.length;
        byte[] key = new byte[KEY_LEN];
        if(n >= KEY_LEN) for(int i=0; i<KEY_LEN; i++) key[i] = btmp[i];
        else {
        	// Extiende el hash MD5 con los rellenos ipad/opad hasta la longitud de clave
        	byte[] buffer1 = new byte[64];
		    int i;
			for (i = 0; i < 64; i++) buffer1[i] = 0x36;
			for (i = 0; i < n; i++) buffer1[i] ^= btmp[i];
			
			byte[] buffer2 = new byte[64];
			for (i = 0; i < 64; i++) buffer2[i] = 0x5C;
			for (i = 0; i < n; i++) buffer2[i] ^= btmp[i];

			md.reset();
			md.update(buffer1);
			buffer1 = md.digest();
			md.reset();
			md.update(buffer2);
			buffer2 = md.digest();

			byte [] buffer3 = new byte[buffer1.length + buffer2.length];
			for (i = 0; i < buffer1.length; i++) buffer3[i] = buffer1[i];
			for (i = 0; i < buffer2.length; i++) buffer3[buffer1.length + i] = buffer2[i];

			for (i = 0; i < KEY_LEN; i++) key[i] = buffer3[i];
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Selector 0 uses the logon IV and selectors 1 and 2 share the client IV; any other value
     * gives null.
     */
    private byte[] ChooseIv(final int KeySelector){
        byte[] iv;
        switch (KeySelector) {
	        case 0:
	            iv = m_logonIv;
	            break;
	        case 1:
	            iv = m_clientIv;
	            break;
	        case 2:
	            iv = m_clientIv;
	            break;
	        default:
	        	iv = null;
	        	break;
        }
        return iv;
    }

    /**
     * Selector 0 is the logon key, 1 the session key and 2 the server key; each stays null until
     * GenerateKeys() or ImportServerKey() sets it.
     */
    private SecretKeySpec ChooseKey(final int KeySelector) {
        SecretKeySpec key;
        switch (KeySelector) {
	        case 0:
	            key = m_logonKeySpec;
	            break;
	        case 1:
	            key = m_keySpec;
	            break;
	        case 2:
	            key = m_serverKeySpec;
	            break;
	        default:
	        	key = null;
	        	break;
        }
        return key;
    }
    
    @Override
    public byte[] DecryptData(byte [] SourceData, int KeySelector) throws Exception {
    	SecretKeySpec key = ChooseKey(KeySelector);
        byte[] iv = ChooseIv(KeySelector);
        
    	// An unset key or unknown selector fails here, before the null IV could reach
    	// IvParameterSpec.
    	if(key == null)
    		throw new Exception("Error de criptografía. No se ha inicializado la clave para efectuar esta operación.");
    	IvParameterSpec ps = new IvParameterSpec(iv);
    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	cipher.init(Cipher.DECRYPT_MODE, key, ps);
    	return cipher.doFinal(SourceData);
    }
    
    @Override
    public byte[] EncryptData(byte [] SourceData, int KeySelector) throws Exception {
    	SecretKeySpec key = ChooseKey(KeySelector);
        byte[] iv = ChooseIv(KeySelector);
        
    	// Unlike decryption, a missing key here also zeroes the session id before throwing.
    	if(key == null){
    		logoff();
    		throw new Exception("Error de criptografía. No se ha inicializado la clave para efectuar esta operación.");
    	}
    	
    	IvParameterSpec ps = new IvParameterSpec(iv);
    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	cipher.init(Cipher.ENCRYPT_MODE, key, ps);
    	return cipher.doFinal(SourceData);
    }
    
    public void setFileDownloadUrl(String value){
    	this.m_strFileDownload = value;
    }
    
    public String getFileDownloadUrl(){
    	return this.m_strFileDownload;
    }
}
