package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Pulls buffered records from the reader in raw mode. Replies arrive through onReceivedData and
 * are taken out by read.
 */
public class UploadTool
{

	private static final int INPUTARRAYSIZE = 1200 * 3;
	private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
	private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
	private int bufferedDataSize = 0;

	private IObsaraReaderService obsaraService;

	public UploadTool(IObsaraReaderService obsaraService) {
		this.obsaraService = obsaraService;
	}

	/**
	 * Appends each record plus '\n' to uploadedData. Returns 0 on success or when nothing is
	 * buffered, and negative on failure. A failed raw-mode reset at the end (-101) replaces any
	 * earlier result.
	 */
	public int UploadBufferedData(StringBuffer uploadedData) {

		int res = 0;

		int nummessage = GetBufferedDataQuantity();
		if(nummessage == 0) {
			return (0);
		}
		if(nummessage < 0) {
			return (-1);
		}
		try {
			obsaraService.setRawMode(true); 
		 	} catch (RemoteException e) {
			return -100;
		}
		tempBuffer[0] = (byte)0xce;
		tempBuffer[1] = (byte)0;
		tempBuffer[2] = (byte)2;
		tempBuffer[3] = (byte)2;
		tempBuffer[4] = (byte)0;
		res = write(tempBuffer, 5);
		if (res == 0) {
			int readed = 0;
			int num = 0;
			int size;
			int remainingSize;
			int offset;
			int totsize;
			int lastidx = 0;
			boolean noack = false;
			byte[] ack = new byte[3];
			ack[0] = 6;
			ack[1] = 1;
			while (num < nummessage) {
				remainingSize = 3;
				do {
					readed = read(tempBuffer, 3-remainingSize, remainingSize, 7000);
					if (readed <= 0) {
						break;
					}
					remainingSize -= readed;
					if (remainingSize <= 0) {
						break;
					}
				} while(true);
				if (remainingSize > 0) {
					res = -3;
					break;
				}
				// The header's first byte must be 50–53. For 50 and 52 the record is appended
				// whole with no ack; 51 and 53 are acked.
				if ((tempBuffer[0] < 50) || (tempBuffer[0] > 53)) {
					res = -3;
					break;
				}
				if ((tempBuffer[0] == 50) || (tempBuffer[0] == 52)) {
					noack = true;
				}
				else {
					noack = false;
				}
				// Big-endian length: 0x01,0x2C gives 300. Anything over 3600 is rejected.
				totsize = ((tempBuffer[1]&0xFF)*256)+(tempBuffer[2]&0xFF);
				if (totsize > tempBuffer.length) {
					res = -3;
					break;
				}
				size = totsize;
				remainingSize = size;
				// The body is read in chunks of at most 200 bytes, and each chunk waits up to 7 s.
				do {
					if(remainingSize < 200) {
						readed = read(tempBuffer, size-remainingSize, remainingSize, 7000);
						if (readed <= 0) {
							break;
						}
					}
					else {
						readed = read(tempBuffer, size-remainingSize, 200, 7000);
						if (readed <= 0) {
							break;
						}
					}
					remainingSize -= readed;
					if (remainingSize <= 0) {
						break;
					}
				} while(true);
				if (remainingSize > 0) {
					res = -4;
					break;
				}
				if (noack) { // no ack
					num++;
					for(offset=0; offset<totsize; offset++) {
						uploadedData.append((char)tempBuffer[offset]);
					}
					uploadedData.append('\n');
				}
				else {
					// The body has overwritten the header, so the ack echoes the body's first
					// byte, which is not appended.
					ack[2] = tempBuffer[0];
					res = write(ack, 3);
					if (res != 0) {
						res = -5;
						break;
					}
					if (noack == false && lastidx == 0) {
						lastidx = (int)tempBuffer[0];
						num++;
						for(offset=1; offset<totsize; offset++) {
							uploadedData.append((char)tempBuffer[offset]);
						}
						uploadedData.append('\n');
					}
					else if (noack == false && (int)lastidx != (int)tempBuffer[0]) {
						lastidx = (int)tempBuffer[0];
						num++;
						for(offset=1; offset<totsize; offset++) {
							uploadedData.append((char)tempBuffer[offset]);
						}
						uploadedData.append('\n');
					}
				}
			}

			readed = read(tempBuffer, 0, 5, 3000);
			if ((readed == 5) && (tempBuffer[0] == (byte)0xce) && (tempBuffer[1] == (byte)0) && (tempBuffer[2] == (byte)2)
					   && (tempBuffer[3] == (byte)2) && (tempBuffer[4] == (byte)1)) {
				tempBuffer[0] = (byte)0xce;
				tempBuffer[1] = (byte)0;
				tempBuffer[2] = (byte)3;
				tempBuffer[3] = (byte)4;
				tempBuffer[4] = (byte)0;
				if(num != nummessage) {
					tempBuffer[5] = (byte)0;

					res = write(tempBuffer, 6);
					if(res != 0) {
						res = -7;
					}
					else {
						readed = read(tempBuffer, 0, 5, 3000);
						if (readed != 5) {
							res = -8;
						}
						else if(num != nummessage) {
							res = -9;
						}
					}
				}
				else {
					tempBuffer[5] = (byte)1;

					res = write(tempBuffer, 6);
					if(res != 0) {
						res = -10;
					}
					else {
						readed = read(tempBuffer, 0, 5, 3000);
						if (readed != 5) {
							res = -11;
						}
					}
				}
			}
			else {
				res = -6;
			}
		}
		else {
			res = -2;
		}
		try {
			obsaraService.setRawMode(false); 
		 	} catch (RemoteException e) {
			return -101;
		}
		return (res);
	}



	public int GetBufferedDataQuantity() {

		int num = 0;

		// Drains stale bytes until a 300 ms read finds nothing, so this reply is not mixed with
		// older data.
		while(read(tempBuffer, 0, 100, 300) > 0) {} //clear messages
		try {
			obsaraService.setRawMode(true); 
		 	} catch (RemoteException e) {
			return -100;
		}
		tempBuffer[0] = (byte)0xce;
		tempBuffer[1] = (byte)0;
		tempBuffer[2] = (byte)2;
		tempBuffer[3] = (byte)0;
		tempBuffer[4] = (byte)0;
		int res = write(tempBuffer, 5);
		if (res != 0) {
			num = -1;
		}
		else {
			int readed = read(tempBuffer, 0, 5, 3000);
			if ((readed != 5) || (tempBuffer[0] != (byte)0xce)) {
				num = -2;
			}
			else if ((tempBuffer[2] != 2) && (tempBuffer[2] != 4)) {
				num = -2;
			}
			else {
				// A reply with 2 at index 2 leaves the count at 0.
				if(tempBuffer[2] == 4) {
					readed = read(tempBuffer, 0, 7, 3000);
					if ((readed != 7) || ((tempBuffer[0] == (byte)0) && (tempBuffer[2] == (byte)0))) {
						num = -3;
					}
					else {
						// Big-endian count: 0x00,0x05 gives 5.
						num = (tempBuffer[0] & 0xFF) * 256 + (tempBuffer[1] & 0xFF);
					}
				}
			}
		}
		try {
			obsaraService.setRawMode(false); 
		 	} catch (RemoteException e) {
			return -101;
		}
		return (num);
	}	
	

	/**
	 * A chunk that does not fit the remaining space is dropped whole, never copied in part.
	 */
	public void onReceivedData(byte[] data) {
		synchronized (this)
		{
			if (data.length <= intBuffer.length - bufferedDataSize)
			{
				System.arraycopy(data, 0, intBuffer, bufferedDataSize, data.length);
				bufferedDataSize += data.length;
			}
		}
	}

	/**
	 * Polls every 200 ms, without holding the lock, until length bytes are buffered or timeout ms
	 * pass. Returns at most length bytes, or -1 if nothing is buffered.
	 */
	private int read(byte[] output, int offset, int length, int timeout) {
		long delay = System.currentTimeMillis();

		while(bufferedDataSize < length) {
			long curtime = System.currentTimeMillis();
			if (curtime >= (delay+timeout)){
				break;
			}
			try {
				Thread.sleep(200);
			}catch(InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		synchronized(this){
			int sizeread;
			if(bufferedDataSize == 0) {
				sizeread = -1;
			}
			else {
				sizeread = Math.min(bufferedDataSize, length);
				if(sizeread > 1) {
					getBytes(output, offset, sizeread);
				}
				else {
					byte c = getByte();
					output[offset] = c;
				}
			}
			return(sizeread);
		}
 	}

	/**
	 * Passes rawWrite's result through, or -3 on RemoteException. Callers treat only 0 as success.
	 */
	private int write(byte[] input, int length) {
		int bytesWritten;
		try {
			bytesWritten = obsaraService.rawWrite(input, 0, length);
			
		} catch (RemoteException e) {
			bytesWritten = -3;
		} 
		return bytesWritten;
	}

	/**
	 * Must run under the lock. The remaining bytes are shifted to the front of intBuffer.
	 */
	private byte getByte()
	{
		byte b = intBuffer[0];
		bufferedDataSize--;
		System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);
		return b;
	}
	
	private void getBytes(byte[] b, int offset, int length)
	{
		System.arraycopy(intBuffer, 0, b, offset, length);
		bufferedDataSize -= length;
		System.arraycopy(intBuffer, length, intBuffer, 0, bufferedDataSize);
	}


}
