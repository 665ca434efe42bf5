/*
 * Vector of evaluation scopes, with count and get as names for size and elementAt.
 */
package xone.runtime.core;

import java.util.Vector;

public class XoneScopeList extends Vector<EvalScope>{

	private static final long serialVersionUID = 1L;

	public int count()
    {
        return size();
    }

    @Override
    public EvalScope get(int Index)
    {
        return super.elementAt(Index);
    }

}
