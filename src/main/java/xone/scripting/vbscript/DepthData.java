package xone.scripting.vbscript;

/**
 * Parse depth handed to VbsParser.CheckDepth, which returns the updated depth in it.
 */
class DepthData {
	int m_depth;
	boolean m_next;
	int m_prio;
}
