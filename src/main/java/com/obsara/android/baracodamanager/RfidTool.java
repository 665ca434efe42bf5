/*
 * Talks to an RFID reader through IObsaraReaderService in raw mode. It sends fixed-layout request
 * frames with rawWrite and parses the replies, which arrive asynchronously. Incoming bytes enter
 * through onReceivedData into a 3600-byte queue guarded by the object's lock, and the private
 * read() polls that queue every 200 ms until enough bytes arrive or a deadline passes. ReadTagData
 * drains stale input, turns raw mode on, dispatches on the tag type to one per-type reader, then
 * turns raw mode off; WriteTagData does the same around one write frame. All requests and parsed
 * replies share tempBuffer, so only one call may run at a time.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

public class RfidTool
{
    /**
     * Tag type codes accepted by ReadTagData and WriteTagData and returned by ReadAny. Neither
     * entry point has a branch for TAG_NOT_SUPPORTED, so passing it gives -1. Its value 0 is also
     * what ReadAny returns whenever detection fails.
     */
    public static final int TAG_NOT_SUPPORTED = 0;
    public static final int TAG_ANY = 1;
    public static final int TAG_MIFARE_ULTRALIGHT = 2;
    public static final int TAG_MIFARE_1K = 3;
    public static final int TAG_MIFARE_4K = 4;
    public static final int TAG_ICODE_SLI = 5;
    public static final int TAG_ICODE_SLIL = 6;
    public static final int TAG_ICODE_SLIS = 7;
    public static final int TAG_IT_HFIPLUSINLAY = 8;
    public static final int TAG_IT_HFIPLUSCHIP = 9;
    public static final int TAG_IT_HFISTD = 10;
    public static final int TAG_IT_HFIPRO = 11;
    public static final int TAG_LRI64 = 12;
    public static final int TAG_LRI2K = 13;

    /**
     * Size of both byte arrays. The widest reply layout parsed below fills 384 bytes of tempBuffer
     * (64 six-byte records), and putBytes refuses any incoming chunk that would make the queue
     * exceed this size.
     */
    private static final int INPUTARRAYSIZE=3600;
    /**
     * Receive queue filled by onReceivedData. Queued bytes sit at indices 0 to bufferedDataSize-1
     * in arrival order, and getByte and getBytes take from index 0 and shift the remainder down.
     */
    private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
    /**
     * Scratch array shared by every request and every reply parser. Both public entry points zero
     * it before use, and each reader lays reply bytes into it at fixed offsets, so its contents
     * only mean something within one call.
     */
    private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
    /**
     * Count of queued bytes in intBuffer. putBytes, getByte and getBytes change it while the
     * object's lock is held. The wait loop in read() polls it without the lock, and the count is
     * checked again inside the lock before any bytes are taken.
     */
    private int    bufferedDataSize = 0;
    /**
     * Remote reader service used to switch raw mode and to send frames. It must be non-null,
     * because both public entry points call it directly.
     */
    private IObsaraReaderService obsaraService = null;

    //------------------------------------------------------------------------------------------
    public RfidTool(IObsaraReaderService obsaraService)
    {
        super();
        // Only the service is stored. The receive queue stays empty until bytes are pushed in
        // through onReceivedData, the sole caller of putBytes.
        this.obsaraService = obsaraService;
    }

    //------------------------------------------------------------------------------------------
    public int ReadTagData(int tagType, byte startSector, byte endSector, byte[] Data)
    {
        // Reads one tag and returns the chosen reader's result: a tag type constant for TAG_ANY,
        // otherwise 0 on success or a negative reader code. It also returns -100 when raw mode
        // cannot be enabled, -1 for an unrecognised type, and -101 when disabling raw mode fails,
        // which replaces the reader result. Data receives an ID length byte and that many ID
        // bytes, followed for typed reads by the requested memory bytes. An endSector of -1 asks a
        // typed reader for everything up to the type's last address.
        int read=0;
        int retVal=-100;
        // Clear buffer (Data acquisition running)
        while (true)
        {
            // Discards whatever the reader is still sending. Each pass waits about 300 ms for 100
            // bytes and dumps them into tempBuffer, and the loop ends only when a wait finishes
            // with the queue empty and read returns -1. A continuous stream of input keeps this
            // loop running.
            if ((read=read(tempBuffer,0,100,300))<=0) break;
        }
        // Wipes the bytes the drain loop just left in tempBuffer, so none of them can be mistaken
        // for fields of the reply parsed next.
        for (int i=0;i<INPUTARRAYSIZE;i++) tempBuffer[i]=0;

        try {
            // Raw mode is switched on only after the drain. A failure here returns -100 before any
            // frame is sent, without trying to switch raw mode back off.
            obsaraService.setRawMode(true);
        } catch (android.os.RemoteException e) {
            return retVal;
        }
        // -1 survives only when no branch below matches, so unknown codes, including
        // TAG_NOT_SUPPORTED, report -1 while raw mode is still switched off again afterwards.
        retVal=-1;
        // TAG_ANY ignores the sector arguments. Every other branch hands startSector and endSector
        // to its reader as the first and last address.
        if (tagType==TAG_ANY) retVal=ReadAny(Data);
        else if (tagType==TAG_MIFARE_ULTRALIGHT) retVal=ReadMifareUltralight(startSector,endSector,Data);
        else if (tagType==TAG_MIFARE_1K) retVal=ReadMifare1K(startSector,endSector,Data);
        else if (tagType==TAG_MIFARE_4K) retVal=ReadMifare4K(startSector,endSector,Data);
        else if (tagType==TAG_ICODE_SLI) retVal=ReadICodeSli(startSector,endSector,Data);
        else if (tagType==TAG_ICODE_SLIL) retVal=ReadICodeSlil(startSector,endSector,Data);
        else if (tagType==TAG_ICODE_SLIS) retVal=ReadICodeSlis(startSector,endSector,Data);
        else if (tagType==TAG_IT_HFIPLUSINLAY) retVal=ReadHfiPlusInlay(startSector,endSector,Data);
        else if (tagType==TAG_IT_HFIPLUSCHIP) retVal=ReadHfiPlusChip(startSector,endSector,Data);
        else if (tagType==TAG_IT_HFISTD) retVal=ReadHfiStd(startSector,endSector,Data);
        else if (tagType==TAG_IT_HFIPRO) retVal=ReadHfiPro(startSector,endSector,Data);
        else if (tagType==TAG_LRI64) retVal=ReadLri64(startSector,endSector,Data);
        else if (tagType==TAG_LRI2K) retVal=ReadLri2K(startSector,endSector,Data);

        try {
            // Runs whatever the reader returned, so raw mode is switched back off after errors
            // too. If this call fails, the caller sees -101 and loses the reader's result,
            // including a detected tag type.
            obsaraService.setRawMode(false);
        } catch (android.os.RemoteException e) {
            retVal=-101;
        }

        return retVal;
    }

    //------------------------------------------------------------------------------------------
    public int WriteTagData(int tagType, byte startAddr, int nb, byte[] Data)
    {
        // Writes nb bytes from Data to the tag starting at startAddr and returns 0 when the reader
        // acknowledges. Other results: -2 for nb or address out of range, -1 for an unsupported
        // type, -3 if sending fails or the reply is not the expected acknowledgement, and -100 or
        // -101 when raw mode cannot be switched on or off. The frame is 0xDE, a two-byte length
        // nb+8, 0x82, four type-dependent bytes (indices 4 to 7), startAddr, a two-byte nb and
        // then the payload, nb+11 bytes in total.
        int retVal=0;
        int read=0;
        int val;

        // nb is sent in two bytes but is capped at 256 here, before the type is even checked, so
        // an oversized write reports -2 rather than -1.
        if (nb>0x100) return -2;

        // Clears leftovers from earlier calls before the frame is assembled in place at the start
        // of tempBuffer.
        for (int i=0;i<INPUTARRAYSIZE;i++) tempBuffer[i]=0;
        if (tagType==TAG_MIFARE_ULTRALIGHT)
        {
            // Each branch bounds startAddr by the type's last address and then checks that the
            // write ends inside the memory. Ultralight counts 4-byte pages up to 64 bytes, so
            // startAddr 14 allows nb up to 8 (56+8=64), and nb 9 gives -2.
            if (startAddr>15) return -2;
            if (startAddr*4+nb>64) return -2;
            // Bytes 4, 5 and 7 select the tag. Byte 5 is 1 for the three Mifare types and 4 for
            // the rest, the same two values ReadAny accepts in its reply header, and byte 7 equals
            // the code ReadAny maps back to this type constant.
            tempBuffer[4]=0;
            tempBuffer[5]=1;
            tempBuffer[7]=1;
        }
        else if (tagType==TAG_MIFARE_1K)
        {
            if (startAddr>15) return -2;
            // Mifare 1K is addressed in 48-byte sectors, the same three 16-byte blocks
            // ReadMifare1K returns per sector. Sector 15 with nb 48 ends exactly at 768 = 16 x 48.
            if (startAddr*48+nb>768) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=1;
            tempBuffer[7]=2;
        }
        else if (tagType==TAG_MIFARE_4K)
        {
            // Mifare 4K sectors 0-31 count 48 bytes and sectors 32-39 count 240, so the loop sums
            // the sizes of all sectors before startAddr. For startAddr 34 that is 32x48 + 2x240 =
            // 2016, and the full card is 1536 + 1920 = 3456 bytes.
            if (startAddr>39) return -2;
            int lng=0;
            for (int i=0;i<startAddr;i++)
            {
                if (i<32) lng+=48;
                else lng+=240;
            }
            if ((lng+nb)>3456) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=1;
            tempBuffer[7]=3;
        }
        else if (tagType==TAG_ICODE_SLI)
        {
            // ICODE SLI uses 4-byte blocks 0-27, so block 27 with nb 4 ends at exactly 112. The
            // later ICODE, tag-it and LRI2K branches apply the same block rule with their own
            // block counts.
            if (startAddr>27) return -2;
            if (startAddr*4+nb>112) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=7;
        }
        else if (tagType==TAG_ICODE_SLIL)
        {
            if (startAddr>7) return -2;
            if (startAddr*4+nb>32) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=8;
        }
        else if (tagType==TAG_ICODE_SLIS)
        {
            if (startAddr>39) return -2;
            if (startAddr*4+nb>160) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=9;
        }
        else if (tagType==TAG_IT_HFIPLUSINLAY)
        {
            if (startAddr>63) return -2;
            if (startAddr*4+nb>256) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=11;
        }
        else if (tagType==TAG_IT_HFIPLUSCHIP)
        {
            if (startAddr>63) return -2;
            if (startAddr*4+nb>256) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=12;
        }
        else if (tagType==TAG_IT_HFISTD)
        {
            if (startAddr>10) return -2;
            if (startAddr*4+nb>44) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=13;
        }
        else if (tagType==TAG_IT_HFIPRO)
        {
            if (startAddr>11) return -2;
            if (startAddr*4+nb>48) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=14;
        }
        else if (tagType==TAG_LRI64)
        {
            // LRI64 is counted in single bytes rather than blocks, so startAddr plus nb must stay
            // within 14; startAddr 10 allows at most nb 4. ReadLri64 likewise returns one byte per
            // address.
            if (startAddr>13) return -2;
            if (startAddr+nb>14) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=16;
        }
        else if (tagType==TAG_LRI2K)
        {
            if (startAddr>63) return -2;
            if (startAddr*4+nb>256) return -2;
            tempBuffer[4]=0;
            tempBuffer[5]=4;
            tempBuffer[7]=20;
        }
        else return -1;
        // Common header fields. The length counts every byte after index 2: 8 fixed bytes (3 to
        // 10) plus the payload, so nb 16 gives length 24 and a 27-byte frame.
        tempBuffer[0]=(byte)0xDE;
        tempBuffer[1]=(byte)((nb+8)/256);
        tempBuffer[2]=(byte)((nb+8)%256);
        tempBuffer[3]=(byte)0x82;
        tempBuffer[6]=(byte)0x00;
        // startAddr is sent as the byte given, after the type-specific range check above.
        tempBuffer[8]=startAddr;
        tempBuffer[9]=(byte)(nb/256);
        tempBuffer[10]=(byte)(nb%256);
        // Data must hold at least nb bytes, or arraycopy throws before anything is sent and before
        // raw mode has been switched on.
        System.arraycopy(Data, 0, tempBuffer, 11, nb);
        
        //Clear buffer (Data acquisition running)
        while (true)
        {
            // The drain writes after the assembled frame, at offset nb+11, so the request in bytes
            // 0 to nb+10 stays intact. Each pass waits about 100 ms, and the largest start offset
            // (267) plus 100 bytes fits inside tempBuffer.
            if ((read=read(tempBuffer,nb+11,100,100))<=0) break;
        }
        try {
            // Raw mode is enabled only after the frame is built and the drain finishes. A failure
            // returns -100 before anything is sent.
            obsaraService.setRawMode(true);
        } catch (android.os.RemoteException e) {
            return -100;
        }
        //Send Data
        val=write (tempBuffer, nb+11);
        // write passes on rawWrite's value, or -3 if the remote call throws. Any negative value is
        // reported as -3 without waiting for a reply.
        if (val<0)
        {
            retVal=-3;
        }
        else
        {	//wait for response
            // The reader gets up to 30 s to answer. The reply overwrites the start of the frame in
            // tempBuffer.
            read=read(tempBuffer,0,5,30000);
            if (read==5)
            {
                // Anything other than exactly five bytes, or five bytes differing from DE 00 02 82
                // 01, is reported as -3.
                if ((tempBuffer[0]!=(byte)0xDE) || 		//Header
                    (tempBuffer[1]!=(byte)0x00) || (tempBuffer[2]!=(byte)0x02) || //Len
                    (tempBuffer[3]!=(byte)0x82) || 		//Command
                    (tempBuffer[4]!=(byte)0x01))		//Write Status not accepted
                    retVal=-3;
            }
            else retVal=-3;
        }
        try {
            // Reached on every path that got past the raw-mode switch, so a failed send still
            // restores the mode. A failure here returns -101 even when the write itself succeeded.
            obsaraService.setRawMode(false);
        } catch (android.os.RemoteException e) {
            retVal = -101;
        }
        return retVal;
    }

    //------------------------------------------------------------------------------------------
    private int ReadAny(byte[] Data)
    {
        // Detects the tag in the field. It sends a request with type byte 0, reads a three-byte
        // header into tempBuffer[80..82], stores the ID length val at index 0 and reads the ID
        // into tempBuffer[1..val], then reads one type byte and maps it to a tag constant. On
        // success Data gets the length byte and the ID (1+val bytes) and the tag constant is
        // returned. Every failure instead flushes leftover input and returns 0, so the internal
        // negative codes never reach the caller.
        int retVal=0;
        int read=0;
        byte val=0;
        
        // Same ten-byte request layout as the typed readers: length 0x07 counts bytes 3 to 9, and
        // bytes 5 to 9 stay zero, with no tag type or address range.
        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = 0x00;
        tempBuffer[2] = 0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = 0x00;
        tempBuffer[5] = 0x00;
        tempBuffer[6] = 0x00;
        tempBuffer[7] = 0x00;
        tempBuffer[8] = 0x00;
        tempBuffer[9] = 0x00;
        if (write (tempBuffer, 10)<0)
        {
            retVal=-2;
        }
        else
        {
        //wait for response
            read=read(tempBuffer,80,3,5000);
            // The header goes to offset 80 so that the ID, written from index 1, does not land on
            // it. Bytes 80 and 81 are tested again after the ID arrives, which holds only while
            // the ID is shorter than 80 bytes. The 5 s wait here is shorter than the typed
            // readers' 30 s.
            if (read==3)
            {
                // Byte 80 must be 0 and byte 81 must be 1 or 4; otherwise the result is -4. These
                // two values decide below which table of type codes applies.
                if ((tempBuffer[80]!=(byte)0x00) ||
                    ((tempBuffer[81]!=(byte)0x01) && (tempBuffer[81]!=(byte)0x04)))
                    retVal=-4;
                else
                {
                    // val is both the ID length to read next and the count later copied into Data.
                    val=tempBuffer[82];
                    // Placing val at index 0 makes tempBuffer[0..val] exactly the length-prefixed
                    // ID that is later copied into Data.
                    tempBuffer[0]=val;
                    // A short ID (fewer than val bytes within 30 s) gives -5.
                    read=read(tempBuffer,1,val,30000);
                    if (read!=val) retVal=-5;
                    else
                    {
                        // The type byte lands right after the ID at index val+1, so with a 7-byte
                        // ID it sits at index 8.
                        read=read(tempBuffer,val+1,1,30000);
                        if (read!=1) retVal=-6;
                        else if ((tempBuffer[80]==(byte)0x00) && (tempBuffer[81]==(byte)0x01))
                        {
                            // With byte 81 equal to 1, type codes 1, 2 and 3 map to the Mifare
                            // constants. The extra read after each match pulls the rest of that
                            // tag's answer (10 or 59 bytes) into tempBuffer past the ID, where it
                            // is ignored, so it does not end up in the next call's input.
                            if (tempBuffer[val+1]==(byte)0x01) {read(tempBuffer,val+2,10,5000);retVal=TAG_MIFARE_ULTRALIGHT;}
                            else if (tempBuffer[val+1]==(byte)0x02) {read(tempBuffer,val+2,59,5000);retVal=TAG_MIFARE_1K;}
                            else if (tempBuffer[val+1]==(byte)0x03) {read(tempBuffer,val+2,59,5000);retVal=TAG_MIFARE_4K;}
                            else retVal=-7;
                        }
                        else if ((tempBuffer[80]==(byte)0x00) && (tempBuffer[81]==(byte)0x04))
                        {
                            // With byte 81 equal to 4, codes 0x07 to 0x14 are the same values that
                            // WriteTagData and the typed readers place in frame byte 7. LRI64
                            // trails 7 bytes and the others trail 10. Unknown codes give -8, and
                            // -9 results when neither header case holds any longer.
                            if (tempBuffer[val+1]==(byte)0x07) {read(tempBuffer,val+2,10,5000);retVal=TAG_ICODE_SLI;}
                            else if (tempBuffer[val+1]==(byte)0x08) {read(tempBuffer,val+2,10,5000);retVal=TAG_ICODE_SLIL;}
                            else if (tempBuffer[val+1]==(byte)0x09) {read(tempBuffer,val+2,10,5000);retVal=TAG_ICODE_SLIS;}
                            else if (tempBuffer[val+1]==(byte)0x0B) {read(tempBuffer,val+2,10,5000);retVal=TAG_IT_HFIPLUSINLAY;}
                            else if (tempBuffer[val+1]==(byte)0x0C) {read(tempBuffer,val+2,10,5000);retVal=TAG_IT_HFIPLUSCHIP;}
                            else if (tempBuffer[val+1]==(byte)0x0D) {read(tempBuffer,val+2,10,5000);retVal=TAG_IT_HFISTD;}
                            else if (tempBuffer[val+1]==(byte)0x0E) {read(tempBuffer,val+2,10,5000);retVal=TAG_IT_HFIPRO;}
                            else if (tempBuffer[val+1]==(byte)0x10) {read(tempBuffer,val+2,7,5000);retVal=TAG_LRI64;}
                            else if (tempBuffer[val+1]==(byte)0x14) {read(tempBuffer,val+2,10,5000);retVal=TAG_LRI2K;}
                            else retVal=-8;
                        }
                        else retVal=-9;
                    }
                }
            }
            else retVal=-3;
        }
        // Only the length byte and the ID are copied, so Data needs room for 1+val bytes.
        if (retVal>0) System.arraycopy(tempBuffer, 0, Data, 0, 1+val);
        else
        {
            // Failure path: up to 100 bytes arriving within about 5 s are swallowed to clear the
            // rest of the reply, and the result is forced to 0 whatever went wrong.
            read=read(tempBuffer,0,100,5000);
            retVal=0;
        }
        
        return retVal;
    }

    //------------------------------------------------------------------------------------------
    private int ReadMifareUltralight(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads Mifare Ultralight pages startAddr to stopAddr (0-15, -1 meaning 15). After a
        // header whose first two bytes are 0 and 1, the ID length goes into Data[0] and the ID
        // into Data[1..val]. The next byte must be type code 1, and then 4 bytes per page are
        // copied into Data from index 1+val. Errors are -1 range, -2 send, -3 header, -4 short ID,
        // -5 wrong type, -6 scan error and -7 no data.
        int retVal=0;
        int read=0;
        byte val=0;
        
        // -1 is the only accepted stopAddr above 15. A stopAddr below startAddr is not rejected;
        // it simply copies no pages.
        if ((startAddr>15)||((stopAddr>15)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=15;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x00;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x01;
            tempBuffer[8] = startAddr;
            // Byte 9 is fixed at 0x0F whatever stopAddr is, so stopAddr only limits how many page
            // records are copied below.
            tempBuffer[9] = 0x0F;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                // Up to 30 s for the three-byte header; the ID and every later part of the reply
                // follow on the same stream.
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x01))		//Scan ID
                        retVal=-3;
                    else
                    {
                        // The ID is read straight into Data after its length byte, so Data needs
                        // room for 1+val ID bytes plus 4 bytes per requested page.
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            // The byte after the ID must be 1, the Ultralight code sent in frame
                            // byte 7. Any other value, or no byte at all, gives -5.
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=1)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                // These five bytes are the first page record. The reply is
                                // rejected if fewer arrive, or if they are exactly DE 00 02 81 00,
                                // the pattern every typed reader treats as a failed scan.
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    // Another 75 bytes complete 16 records of 5 bytes in
                                    // tempBuffer[0..79]. This check only requires that something
                                    // arrived.
                                    read=read(tempBuffer,5,75,30000);
                                    if (read<=0)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        // Record i starts at i*5, and its 4 data bytes start at
                                        // 1+i*5; records are counted from startAddr, matching
                                        // frame byte 8. With startAddr 2 and stopAddr 4, sources
                                        // 1, 6 and 11 go to Data[1+val], Data[5+val] and
                                        // Data[9+val].
                                        for (byte i=0; i<=stopAddr-startAddr; i++)
                                            System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+i*4, 4);
                                        // Reads and ignores five more bytes (up to 5 s) that close
                                        // the reply, keeping them out of the next call's input.
                                        read(tempBuffer,0,5,5000);
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }

    //------------------------------------------------------------------------------------------
    private int ReadMifare1K(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads Mifare 1K sectors startAddr to stopAddr (0-15, -1 meaning 15), using the same
        // header, ID and type-byte handshake as the Ultralight reader but expecting type code 2.
        // Each sector then arrives as a 54-byte record holding three 16-byte blocks, appended to
        // Data after the ID at 48 bytes per sector. A failed sector stops the loop with -6 or -7,
        // and the sectors already copied stay in Data.
        int retVal=0;
        int read=0;
        byte val=0;
        // Running offset into the memory part of Data. It grows by 16 per block, so sector k of
        // the range starts at 48*k.
        int block=0;
        
        if ((startAddr>15)||((stopAddr>15)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=15;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x00;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x02;
            tempBuffer[8] = startAddr;
            // Unlike the Ultralight request, the real stopAddr is sent, and the loop below expects
            // exactly stopAddr-startAddr+1 sector records.
            tempBuffer[9] = stopAddr;
            
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {
                //wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x01))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            // The type byte must be 2, the value sent in frame byte 7.
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=2)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                // One pass per requested sector: a five-byte start checked against
                                // the scan-error pattern, then 49 more bytes within 1 s.
                                for (int i=0;i<=stopAddr-startAddr; i++)
                                {
                                    read=read(tempBuffer,0,5,30000);
                                    if ((read!=5) ||
                                        (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                        (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                        (tempBuffer[4] == 0x00))
                                    {
                                        retVal=-6;break;	//Error in scan 
                                    }
                                    else
                                    {
                                        // 5 + 49 = 54 bytes per sector, holding three 18-byte
                                        // slots whose 16 data bytes start at 2, 20 and 38
                                        // (2+j*18).
                                        read=read(tempBuffer,5,49,1000);
                                        if (read==49)
                                        {
                                           for (int j=0; j<3; j++)
                                           {
                                                // For the second sector of a range (block 48 on
                                                // entry), its blocks go to Data[val+49],
                                                // Data[val+65] and Data[val+81].
                                                System.arraycopy(tempBuffer, 2+j*18, Data, val+1+block, 16);
                                                block+=16;
                                            }
                                        }
                                        else
                                        {
                                            retVal=-7;break;	//Error acquiring data
                                        }
                                    }
                                }
                                // Runs after the loop whether it finished or broke, reading and
                                // ignoring five closing bytes. Data needs
                                // 1+val+48*(stopAddr-startAddr+1) bytes, which is 769+val for the
                                // whole card.
                                read(tempBuffer,0,5,5000);
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        
        return retVal;
     }

    //------------------------------------------------------------------------------------------
    private int ReadMifare4K(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads Mifare 4K sectors 0-39 (-1 meaning 39), expecting type code 3. Sectors below 32
        // arrive as 54-byte records with three 16-byte blocks, and sectors 32 and up arrive as
        // 270-byte records with fifteen. The range is therefore split into nb32sector small and
        // nb16sector large sectors, read in that order. Data receives the ID, then 48 bytes per
        // small sector and 240 bytes per large sector.
        int retVal=0;
        int read=0;
        byte val=0;
        int block=0;
        // Number of requested sectors in 0-31, each three 16-byte blocks.
        int nb32sector=0;
        // Number of requested sectors in 32-39, each fifteen 16-byte blocks.
        int nb16sector=0;
        
        if ((startAddr>39)||((stopAddr>39)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=39;
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x00;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x03;
            tempBuffer[8] = startAddr;
            tempBuffer[9] = stopAddr;
            // Splits the range at sector 31. Start 30 and stop 34 give nb32sector = 31-30+1 = 2
            // and nb16sector = 34-31 = 3 (sectors 32 to 34).
            if (startAddr<32) nb32sector=Math.min(stopAddr,31)-startAddr+1;
            if (stopAddr>31) 
            {
               // For stop 39 both branches give 8. A start above 32 removes the skipped large
               // sectors, so start 34 and stop 39 give 8-2 = 6.
               if (stopAddr!=39) nb16sector=stopAddr-31;
               else nb16sector=8;
               if (startAddr>32) nb16sector-=(startAddr-32);
            }
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x01))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=3)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                // Small-sector pass, with the same per-sector steps and 54-byte
                                // record as ReadMifare1K.
                                for (int i=0; i<nb32sector; i++)
                                {
                                    read=read(tempBuffer,0,5,30000);
                                    if ((read!=5) ||
                                        (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                        (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                        (tempBuffer[4] == 0x00))
                                    {
                                        retVal=-6;break;	//Error in Scan
                                    }
                                    else
                                    {
                                        read=read(tempBuffer,5,49,1000);
                                        if (read==49)
                                        {
                                           for (int j=0; j<3; j++)
                                           {
                                                System.arraycopy(tempBuffer, 2+j*18, Data, val+1+block, 16);
                                                block+=16;
                                            }
                                        }
                                        else
                                        {	//Error aquiring Data
                                            retVal=-7;break;	
                                        }
                                    }
                                }
                                // Large sectors are placed right after the small ones, at
                                // 48*nb32sector, so with two small sectors the first large one
                                // starts 96 bytes after the ID.
                                block=48*nb32sector;
                                for (int i=0; i<nb16sector; i++)
                                {
                                    read=read(tempBuffer,0,5,30000);
                                    if ((read!=5) ||
                                        (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                        (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                        (tempBuffer[4] == 0x00))
                                    {
                                        retVal=-8;break;	//Error in Scan
                                    }
                                    else
                                    {
                                        // 5 + 265 = 270 bytes make fifteen 18-byte slots whose
                                        // data start at 2+j*18, the last at 254, giving 240 bytes
                                        // per sector. The wait here is 3 s instead of 1 s.
                                        read=read(tempBuffer,5,265,3000);
                                        if (read==265)
                                        {
                                           for (int j=0; j<15; j++)
                                           {
                                                System.arraycopy(tempBuffer, 2+j*18, Data, val+1+block, 16);
                                                block+=16;
                                            }
                                        }
                                        else
                                        {	//Error aquiring Data
                                            retVal=-9;break;	
                                        }
                                    }
                                }
                                // Closing five-byte read, done after both loops. Data needs
                                // 1+val+48*nb32sector+240*nb16sector bytes, which is 3457+val for
                                // the whole card.
                                read(tempBuffer,0,5,5000);
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        
        return retVal;
    }

    //------------------------------------------------------------------------------------------
    private int ReadICodeSli(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads ICODE SLI blocks startAddr to stopAddr (0-27, -1 meaning 27) with family byte 4
        // and type code 7. Request bytes 8 and 9 are fixed at 0 and 0xFF instead of the requested
        // range, so the parser expects all 28 block records. startAddr and stopAddr only choose
        // which 4-byte blocks are copied into Data after the ID, so Data needs
        // 1+val+4*(stopAddr-startAddr+1) bytes. Records are either 5 or 6 bytes long, and the size
        // is inferred from how many bytes arrive after the first 140.
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>27)||((stopAddr>27)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=27;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x07;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {
                //wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=7)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    // 135 bytes after the first five make 140 = 28 records of 5
                                    // bytes; anything short of that gives -7.
                                    read=read(tempBuffer,5,135,1000);
                                    if (read!=135)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        // Up to 28 more bytes are read within 1 s. Exactly 28
                                        // means 168 = 28 x 6, so records are 6 bytes and block i
                                        // sits at 2+i*6 (block 3 at 20). Exactly 5 are taken as
                                        // the closing bytes, and any other count keeps the 5-byte
                                        // layout.
                                        read=read(tempBuffer,140,28,1000);
                                        if (read!=28)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // In the 5-byte layout block i's data sit at 1+i*5, so
                                            // blocks 3 and 4 come from 16 and 21 and land at
                                            // Data[1+val] and Data[5+val].
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        // Skipped only when the five extra bytes were already
                                        // taken as the closing bytes; otherwise five more are read
                                        // and ignored.
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadICodeSlil(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Same flow as ReadICodeSli for ICODE SLIL: blocks 0-7 (-1 meaning 7), type code 8, and
        // the fixed 0 to 0xFF request. 5+35 = 40 bytes hold 8 five-byte records, and exactly 8
        // extra bytes make 48 = 8 x 6 for the 6-byte layout.
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>7)||((stopAddr>7)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=7;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x08;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=8)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,35,1000);
                                    if (read!=35)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,40,8,1000);
                                        if (read!=8)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // Block 7 sits at 36 in the 5-byte layout, or at 44 in
                                            // the 6-byte layout, whose last data byte is 47 of the
                                            // 48 read.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                             //stop the reading
                                           read(tempBuffer,0,5,5000);
                                        }
                                   }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadICodeSlis(byte startAddr, byte stopAddr, byte[] Data)
    {
        // ICODE SLIS version of the same flow: blocks 0-39 (-1 meaning 39) and type code 9. 5+195
        // = 200 bytes hold 40 five-byte records, and 40 extra bytes make 240 = 40 x 6.
        int retVal=0;
        int read=0;
        byte val=0;

        if ((startAddr>39)||((stopAddr>39)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=39;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x09;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=9)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,195,1000);
                                    if (read!=195)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,200,40,1000);
                                        if (read!=40)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // Block 39 is read from 196 in the 5-byte layout, or
                                            // from 236 in the 6-byte layout; both end inside the
                                            // 200 or 240 bytes read.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadHfiPlusInlay(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Same flow for TAG_IT_HFIPLUSINLAY: blocks 0-63 and type code 11 (0x0B). 5+315 = 320
        // bytes hold 64 five-byte records, and 64 extra bytes make 384 = 64 x 6, the widest layout
        // parsed here.
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>63)||((stopAddr>63)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=63;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x0B;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=11)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,315,1000);
                                    if (read!=315)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,320,64,1000);
                                        if (read!=64)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // The full range 0-63 fills 256 bytes of Data after
                                            // the ID, matching WriteTagData's limit for this type.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadHfiPlusChip(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Identical to ReadHfiPlusInlay except that frame byte 7 and the expected type byte are 12
        // (0x0C).
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>63)||((stopAddr>63)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=63;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x0C;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=12)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,315,1000);
                                    if (read!=315)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,320,64,1000);
                                        if (read!=64)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // Same arithmetic as the inlay reader: block 63 is at
                                            // 316 in the 5-byte layout or at 380 in the 6-byte
                                            // layout.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadHfiStd(byte startAddr, byte stopAddr, byte[] Data)
    {
        // TAG_IT_HFISTD version of the same flow: blocks 0-10 and type code 13 (0x0D). 5+50 = 55
        // bytes hold 11 five-byte records, and 11 extra bytes make 66 = 11 x 6.
        int retVal=0;
        int read=0;
        byte val=0;

        if ((startAddr>10)||((stopAddr>10)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=10;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x0D;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=13)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,50,1000);
                                    if (read!=50)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,55,11,1000);
                                        if (read!=11)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // Block 10 sits at 51 (5-byte layout) or 62 (6-byte
                                            // layout). The full range gives 44 bytes after the ID,
                                            // matching WriteTagData's limit for this type.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private int ReadHfiPro(byte startAddr, byte stopAddr, byte[] Data)
    {
        // TAG_IT_HFIPRO version of the same flow: blocks 0-11 and type code 14 (0x0E). 5+55 = 60
        // bytes hold 12 five-byte records, and 12 extra bytes make 72 = 12 x 6.
        int retVal=0;
        int read=0;
        byte val=0;

        if ((startAddr>11)||((stopAddr>11)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=11;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x0E;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=14)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,55,1000);
                                    if (read!=55)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        boolean toBeStopped=false;
                                        read=read(tempBuffer,60,12,1000);
                                        if (read!=12)
                                        {
											//The data are arranged 5 by 5 because they can be space between data 0 if
											//data 0 is not selected (only acquired if requested)
                                            if (read==5) toBeStopped=true;
                                            // The full range yields 48 bytes, the same capacity
                                            // WriteTagData allows for this type.
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        else 
                                        {
											//The data are arranged 6 by 6 because they were already some space between data 0
                                            for (int i=startAddr; i<=stopAddr; i++)
                                                System.arraycopy(tempBuffer, 2+i*6, Data, 1+val+(i-startAddr)*4, 4);
                                        }
                                        if (!toBeStopped)
                                        {
                                            //stop the reading
                                            read(tempBuffer,0,5,5000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }

    //-----------------------------------------------------------------------------------------
    private int ReadLri64(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads LRI64 addresses 0-13 (-1 meaning 13) at one byte per address, expecting family
        // byte 4 and type code 16 (0x10). Unlike the other family-4 readers, request bytes 5 and 6
        // are 0x00 and 0x1E. After the first five bytes come 23 more, 28 in all, read as 14
        // two-byte records.
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>13)||((stopAddr>13)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=13;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x00;
            tempBuffer[6] = 0x1E;
            tempBuffer[7] = 0x10;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;

            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=16)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    // This check only requires that at least one byte arrives
                                    // within 30 s.
                                    read=read(tempBuffer,5,23,30000);
                                    if (read<=0)
                                    {
                                        retVal=-7;
                                    }
                                    else 
                                    {
                                        // Address i's byte is at 1+i*2, so start 2 and stop 3 copy
                                        // tempBuffer[5] and tempBuffer[7] into Data[1+val] and
                                        // Data[2+val].
                                        for (byte i=startAddr; i<=stopAddr; i++)
                                            Data[1+val+i-startAddr]=tempBuffer[1+i*2];
                                        // Reads and ignores the five closing bytes.
                                        read(tempBuffer,0,5,5000);
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        return retVal;
    }

    //--------------------------------------------------------------------------------------------
    private int ReadLri2K(byte startAddr, byte stopAddr, byte[] Data)
    {
        // Reads LRI2K blocks 0-63 (-1 meaning 63) with type code 20 (0x14) and the same fixed 0 to
        // 0xFF request. Only the 5-byte record layout is handled: 5+315 = 320 bytes make 64
        // records. There is no probe for 6-byte records, so the closing five bytes are always read
        // afterwards.
        int retVal=0;
        int read=0;
        byte val=0;
        
        if ((startAddr>63)||((stopAddr>63)&&(stopAddr!=-1)))
        {
            retVal=-1;
        }
        else
        {
            if (stopAddr==-1) stopAddr=63;
            
            tempBuffer[0] = (byte)0xDE;
            tempBuffer[1] = 0x00;
            tempBuffer[2] = 0x07;
            tempBuffer[3] = (byte)0x81;
            tempBuffer[4] = 0x00;
            tempBuffer[5] = 0x04;
            tempBuffer[6] = 0x00;
            tempBuffer[7] = 0x14;
            tempBuffer[8] = 0x00;
            tempBuffer[9] = (byte)0xFF;
            if (write (tempBuffer, 10)<0)
            {
                retVal=-2;
            }
            else
            {	//wait for response
                read=read(tempBuffer,0,3,30000);
                if (read==3)
                {
                    if ((tempBuffer[0]!=(byte)0x00)||		//Multi
                        (tempBuffer[1]!=(byte)0x04))		//Scan ID
                        retVal=-3;
                    else
                    {
                        val=tempBuffer[2];
                        Data[0]=val;
                        read=read(Data,1,val,30000);
                        if (read!=val) retVal=-4;
                        else
                        {
                            read=read(tempBuffer,0,1,30000);
                            if (read!=1) retVal=-5;
                            else if (tempBuffer[0]!=20)
                            {
                                retVal=-5;
                            }
                            else
                            {
                                read=read(tempBuffer,0,5,30000);
                                if ((read!=5) ||
                                    (tempBuffer[0] == (byte)0xDE) && (tempBuffer[1] == 0x00) &&
                                    (tempBuffer[2] == 0x02) && (tempBuffer[3] == (byte)0x81) &&
                                    (tempBuffer[4] == 0x00))
                                    retVal=-6;
                                else
                                {
                                    read=read(tempBuffer,5,315,1000);
                                    if (read!=315)
                                    {
                                        retVal=-7;
                                    }
                                    else
                                    {
                                        //The data are arranged 5 by 5 because they are not space between data 0
                                        for (int i=startAddr; i<=stopAddr; i++)
                                            System.arraycopy(tempBuffer, 1+i*5, Data, 1+val+(i-startAddr)*4, 4);
                                        // Reads and ignores the five closing bytes. Data needs
                                        // 1+val+4*(stopAddr-startAddr+1) bytes, which is 257+val
                                        // for the full range.
                                        read(tempBuffer,0,5,5000);
                                    }
                                }
                            }
                        }
                    }
                }
                else retVal=-3;
            }
        }
        
        return retVal;
    }

    //-----------------------------------------------------------------------------------------
    public void onReceivedData(byte[] receivedData)
    {
        // Entry point for bytes coming from the reader. The whole chunk is appended under the
        // object's lock, the same lock read() takes to remove bytes, so appends and removals never
        // interleave. A chunk that does not fit is dropped whole.
        synchronized(this)
        {
            putBytes(receivedData,receivedData.length);
        }
    }

    //-----------------------------------------------------------------------------------------
    private int read(byte[] buffer, int offset, int length, int maxWaitms)
    {
        // Returns 0 for a bad range without waiting, and -1 if nothing is queued once the wait
        // ends. Otherwise it returns the number of bytes moved into buffer from offset, which may
        // be fewer than length when the deadline passes first. Callers tell a full read from a
        // partial one only by comparing the return value with length.
        if ((length<0) || (offset<0) || (offset>buffer.length-length))
        {
            return 0;
        }

        // The deadline is origTime+maxWaitms, but the queue is checked only every 200 ms, so the
        // wait can overrun: with maxWaitms 300 the checks fall near 0, 200 and 400 ms.
        long origTime=System.currentTimeMillis();

        // Stops waiting as soon as length bytes are queued; if they are already there, no sleep
        // happens at all.
        while ((bufferedDataSize < length) && ((System.currentTimeMillis() < origTime+maxWaitms))) 
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and stops waiting. While the flag is set, every
                // later sleep throws at once, so later reads return whatever is queued without
                // waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }

        synchronized(this)
        {
            int lengthRead;

            // -1 rather than 0 signals an empty queue, and that value is what ends the drain loops
            // in ReadTagData and WriteTagData.
            if (bufferedDataSize==0)
            {
                lengthRead=-1;
            }
            else
            {
                // Takes what is available up to length: with 30 bytes queued and length 49, it
                // returns 30 and leaves the queue empty.
                lengthRead=Math.min(bufferedDataSize,length);

                // Multi-byte and single-byte reads both remove from the front of the queue and
                // shift the remainder down.
                if (lengthRead>1)
                {
                    getBytes(buffer, offset, lengthRead);
                }
                else
                {
                    buffer[offset]=getByte();
                }
            }
            return(lengthRead);
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    private int write(byte[] buffer, int length)
    {
        // Returns rawWrite's result, or -3 when the remote call throws; callers only test whether
        // the value is negative.
        int retVal=-3;
        try {
            retVal=obsaraService.rawWrite(buffer, 0, length);
        } catch (android.os.RemoteException e) {
        }
        return retVal;
    }
    
    //-----------------------------------------------------------------------------------------
    private void putBytes(byte[] buffer, int length)
    {
       // All or nothing: with 3590 bytes queued, a 20-byte chunk is discarded entirely and nothing
       // reports the loss. Called with the lock held.
       if (length<=(intBuffer.length-bufferedDataSize))
            {
                System.arraycopy(buffer, 0, intBuffer, bufferedDataSize, length);
                bufferedDataSize+=length;
    	    }
    }

    //-----------------------------------------------------------------------------------------
    private byte getByte()
    {
        // Removes the front byte and shifts the rest down by one. It is only called with the lock
        // held and at least one byte queued.
        byte c = intBuffer[0];
        bufferedDataSize--;
        System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);
        return c;
    }

    //-----------------------------------------------------------------------------------------
    private void getBytes(byte[] buffer, int offset, int length)
    {
       // Copies the first length bytes out and moves the remaining bufferedDataSize-length bytes
       // to the front. read() holds the lock and ensures length does not exceed the queue size.
       System.arraycopy(intBuffer, 0, buffer, offset, length);
       bufferedDataSize -= length;
       System.arraycopy(intBuffer, length, intBuffer, 0, bufferedDataSize);
    }
    
}
