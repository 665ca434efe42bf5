/*
 * Host-side debugging entry that processes commands on byte arrays and can start, stop and sync.
 */
package xone.interfaces;

public interface IXoneDebuggingHost {
	byte[] ProcessDebuggingCommand(int commandId, byte[] parms);
	boolean SyncExecution();
	boolean StartDebugging();
	boolean StopDebugging();
}
