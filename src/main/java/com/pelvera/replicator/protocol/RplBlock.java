package com.pelvera.replicator.protocol;

import java.util.Hashtable;

/**
 * One operation of a block received in block mode (RRSB/RRBOK). RplCommand.readBlock fills it
 * from the block bytes and RplService queues and runs it.
 */
public class RplBlock {
	/** Operation index in the server queue; the last one is sent back as lid/ldmid. */
	public int m_nIDX;
	/** SQL statement to run locally. */
	public String m_nSQL;
	/** ROWIDs of the referenced rows, as unSerializeMap reads them. */
	public Hashtable<String, String> m_hMapInfo;
	/** Operation id, sent back as loid/ldoid. */
	public String m_OID;
	public int m_PMAP;
	public int m_nDMIDPR;
	/** Bit 0 of the operation options. */
	public boolean m_bDMID;

	public RplBlock() {
		m_nIDX = 0;
		m_nSQL = "";
		m_hMapInfo = new Hashtable<String, String>();
		m_OID = "";
		m_PMAP = 0;
		m_nDMIDPR = 0;
		m_bDMID = false;
	}
}
