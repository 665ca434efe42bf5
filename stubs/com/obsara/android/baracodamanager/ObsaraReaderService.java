package com.obsara.android.baracodamanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stands in for the barcode/RFID reader manager app (ObsaraManager, the service bound with the
 * action "com.obsara.android.baracodamanager.IObsaraReaderService") and the Bluetooth reader it
 * drives, which can't be had. It keeps the reader's settings (the reader chosen, auto-connect,
 * application ack, raw mode) and raises the callbacks a reader raises: a code read goes to the
 * applications while the reader is connected and into the reader's own buffer while it is not
 * (batch mode). In raw mode it answers the frames UploadTool and RfidTool write: the buffer count
 * (CE 00 02 00 00), the upload (CE 00 02 02 00, one record [51, length, index, code] per ack
 * 06 01 index, then CE 00 02 02 01), its end (CE 00 03 04 00 all-received, which empties the
 * buffer when 1), and the read (DE .. 81) and write (DE .. 82) of the one RFID tag in its field, a
 * Mifare Ultralight (7-byte UID, 16 pages of 4 bytes; pages 0-3, UID, lock and OTP, are not
 * written). The answers come back through onRawDataRead.
 */
public class ObsaraReaderService extends Service {

	/** Connection states as the service reports them; 0 is disconnected. */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTED = 3;

	private static final int BUFFER_CAPACITY = 1200;
	private static final int TAG_ULTRALIGHT = 1;

	private final ArrayList<IObsaraReaderServiceCallback> m_callbacks = new ArrayList<IObsaraReaderServiceCallback>();
	private String m_address;
	private boolean m_autoConnect;
	private boolean m_applicationAck;
	private boolean m_rawMode;
	private int m_state = STATE_NONE;
	private int m_lastId;
	private final ArrayList<String> m_buffered = new ArrayList<String>();
	private int m_upload = -1;
	private final byte[] m_tagUid = { 0x04, 0x5A, 0x21, 0x6B, 0x12, 0x3F, (byte) 0x80 };
	private final byte[] m_tagPages = new byte[64];

	private interface Event {
		void raise(IObsaraReaderServiceCallback callback) throws RemoteException;
	}

	private final IObsaraReaderService.Stub m_binder = new IObsaraReaderService.Stub() {
		public void registerCallback(IObsaraReaderServiceCallback callback) {
			if (callback != null)
				m_callbacks.add(callback);
		}

		public void unregisterCallback(IObsaraReaderServiceCallback callback) {
			for (int i = m_callbacks.size() - 1; callback != null && i >= 0; i--)
				if (m_callbacks.get(i).asBinder() == callback.asBinder())
					m_callbacks.remove(i);
		}

		public int getConnectionState() {
			return m_state;
		}

		public void disconnect() throws RemoteException {
			setState(STATE_NONE);
		}

		public String getAddress() {
			return m_address;
		}

		public boolean getAutoConnect() {
			return m_autoConnect;
		}

		public void setAutoConnect(boolean autoConnect) throws RemoteException {
			m_autoConnect = autoConnect;
			raise(cb -> cb.onAutoConnectChanged());
			connect();
		}

		public void setApplicationAck(boolean applicationAck) throws RemoteException {
			m_applicationAck = applicationAck;
			raise(cb -> cb.onApplicationAckChanged());
		}

		public void setRawMode(boolean rawMode) throws RemoteException {
			m_rawMode = rawMode;
			raise(cb -> cb.onRawModeChanged());
		}

		public int rawWrite(byte[] buffer, int offset, int length) throws RemoteException {
			if (!m_rawMode || m_state != STATE_CONNECTED)
				return -1;
			byte[] frame = new byte[length];
			System.arraycopy(buffer, offset, frame, 0, length);
			answer(frame);
			return 0;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * The reader chosen in the manager app's device list; with auto-connect on, the service
	 * connects to it.
	 */
	public synchronized void setAddress(String address) throws RemoteException {
		m_address = address;
		raise(cb -> cb.onReaderChanged());
		connect();
	}

	/**
	 * A code read by the reader, of the given type. Connected, it goes to the applications (with
	 * an id to acknowledge when they asked for application ack); otherwise the reader keeps it.
	 */
	public synchronized void scan(final int type, final String data) throws RemoteException {
		if (m_state != STATE_CONNECTED) {
			m_buffered.add(data);
			return;
		}
		final int id = ++m_lastId;
		raise(cb -> {
			if (m_applicationAck)
				cb.onDataReadWithApplicationAck(type, id, data);
			else
				cb.onDataRead(type, data);
		});
	}

	private void connect() throws RemoteException {
		if (m_autoConnect && m_address != null && m_state == STATE_NONE)
			setState(STATE_CONNECTED);
	}

	private void setState(final int state) throws RemoteException {
		if (state == m_state)
			return;
		m_state = state;
		raise(cb -> cb.onConnectionStateChanged(state));
	}

	private void raise(Event event) throws RemoteException {
		for (IObsaraReaderServiceCallback cb : new ArrayList<IObsaraReaderServiceCallback>(m_callbacks))
			event.raise(cb);
	}

	private void send(byte[] data) throws RemoteException {
		raise(cb -> cb.onRawDataRead(data));
	}

	private void send(int... values) throws RemoteException {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		send(data);
	}

	private synchronized void answer(byte[] f) throws RemoteException {
		int head = f[0] & 0xFF;
		if (head == 0xCE && f[3] == 0) {
			int n = m_buffered.size();
			if (n == 0)
				send(0xCE, 0, 2, 0, 0);
			else
				send(0xCE, 0, 4, 0, 0, n >> 8, n, BUFFER_CAPACITY >> 8, BUFFER_CAPACITY, 0, 0, 0);
		} else if (head == 0xCE && f[3] == 2) {
			m_upload = 0;
			sendRecord();
		} else if (head == 6 && f[1] == 1 && m_upload >= 0) {
			// The ack names the record received; any other index gets the record again.
			if (f[2] == m_upload + 1)
				m_upload++;
			sendRecord();
		} else if (head == 0xCE && f[3] == 4) {
			if (f[5] == 1)
				m_buffered.clear();
			m_upload = -1;
			send(0xCE, 0, 2, 4, 0);
		} else if (head == 0xDE && (f[3] & 0xFF) == 0x81)
			readTag(f[7], f[8]);
		else if (head == 0xDE && (f[3] & 0xFF) == 0x82) {
			int page = f[8];
			int nb = ((f[9] & 0xFF) << 8) | (f[10] & 0xFF);
			boolean bOk = f[7] == TAG_ULTRALIGHT && page >= 4 && page * 4 + nb <= m_tagPages.length;
			if (bOk)
				System.arraycopy(f, 11, m_tagPages, page * 4, nb);
			send(0xDE, 0, 2, 0x82, bOk ? 1 : 0);
		}
	}

	private void sendRecord() throws RemoteException {
		if (m_upload >= m_buffered.size()) {
			send(0xCE, 0, 2, 2, 1);
			return;
		}
		byte[] code = m_buffered.get(m_upload).getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(51);
		out.write((code.length + 1) >> 8);
		out.write(code.length + 1);
		out.write(m_upload + 1);
		out.write(code, 0, code.length);
		send(out.toByteArray());
	}

	/**
	 * Type 0 (any) gives the UID, the type and page 0; type 1 the pages from start on. Each page
	 * goes as [page, 4 bytes]; DE 00 02 81 00 ends the read, and alone says no such tag.
	 */
	private void readTag(int type, int start) throws RemoteException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type == 0 || type == TAG_ULTRALIGHT) {
			out.write(0);
			out.write(1);
			out.write(m_tagUid.length);
			out.write(m_tagUid, 0, m_tagUid.length);
			out.write(TAG_ULTRALIGHT);
			for (int p = type == 0 ? 0 : start; p < (type == 0 ? 1 : 16); p++) {
				out.write(p);
				out.write(m_tagPages, p * 4, 4);
			}
		}
		out.write(new byte[] { (byte) 0xDE, 0, 2, (byte) 0x81, 0 }, 0, 5);
		send(out.toByteArray());
	}
}
