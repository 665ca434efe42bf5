/*
 * Debugger hooks for instruction and scope notifications, checking and adding breakpoints, break
 * requests and status flags.
 */
package xone.interfaces;

public interface IDebugger {
	void InstructionCompleted();
	void InstructionReady();
	void ScopeChanged();
	boolean CheckBreakpoint(String moduleName, int line);
	void AddBreakpoint(String moduleName, int line);
	void Break(boolean wait);
	boolean getBreakPending();
	boolean getPropagateBreak();
	boolean getCodeChanged();
}
