/*
 * Wraps another input stream and reads single bytes and 32-bit integers from it in little-endian
 * order, lowest byte first; readInt builds on readByte, and readByte builds on read.
 */
package com.jaltemex.common;

import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends InputStream
	{
	private InputStream m_source;
	public LittleEndianDataInputStream(InputStream Source)
		{
		m_source = Source;
		}
	public byte readByte() throws IOException
		{
		return (byte)read();
		}
	
	public int readInt() throws IOException
		{
		byte b;
		b = readByte();
		int tmp;
		int x;
		tmp=(int)(b&0xFF);
		
		x=(int)((readByte()&0xFF)<<8); tmp=tmp|x;
		x=(int)((readByte()&0xFF)<<16); tmp=tmp|x;
		// The top byte stays signed, but shifting it left by 24 pushes its sign-extension bits
		// out, so no mask is needed; for example, the bytes 01 02 03 04 give 0x04030201.
		x=(int)(readByte()<<24); tmp=tmp|x;
		return tmp;
		
		
		}
	
	@Override
	public int read() throws IOException {
		return m_source.read();
	}
	}
