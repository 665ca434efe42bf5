/*
 * Processes the pending entries of the master_replica_files table for the current license, one at
 * a time on the calling thread. run reads every row whose STATUS is not 201 into FileData objects.
 * It then uploads REPLICA_OUT rows over a raw socket and downloads all others over HTTP, writing
 * each outcome back as the row's STATUS, where 201 marks a finished file that later runs skip.
 * Uploads announce the file with command 15, then send 128 KiB blocks with command 16, each
 * through transferData, which opens a new connection per request. The descriptor's
 * isFileReplicating flag keeps two runs from overlapping.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ReplicaFilesSendThread implements Runnable {
	private Context _context = null;
	private XOneApplicationDescriptor _xoneapp = null;
	private int _REPLICA_PORT = 7757;
	private String[] _REPLICA_URL;

	/**
	 * Snapshot of one master_replica_files row; run reads only the file name and replica type from
	 * it.
	 */
	public class FileData {
		private String _fileName;
		private int _status;
		private int _replicaType;

		public FileData(String sFileName, int status, int repType) {
			_fileName = sFileName;
			_status = status;
			_replicaType = repType;
		}

		public String getFileName() {
			return _fileName;
		}

		public void setFileName(String _fileName) {
			this._fileName = _fileName;
		}

		public int getStatus() {
			return _status;
		}

		public void setStatus(int _status) {
			this._status = _status;
		}

		public void setReplicaType(int replicaType) {
			this._replicaType = replicaType;
		}

		public int getReplicaType() {
			return _replicaType;
		}
	} 

	/**
	 * Host list and port are read from the descriptor once, at construction.
	 */
	public ReplicaFilesSendThread(Context context, XOneApplicationDescriptor applicationDescriptor, byte[] _sid) {
		_context = context;
		_xoneapp = applicationDescriptor;
		_REPLICA_URL = applicationDescriptor.getReplicaAddress();
		_REPLICA_PORT = applicationDescriptor.getReplicaPort();
	}

	@Override
	public void run() {
		// Returns at once if another run already holds the flag; the flag is set before any work
		// and cleared on each later return path, so a failed run does not block the next one.
		if (_xoneapp == null || _xoneapp.getisFileReplicating())
			return;

		_xoneapp.setisFileReplicating(true);
		java.util.ArrayList<FileData> fileList = null;

		/* Leemos que archivos tenemos pendientes de archivar */
		SqliteConnection conn = null;
		try{
			DatabaseFilesHelper ddbb = new DatabaseFilesHelper(_context);
			conn = new SqliteConnection(ddbb.getDatabaseName(), false);
			conn.createConnection(ddbb.getReadableDatabase());
			// Quotes in the license are doubled so the value stays a single SQL string literal;
			// rows already at STATUS 201 are left out, so failed or unfinished files are picked up
			// again on each run.
			ResultSet rs = conn.executeQuery("Select * from master_replica_files where LICENSE='"
					+ String.valueOf(_xoneapp.getReplicaLicense()).replace("'", "''") + "' "
					+ "AND STATUS<>201");
			
			if (rs != null){
				fileList = new java.util.ArrayList<FileData>();
				while (rs.next()){
					fileList.add(new FileData(DataUtils.RsReadString(rs, "FILENAME"),DataUtils.RsReadInt(rs, "STATUS"), DataUtils.RsReadInt(rs, "REPLICATYPE"))); 
				}
				rs.close();
				rs = null;
			}
			conn.close();
			// A null result set leaves fileList null, which ends the run without processing
			// anything.
			if (fileList == null) {
				_xoneapp.setisFileReplicating(false);
				return;
			}

		}catch (Exception e1) {
			_xoneapp.setisFileReplicating(false);
			return;
		}finally{
			try {
				if (conn != null && !conn.isClosed()){
					conn.close();
				}
			}catch (Exception e) {
				;
			}
		}

		// Files are handled strictly in sequence; both helpers catch their own exceptions, so one
		// failing file does not stop the rest.
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).getReplicaType() == RplUtils.REPLICA_OUT)
				sendOneFile(_xoneapp.getAppName(), fileList.get(i).getFileName());
			else {
				// Files of any other replica type are downloaded from the file server
				downloadOneFile(_xoneapp.getAppName(), fileList.get(i).getFileName(), _xoneapp.getFileDownloadUrl());
			}
		}
		_xoneapp.setisFileReplicating(false);
	}

	/**
	 * Timestamp sent as the ts parameter, formatted in the default locale's date-time style.
	 */
	private String getTS() {
		java.util.Calendar localCalendar = java.util.Calendar.getInstance();
		java.util.Date currentTime = localCalendar.getTime();
		String strDate = java.text.SimpleDateFormat.getDateTimeInstance()
				.format(currentTime);
		return strDate;
	}

	@SuppressWarnings("unused")
	private int sendBufferData(String AppName, byte[] filedata, String id,
			String blocks, String blocksize, String nBlock) {
		// 17 is returned when no reply arrives or an exception is caught; otherwise the server's
		// return status is passed back, and sendOneFile treats any non-zero value as failure.
		int nStatus = 17;

		try {
			// Logs on again when the session id is no longer valid, so the SID set below is
			// current.
			if (!this.isOnline()) _xoneapp.doLogon();

			RplCommand cmd = new RplCommand();
			cmd.setCommand(16);
			cmd.setSID(_xoneapp.get_sid());
			cmd.setParam("id", id);
			cmd.setParam("ts", getTS());
			cmd.setParam("blocks", blocks);
			cmd.setParam("blocksize", blocksize);
			cmd.setParam("block", nBlock);
			RplCRC crc = new RplCRC();

			// Hex CRC computed over this block's bytes alone and sent alongside them.
			String _crc = crc.getHexCRC(filedata);
			cmd.setParam("crc", _crc);
			cmd.setBinParam("data", filedata);

			byte[] dataToSend = cmd.prepareBuffer(_xoneapp);
			RplCommand retCmd = transferData(AppName, _REPLICA_URL, dataToSend);
			if (retCmd == null)
				return 17;
			nStatus = retCmd.getRetStatus();
		} catch (Exception e) {
			System.out.println("+++ RPL: ERROR " + e.getMessage());
		}
		return nStatus;
	}

	/**
	 * Tries each address in array order with a 30-second connect timeout and returns the first
	 * socket that connects; each failure is logged and shown in the widget, its socket closed, and
	 * the loop moves on. Returns null when every address fails or the array is empty.
	 */
	private Socket OpenSocket(String AppName, String[] strUrl) {
		Socket sc = null;
		for (int i = 0; i < strUrl.length; i++) {
			try {
				sc = new Socket();
				SocketAddress sa = new InetSocketAddress(strUrl[i], _REPLICA_PORT);
				sc.connect(sa, 30000);

				RplLogger.LogInfo(_context, AppName, " *** RPL: Host Name:" + strUrl[i] + " Connected.", true);
				return sc;
			} catch (IOException e) {
				RplLogger.WidgetInfo(_context, "Error Replicando", ("Error: Host Name: " + strUrl[i] + " " + e.getMessage()), RplUtils.SHARED_STATUS_REPLICAERROR);
				RplLogger.LogError(_context, AppName,
						("Error: Host Name: " + strUrl[i] + " "+ e.getMessage()), true);
				try {
					sc.close();
				} catch (Exception e1) {
					;
				}
				sc = null;
			} catch (Exception e) {
				RplLogger.WidgetInfo(_context, "Error Replicando", ("Error: Host Name: " + strUrl[i] + " "+ e.getMessage()), RplUtils.SHARED_STATUS_REPLICAERROR);
				RplLogger.LogError(_context, AppName,
						("Error: Host Name: " + strUrl[i] + " "+ e.getMessage()), true);
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception e1) {
						;
					}
					sc = null;
				} 
			} 
		}
		return sc;
	}

	private RplCommand transferData(String AppName, String[] strUrl, byte[] dataToSend) {
		// Flags record which resources the success path already closed, so the finally block
		// closes only what an exception left open.
		int nCloseSocket = 0;
		int nCloseOStream = 0;
		int nCloseIStream = 0;
		RplCommand cmd = null;
		Socket sc = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			RplLogger.LogInfo(" *** RPLFIlE: Init transfer file Data.");
			sc = OpenSocket(AppName, strUrl);
			if (sc != null) {
				// 30-second read timeout: a server that stops sending without closing makes read
				// throw, which ends here as a null result.
				sc.setSoTimeout(30000);
				os = sc.getOutputStream();
				is = sc.getInputStream();
				os.write(dataToSend, 0, dataToSend.length);

				ByteArrayOutputStream db = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int chunk;

				// Reads until the server closes the stream, so the whole reply is buffered before
				// readReturnCmd parses it.
				while (-1 != (chunk = is.read(data))) {
					db.write(data, 0, chunk);
				}
				cmd = new RplCommand();
				cmd.readReturnCmd(db, true, _xoneapp);
				db.close();
				is.close();
				nCloseIStream = 1;
				is = null;
				os.close();
				nCloseOStream = 1;
				os = null;
				sc.close();
				nCloseSocket = 1;
				sc = null;
				RplLogger.LogInfo(" *** RPLFIlE: Well done transfer file Data.");

				return cmd;
			} else
				return null; 
		} catch (IOException err) {
			RplLogger.WidgetInfo(_context, "Error Replicando", err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
			RplLogger.LogError(_context, AppName, err.getMessage(), true);
			cmd = null;
		} catch (Exception err) {
			RplLogger.WidgetInfo(_context, "Error Replicando", err.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
			RplLogger.LogError(_context, AppName, err.getMessage(), true);
			cmd = null;
		}finally {
			if (nCloseOStream == 0 && os != null) {
				try {
					os.close();
					os = null;
				}catch (Exception e) {
					;
				}
			}

			if (nCloseIStream == 0 && is != null) {
				try {
					is.close();
					is = null;
				}catch (Exception e) {
					;
				}
			}

			if (nCloseSocket == 0 && sc != null) {
				try {
					sc.close();
					sc = null;
				}catch (Exception e) {
					;
				}
			}
		} 
		return cmd;
	}

	/**
	 * Uploads one file in resumable blocks; a missing file returns without touching its row, and
	 * the row is marked 201 only when every remaining block is accepted, otherwise with the
	 * failing block's status.
	 */
	private void sendOneFile(String AppName, String fileName) {
		FileInputStream in = null;
		BufferedInputStream buff = null;
		try {
			File file = new File(fileName);
			if (!file.exists())
				return;

			int nPacketSize = 128 * 1024;
			long nFileSize = file.length();
			// Block count rounds up: a 300 KiB file is 307200 bytes, and 307200 / 131072 = 2 with
			// a remainder, so 3 blocks.
			int nBlocks = (int) nFileSize / nPacketSize + ((nFileSize % nPacketSize) > 0 ? 1 : 0);

			if (!this.isOnline()) _xoneapp.doLogon(); 
			RplCommand cmd = new RplCommand();
			cmd.setCommand(15);
			cmd.setParam("file", file.getName());
			cmd.setParam("blocksize", String.valueOf(nPacketSize));
			cmd.setParam("blocks", String.valueOf(nBlocks));
			cmd.setParam("ts", getTS());
			cmd.setParam("cpx", "0");
			cmd.setSID(_xoneapp.get_sid());

			byte[] dataToSend = cmd.prepareBuffer(_xoneapp);

			RplCommand retCmd = transferData(AppName, _REPLICA_URL, dataToSend);
			// A non-zero status for the announce request ends the upload with the row unchanged,
			// so it is retried on the next run.
			if (retCmd.getRetStatus() != 0)
				return; 

			//proceso para enviar la imagen en bloques
			int i = Integer.valueOf(retCmd.getParam("lb")).intValue();
			// The id from the announce reply is passed with every following block request of this
			// upload.
			String id = retCmd.getParam("id");
			long nSeek = i * nPacketSize; //pocicion desde la que se envia la imagen para continuar enviado lo que no se envio antes por error
			in = new FileInputStream(file);
			buff = new BufferedInputStream(in);
			// The server's lb value is the block to resume from: with lb = 2 the stream skips 2 *
			// 131072 = 262144 bytes and the next block sent is numbered 2.
			buff.skip(nSeek);
			int nSendStatus = 0;

			while (true) {
				ByteArrayBuffer ABuffer = new ByteArrayBuffer(nPacketSize);
				// The actual byte count of each read is sent as blocksize, so the last block
				// reports its shorter length.
				int len = buff.read(ABuffer.buffer());
				if (len == -1)
					break; // end of file 
				ABuffer.setLength(len);
				nSendStatus = sendBufferData(AppName, ABuffer.toByteArray(), id, String.valueOf(nBlocks),
						String.valueOf(len), String.valueOf(i));
				if (nSendStatus != 0) {
					RplLogger.LogError(_context, AppName,
							" *** RPLFIlE: Error sending file. Reason Code: " + String.valueOf(nSendStatus), true);
					break; 
				}
				i += 1;
			};
			buff.close();
			buff = null;
			in.close();
			in = null;
			if (nSendStatus == 0)
				MarkFileWithStatus(file.getAbsolutePath(), 201);
			else
				MarkFileWithStatus(file.getAbsolutePath(), nSendStatus); 
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
			RplLogger.LogError(_context, AppName, e.getMessage(), true);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			RplLogger.LogError(_context, AppName, e.getMessage(), true);
		} catch (Exception e) {
			e.printStackTrace();
			RplLogger.LogError(_context, AppName, e.getMessage(), true);
		}finally {
			try {
				if (buff != null) {
					buff.close();
					buff = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getUrlFromString(String pathServer){
		String pathFinal = null;
		
	  try {
        StringBuilder sTmp;
        String sLower = pathServer.toLowerCase().trim();
        if (!sLower.startsWith("http://") && !sLower.startsWith("https://")) {
            int pos = pathServer.toLowerCase().indexOf("http://");
            sTmp = new StringBuilder("http://");
                sTmp.append(pathServer.trim());
        } else {
            sTmp = new StringBuilder(pathServer);
                }
        if (!sTmp.toString().endsWith("/")) {
            sTmp.append("/");
        }
     
        pathFinal = sTmp.toString();
            

      } catch (Exception ex) {
          ex.printStackTrace();
          pathFinal = null;
      }
				
		return pathFinal;
	}

	private void downloadOneFile(String appName, String fileName, String fileDownloadUrl) {
		DefaultHttpClient httpClient = null;
        try {

        	if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDownloadUrl))
        		return;

			File file = new File(fileName);
			
        	// Any earlier copy is removed first, so a failed download leaves no file at this path.
        	if (file.exists()) {
				file.delete();
			}
        	
			// The requested URL is the base URL plus the local file's name alone, without its
			// directory.
			StringBuilder bld = new StringBuilder(getUrlFromString(fileDownloadUrl));
			bld.append(file.getName());

			int statusCode = 0;
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(new URI(bld.toString()));
            HttpResponse response = httpClient.execute(httpGet);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == org.apache.http.HttpStatus.SC_OK) {
				InputStream in = response.getEntity().getContent();
				FileOutputStream fstream = null;
				boolean done = false;
				try {
					fstream = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) > 0) {
						fstream.write(buffer, 0, len);
					}
					fstream.close();
					fstream = null;
					done = true;
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						;
					}
					if (fstream != null) {
						try {
							fstream.close();
						} catch (IOException e) {
							;
						}
					}
					// A copy interrupted part way is deleted rather than left as a partial file.
					if (!done) {
						file.delete();
					}
				}

				Thread.sleep(100);
				Thread.yield();

				MarkFileWithStatus(file.getAbsolutePath(), 201);
				return;
			} else if (statusCode == org.apache.http.HttpStatus.SC_CREATED) {
				MarkFileWithStatus(file.getAbsolutePath(), 0);
			} else {
				MarkFileWithStatus(file.getAbsolutePath(), statusCode);
			}

			Thread.sleep(50);
			Thread.yield();

		} catch (HttpHostConnectException e) {
			RplLogger.LogError(_context, appName, e.getMessage(), true);
		} catch (java.net.UnknownHostException ukh) {
			RplLogger.LogError(_context, appName, ukh.getMessage(), true);
		} catch (Exception e) {
			RplLogger.LogError(_context, appName, e.getMessage(), true);
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Rows are matched on FILENAME equal to the absolute path given, with quotes doubled; errors
	 * are swallowed after closing the connection, so the status simply stays as it was.
	 */
	private void MarkFileWithStatus(String fileName, int nStatus) {
		SqliteConnection conn = null;

		try {
			DatabaseFilesHelper ddbb = new DatabaseFilesHelper(_context);
			conn = new SqliteConnection(ddbb.getDatabaseName(), false);
			
			conn.createConnection(ddbb.getWritableDatabase());
			conn.execute("Update master_replica_files set STATUS=" + nStatus + " Where FILENAME='" + fileName.replace("'", "''") +"'");
			conn.close();
		}catch (Exception e1) {
			try {
				if (conn != null && !conn.isClosed()){
					conn.close();
				}
			}catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * A valid session id counts as online; no network check is made here.
	 */
	private boolean isOnline() {
		return _xoneapp.isValidSid();
	}

}
