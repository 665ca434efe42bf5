/*
 * Holds an alive flag, which starts false, and an RplTask reference behind plain getters and
 * setters, with no synchronization.
 */
package com.pelvera.replicator;

public class RplApplicationOld  {
	private Boolean _isAlive;
	private RplTask m_replicator;

	public RplApplicationOld() {
		setisAlive(false);
	}

	public void setisAlive(Boolean bVal) {
		_isAlive = bVal; 
	}
	
	public Boolean getisAlive() {
		return _isAlive; 
	}
	
	public void setReplicatorTask(RplTask replicator) {
		m_replicator = replicator;
	}
	
	public RplTask getReplicatorTask() {
		return m_replicator;
	}
}
