/*
 * Supplies the method that RunDebugThread calls when its thread runs.
 */
package xone.interfaces;

public interface IDebuggingProcess {
	void DebuggingThread();
}
