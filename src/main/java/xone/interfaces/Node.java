/*
 * Base node carrying a source code line, and setCodeLine ignores negative values.
 */
package xone.interfaces;

public abstract class Node {
	
	protected int codeLine;
	
	public int getCodeLine() {
		return codeLine;
	}
	public void setCodeLine(int value) {
		if (value >= 0)
			codeLine = value;
	}

	public Node(int CodeLine) {
		codeLine = CodeLine;
	}

}
