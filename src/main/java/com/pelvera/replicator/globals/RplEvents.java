/*
 * Value object for replication progress notifications. It carries a type code from the
 * EVENT_REPLICA_* constants, the application descriptor involved, and either incoming and outgoing
 * operation counts or an error message, depending on which constructor is used. The static
 * identifiers and eventRPL are shared tags for these notifications, and eventRPL's toString gives
 * a readable name. Unset fields keep their defaults: type 0, an empty error message, zero counts
 * and a null application.
 */
package com.pelvera.replicator.globals;

import com.pelvera.replicator.XOneApplicationDescriptor;

public class RplEvents {
	public static final int EVENT_REPLICA_STARTING = 1;
	public static final int EVENT_REPLICA_STARTED = 2;
	public static final int EVENT_REPLICA_ENDED = 3;
	public static final int EVENT_REPLICA_CONNECTING = 4;
	public static final int EVENT_REPLICA_LOGON = 5;
	public static final int EVENT_REPLICA_RECEIVING = 6;
	public static final int EVENT_REPLICA_SENDING= 7;
	
	public static final long EVNT_SOURCE_RPL = 8183855953035343004L;
	public static final long EVENT_ID_RPL = 6185487851524711059L;

	/**
	 * An anonymous object used as a single shared tag, so only its identity and its text matter.
	 */
	public static final Object eventRPL = new Object(){
		public String toString(){
			return "Replicator notification Event";
		}
	};
	
	XOneApplicationDescriptor _currentApp;
	int _eventType = 0;
	String _errormessage = "";
	int _opout;
	int _opin;
	public RplEvents(int eventType) {
		_eventType = eventType;
	}
	public RplEvents(int eventType, XOneApplicationDescriptor currapp,
			int opin, int opout) {
		_eventType = eventType;
		_currentApp = currapp;
		_opin = opin;
		_opout = opout;
	}	
	
	public RplEvents(int eventType, XOneApplicationDescriptor currapp, String errormessage) {
		_eventType = eventType;
		_currentApp = currapp;
		_errormessage = errormessage;
	}
	public int getEventType() {
		return _eventType;
	}
	public void setEventType(int eventType) {
		_eventType = eventType;
	}
	public XOneApplicationDescriptor getCurrentApp() {
		return _currentApp;
	}
	public void setCurrentApp(XOneApplicationDescriptor currentApp) {
		_currentApp = currentApp;
	}
	
}
