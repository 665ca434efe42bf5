/*
 * Drives the reader service in-process under Robolectric through the same binder interface a
 * client uses, and checks the upload and RFID tools against its answers. Each test builds a fresh
 * service. It registers a callback that passes raw bytes to the tool under test, then connects by
 * setting an address and turning auto-connect on. The upload test checks that codes scanned while
 * disconnected are counted, handed over once and then cleared. The RFID test detects, writes and
 * rereads an Ultralight tag.
 */
package com.pelvera.android.framework.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.IObsaraReaderServiceCallback;
import com.obsara.android.baracodamanager.ObsaraReaderService;
import com.obsara.android.baracodamanager.RfidTool;
import com.obsara.android.baracodamanager.UploadTool;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The raw frames UploadTool and RfidTool write through rawWrite, and the answers they read back
 * through the callback's onRawDataRead, against the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFramesTest {
	ObsaraReaderService reader;
	IObsaraReaderService service;

	/**
	 * A new service for every test, so scanned codes and tag contents never carry over between
	 * tests; onBind's binder is wrapped into the client-side interface.
	 */
	@Before public void reader() throws Exception {
		reader = Robolectric.buildService(ObsaraReaderService.class).create().get();
		service = IObsaraReaderService.Stub.asInterface(reader.onBind(new Intent()));
	}

	/**
	 * The address goes straight onto the service object, while auto-connect is switched through
	 * the interface as a client would.
	 */
	void connect() throws Exception {
		reader.setAddress("00:11:22:33:44:55");
		service.setAutoConnect(true);
	}

	/** A client's callback that hands the reader's raw bytes to a tool. */
	static IObsaraReaderServiceCallback raw(final Consumer<byte[]> tool) {
		// Only onRawDataRead forwards anything; every other event is ignored, so the tool sees
		// nothing but the raw answer frames.
		return new IObsaraReaderServiceCallback.Stub() {
			public void onRawDataRead(byte[] data) { tool.accept(data); }
			public void onApplicationAckChanged() {}
			public void onAutoConnectChanged() {}
			public void onConnectionStateChanged(int state) {}
			public void onDataRead(int type, String data) {}
			public void onDataReadWithApplicationAck(int type, int id, String data) {}
			public void onImageRead(byte[] image) {}
			public void onPrefixChanged() {}
			public void onRawModeChanged() {}
			public void onReaderChanged() {}
			public void onSeparatorChanged() {}
			public void onSuffixChanged() {}
		};
	}

	/**
	 * Both codes are scanned before any callback exists or any connection is made, so they can
	 * only reach the tool through the reader's buffer.
	 */
	@Test public void codesReadOfflineAreUploadedOnceAndAcked() throws Exception {
		reader.scan(1, "8412345678905");
		reader.scan(1, "LOTE-7");
		UploadTool upload = new UploadTool(service);
		service.registerCallback(raw(upload::onReceivedData));
		connect();
		assertEquals(2, upload.GetBufferedDataQuantity());
		StringBuffer data = new StringBuffer();
		// Zero means success; the codes come back in scan order, each followed by a newline.
		assertEquals(0, upload.UploadBufferedData(data));
		assertEquals("8412345678905\nLOTE-7\n", data.toString());
		assertEquals("all received: the reader's buffer is emptied", 0, upload.GetBufferedDataQuantity());
	}

	@Test public void rfidTagIsFoundWrittenAndRead() throws Exception {
		connect();
		RfidTool rfid = new RfidTool(service);
		service.registerCallback(raw(rfid::onReceivedData));
		byte[] any = new byte[100];
		// TAG_ANY with pages 0 to 0 detects the tag and returns its type; the buffer starts with
		// the UID length, 7 here.
		assertEquals(RfidTool.TAG_MIFARE_ULTRALIGHT, rfid.ReadTagData(RfidTool.TAG_ANY, (byte) 0, (byte) 0, any));
		assertEquals("UID length, then the UID", 7, any[0]);

		byte[] hola = "HOLA".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(0, rfid.WriteTagData(RfidTool.TAG_MIFARE_ULTRALIGHT, (byte) 5, 4, hola));
		// Same 4 bytes aimed at page 2 are rejected by the tag itself, giving -3 rather than 0.
		assertEquals("the lock page is refused by the tag", -3, rfid.WriteTagData(RfidTool.TAG_MIFARE_ULTRALIGHT, (byte) 2, 4, hola));
		// Page 15 plus 8 bytes needs pages 15 and 16; with 16 pages (0 to 15) that overruns, so -2
		// comes back.
		assertEquals("past the tag's 16 pages: refused before any frame", -2, rfid.WriteTagData(RfidTool.TAG_MIFARE_ULTRALIGHT, (byte) 15, 8, new byte[8]));

		byte[] read = new byte[100];
		// A full read of pages 0 to 15 puts the same 8-byte UID prefix first, then the pages at
		// offset 8 + page × 4, so page 5 is bytes 28 to 31.
		assertEquals(0, rfid.ReadTagData(RfidTool.TAG_MIFARE_ULTRALIGHT, (byte) 0, (byte) 15, read));
		assertArrayEquals(Arrays.copyOfRange(any, 0, 8), Arrays.copyOfRange(read, 0, 8));
		assertArrayEquals("page 5 after the UID", hola, Arrays.copyOfRange(read, 8 + 5 * 4, 8 + 6 * 4));
	}
}
