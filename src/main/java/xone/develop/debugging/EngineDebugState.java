/*
 * Integer codes for whether script or Xone code is running or stopped at a break.
 */
package xone.develop.debugging;

public class EngineDebugState {
	public static final int	ScriptCodeRunning = 0;
	public static final int ScriptCodeBreak = 1;
	public static final int XoneCodeRunning = 2;
	public static final int XoneCodeBreak = 3;
	public static final int Running = 4;
}
