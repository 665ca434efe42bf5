package com.pelvera.print.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvera.print.interfaces.IXonePrint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the print-server app's service (com.pelvera.print.server/.XonePrintServerService,
 * bound by XoneGlobalUI with the printer library in the "library" extra) and the printer behind
 * it, which can't be had. It keeps what it is asked to print, in order, one entry per call
 * (getPrinted): StartPrint opens a job and EndPrint prints it, after which hasPrintingAll is true.
 * An image file that is not there is a printer error (getLastErrorMessage) until clear.
 */
public class XonePrintServerService extends Service {

	private final ArrayList<String> m_printed = new ArrayList<String>();
	private boolean m_jobOpen;
	private String m_lastError;

	private final IXonePrint.Stub m_binder = new IXonePrint.Stub() {
		public void StartPrint() {
			m_jobOpen = true;
			print("StartPrint");
		}

		public void EndPrint() {
			print("EndPrint");
			m_jobOpen = false;
		}

		public boolean hasPrintingAll() {
			return !m_jobOpen;
		}

		public String getLastErrorMessage() {
			return m_lastError;
		}

		public void clear() {
			m_jobOpen = false;
			m_lastError = null;
		}

		public void PrintLine(String line) {
			print("PrintLine " + line);
		}

		public void PrintCommand(String command) {
			print("PrintCommand " + command);
		}

		public void LineFeed(int lines) {
			print("LineFeed " + lines);
		}

		public void PrintBarcode(String type, String data) {
			print("PrintBarcode " + type + " " + data);
		}

		public void PrintBIDI(int size, String level, String data) {
			print("PrintBIDI " + size + " " + level + " " + data);
		}

		public void PrintImage(String path, int width, int height, String align, int dither) {
			if (!new File(path).isFile())
				m_lastError = "Image not found: " + path;
			else
				print("PrintImage " + new File(path).getName() + " " + width + "x" + height + " " + align + " " + dither);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	private synchronized void print(String entry) {
		m_printed.add(entry);
	}

	/** What the service was asked to print, in order. */
	public synchronized List<String> getPrinted() {
		return new ArrayList<String>(m_printed);
	}
}
