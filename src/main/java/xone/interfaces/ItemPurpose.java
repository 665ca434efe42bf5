/*
 * Codes telling whether an item is used for assignment or for evaluation.
 */
package xone.interfaces;

public class ItemPurpose {
	public static int	ITEM_PURPOSE_ASSIGN = 0;
	public static int ITEM_PURPOSE_EVAL = 1;

}
