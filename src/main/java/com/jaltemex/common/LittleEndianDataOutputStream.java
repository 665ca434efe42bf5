/*
 * Builds a little-endian byte stream in memory: writeInt splits an integer into four bytes, lowest
 * first, and appends them through the write of ByteArrayOutputStream.
 */
package com.jaltemex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LittleEndianDataOutputStream extends ByteArrayOutputStream
	{
	public LittleEndianDataOutputStream()
		{
		super();
		}
	public LittleEndianDataOutputStream(int size)
		{
		super(size);
		}
	
	public void writeByte(int b) throws IOException
		{
		write(b);
		
		}
	public void writeInt(int n) throws IOException
		{
		byte b;
		b=(byte)((int)(n & 0xFF));
		writeByte(b);
		b=(byte)((int)(n & 0xFF00)>>8);
		writeByte(b);
		b=(byte)((int)(n & 0xFF0000)>>16);
		writeByte(b);
		// The byte cast keeps only the low eight bits, so the sign-extending >>24 on the top byte
		// changes nothing; for example, 0x04030201 is written as 01 02 03 04.
		b=(byte)((int)(n & 0xFF000000)>>24);
		writeByte(b);
		
		}
	}
