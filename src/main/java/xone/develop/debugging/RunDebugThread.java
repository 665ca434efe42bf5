/*
 * Adapts an IDebuggingProcess to Runnable, so a Thread can run its DebuggingThread method.
 */
package xone.develop.debugging;

import xone.interfaces.IDebuggingProcess;

public class RunDebugThread implements Runnable {
	private IDebuggingProcess m_process;
	
	public RunDebugThread(IDebuggingProcess Host) {
		m_process = Host;
	}

	
	public void run() {
		m_process.DebuggingThread();
	}
}
