/*
 * Declares the output operations a printer backend provides, from text lines, line feeds and
 * barcodes to ARGB image data and raw hex commands. initPrinterProtocol receives the device's
 * input and output streams, and every method may throw IOException.
 */
package com.pelvera.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IXonePrinterContext {
    void StartPrint() throws IOException;
    void EndPrint() throws IOException;
	void LineFeed(int lines) throws IOException;
	void PrintBarcode(String barcode, String barcodeType) throws IOException;
	void Print(String text) throws IOException;
	void PrintLine(String text) throws IOException;
	void PrintImage(int[] argbdata, int Width, int Height, String xoneImgType, int nWaitNextPrint) throws IOException;
	void PrintCommand(String hexCodes) throws IOException;
	void PrintBIDI(int AWidth, String text, String weightcmd) throws IOException;
	boolean initPrinterProtocol(InputStream in, OutputStream out) throws IOException;
}
