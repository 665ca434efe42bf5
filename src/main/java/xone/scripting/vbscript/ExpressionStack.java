/*
 * A Vector used as a stack of expression items, with the top at the highest index; pop and peek
 * return null when it is empty.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class ExpressionStack extends Vector<ExpressionItem>
{
	private static final long serialVersionUID = 1L;

	public void push(ExpressionItem Item)
	{
		this.addElement(Item);
	}
	
	public ExpressionItem pop()
	{
		ExpressionItem item;
		if (this.size() == 0)
		{
			item = null;
		}
		else
		{
			item = this.elementAt(this.size() - 1);
			this.removeElementAt(this.size() - 1);
		}
		return item;
	}
	
	public ExpressionItem peek()
	{
		return this.size() > 0 ? this.elementAt(this.size() - 1) : null;
	}

	public void CopyAndReverse(Vector<ExpressionItem> Target)
	{
		// Target is cleared first and then filled from bottom to top, so its first element is the
		// stack's bottom.
		Target.removeAllElements();
		
		for (int i = 0; i < this.size(); i++)
		{
			Target.addElement(this.elementAt(i));
		}
	}
}
