/*
 * Array variable declaration: it records the dimension count through VbsVar and, when built from a
 * size list, a copy of each size.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class VbsDefArray extends VbsVar
{
	/**
	 * Null when constructed from a dimension count only; VbsDim then declares the array without
	 * sizes.
	 */
	protected Integer[] sizes;

	public VbsDefArray(String Name, int Dimensions, int CodeLine)
	{
		super(Dimensions, Name, CodeLine);
	}

	public VbsDefArray(String Name, Vector<Integer> Sizes, int CodeLine)
	{
		super(Sizes.size(), Name, CodeLine);
		sizes = new Integer[Sizes.size()];
		Sizes.copyInto(sizes);
	}

	public Integer[] getDimensions()
	{
		return sizes;
	}
}
