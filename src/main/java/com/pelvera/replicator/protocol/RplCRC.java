/*
 * Computes the standard reflected CRC-32 with polynomial 0x04C11DB7, a register that starts at all
 * ones and a final inversion, using a 256-entry lookup table that the constructor builds. String
 * input is encoded to bytes first. The hex methods format the checksum as eight uppercase hex
 * digits.
 */
package com.pelvera.replicator.protocol;

import java.io.UnsupportedEncodingException;

public class RplCRC {
	
		int   crc32_table [] = new int[256];; 
		public RplCRC() {
			Init_CRC32_Table();
		}
		
		public void Init_CRC32_Table ( )
		{ 
			int ulPolynomial = 0x04c11db7;
		  // 256values representing polynomial for each byte
		  
			for ( int i = 0; i <= 0xFF; i++ ) 
			{
				// Each entry reverses the byte, shifts it into the top bits and runs eight
				// most-significant-first rounds. Reversing all 32 bits then yields the table for
				// the least-significant-first update in getCRC.
				crc32_table[i]=Reflect(i, 8) << 24; 
				for (int j = 0; j < 8; j++) crc32_table[i]=(crc32_table[i] << 1) ^ ((crc32_table[i] & (1 << 31)) != 0? ulPolynomial : 0);
				crc32_table[i] = Reflect(crc32_table[i], 32);
			}
		}
		/**
		 * Reverses the low ch bits of ref. For example, Reflect(1, 8) sets bit 7 and returns 0x80.
		 */
		public int Reflect (int ref, int ch )
		{ 
			int value=0; 
			for ( int i = 1; i < ( ch + 1 ); i++ ) 
			{
				if((ref & 1) != 0) value |= 1 << ( ch - i );
			   ref = ref>>> 1; 
			}
			return value;
		}
		public int getCRC(String str, String charset)
		{
			
			int CRC=0;
			try
			{
				byte info[] = str.getBytes(charset);
				CRC = getCRC(info);
			}
			catch(UnsupportedEncodingException uee)
			{
				// An unknown charset name falls back to the platform default encoding instead of
				// failing.
				byte info[] = str.getBytes();
				CRC = getCRC(info);
			}
			
			return CRC;
		}
		public int getCRC(byte[] pBuffer)
		{ 
			
			int len = pBuffer.length;
			int   i        = 0;
			// The register starts at all ones and is inverted on return, so an empty buffer gives
			// ~0xffffffff, which is 0.
			int ulCRC    = 0xffffffff;
			while ( len-- > 0 )
			{
			  try
			  {
				  // Masking with 0xff stops a negative Java byte from sign-extending into a table
				  // index outside 0 to 255.
				  ulCRC = ( ulCRC >>> 8 ) ^ crc32_table [ ( ulCRC & 0xff ) ^ (pBuffer [ i++ ] & 0xff) ];
			  }
			  catch(Exception ee)
			  {
				  System.out.println(ee.getMessage());
			  }
			}
			return ~ulCRC;
		}
		public String getHexCRC (byte[] Buffer)
		{ 
			StringBuffer sb = new StringBuffer(); 
			int crc = getCRC(Buffer);
			intToHex(crc,sb);
			return( sb.toString().toUpperCase() ); 
		}
		public String getHexCRC (String str, String charset)
		{ 
			StringBuffer sb = new StringBuffer(); 
			int crc = getCRC(str, charset);
			intToHex(crc,sb);
			return( sb.toString().toUpperCase() ); 
		}
		  /**
		   * Maps 0 to 9 to digits and 10 to 35 to lowercase letters, so 11 gives 'b'. Anything
		   * outside 0 to 35 gives '\0'.
		   */
		  public static final char intToChar( int zeroTo36 ) {
		      if ( zeroTo36 <= 9 ) {
		         if ( zeroTo36 < 0 ) {
		            return '\0';
		         } else {
		            return (char) ( zeroTo36 + '0' );
		         }
		      } else if ( zeroTo36 < 36 ) {
		         return (char) ( zeroTo36 - 10 + 'a' );
		      } else {
		         return '\0';
		      }
		   }
		  /**
		   * Writes exactly eight digits, most significant nibble first and zero-padded, so 0x1F
		   * becomes "0000001f", which getHexCRC then uppercases.
		   */
		  public static final void intToHex( int x, StringBuffer out )
		   {
		   	for (int pos = 0; pos < 8; pos++)
		      {
				  out.append( intToChar((x>>>(28-pos*4))&0x0F) );
			   }
       	}

}
