/*
 * Evaluates boolean condition formulas against the fields of one host data object. A formula is
 * split into terms such as field=value, separated by spaces. ChkMarkPos locates each term's
 * operator and EvalCondition compares the two sides. The term results are folded left to right
 * through and/or connectives, with no precedence between them. Any failure leaves the caller's
 * default in place.
 */
package com.pelvera.formula;

import android.text.TextUtils;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneObjConditionEvaluator {
    /**
     * Host object whose fields supply the left-hand values. It is set once by the constructor and
     * read on every evaluation.
     */
    private XoneDataObject m_obj;
    
    /**
     * Result of an operator search: pos is the index where the operator starts, or 0 when none is
     * found, and sOper is the operator text or null.
     */
    public class chkpos {
        public int pos;
        public String sOper;
    }
	
	// Locates the first comparison operator (built from "=<>!") in Value
	private chkpos ChkMarkPos(int StartIndex, String Value, boolean aCreateOper) {
		int i, j, nLenValue, nLenArr, nOut;
		nOut = 0;
		chkpos ck = new chkpos();
		ck.sOper = null;
		ck.pos = 0;
		String stmp = Value;
		nLenValue = stmp.length();
		nLenArr = "=<>!".length();
		for (i = 0; i < nLenValue; i++) {
			for (j = 0; j < nLenArr; j++) {
				if (stmp.charAt(i) == "=<>!".charAt(j)) {
					nOut = i;
					StringBuilder sOper = new StringBuilder(Character.toString("=<>!".charAt(j)));
					int k = 1;
					stmp.substring(i + k, i + k + 1);
					// Extends the operator over each following character that is also an operator
					// character, so "<>", "<=" and "!=" are captured whole; for "a<=5" the run
					// starts at index 1 and yields "<=".
					for ("=<>!".indexOf(stmp.substring(i + k, i + k + 1),0); ("=<>!".indexOf(stmp.substring(i + k, i + k + 1),0)) >= 0; k++) {
						sOper.append( "=<>!".charAt(("=<>!".indexOf(stmp.substring(i + k, i + k + 1),0))));
						stmp.substring(i + k, i + k + 1);
					}
					// Callers that only test whether an operator is present pass false and get
					// just the position.
					if(!aCreateOper)
						ck.sOper = null;
					else
						ck.sOper = sOper.toString();
					ck.pos = nOut;
					return ck;
				}
			}
		}

		// When no operator is found, pos stays 0, the same value as an operator at index 0, and
		// callers treat both as no condition.
		ck.pos = nOut;
		ck.sOper = null;
		return ck;
	}
	
	/**
	 * Compares v1 and v2 with the operator Find, numerically if both parse as int and otherwise
	 * with case-sensitive String.compareTo. So "10">"9" is true, but "10a">"9" is false because
	 * '1' sorts before '9'. An unrecognised operator such as "==" returns true.
	 */
	private boolean EvalCondition(String Find, String v1, String v2) {
		boolean Result, bNumbers;
		int nv1, nv2;
		Result = true;
		bNumbers = false;
		nv1 = 0;
		nv2 = 0;
		try {
			nv1 = Integer.parseInt(v1);
			nv2 = Integer.parseInt(v2);
			bNumbers = true;
		} catch (NumberFormatException e) {}
		if ("=".equals(Find)) {
			if (bNumbers)
				Result = !(nv1 != nv2);
			else
				Result = v1.equals(v2);
		} else if (">".equals(Find)) {
			if (bNumbers)
				Result = !(nv1 <= nv2);
			else
				Result = !(v1.compareTo(v2) <= 0);
		} else if ("<".equals(Find)) {
			if (bNumbers)
				Result = !(nv1 >= nv2);
			else
				Result = !(v1.compareTo(v2) >= 0);
		} else if (">=".equals(Find)) {
			if (bNumbers)
				Result = !(nv1 < nv2);
			else
				Result = !(v1.compareTo(v2) <= 0 && !v1.equals(v2));
		} else if ("<=".equals(Find)) {
			if (bNumbers)
				Result = !(nv1 > nv2);
			else
				Result = !(v1.compareTo(v2) >= 0 && !v1.equals(v2));
		} else if ( "<>".equals(Find) || "!=".equals(Find) ) {
			if (bNumbers)
				Result = !(nv1 == nv2);
			else
				Result = !v1.equals(v2);
		}
		return Result;
	}	
	
	public XoneObjConditionEvaluator(XoneDataObject HostObject) {
		m_obj = HostObject;
	}
	
	/**
	 * Reads the formula from the node's item property; for "group" the owner collection's group
	 * property replaces it. If it is still empty and the node is not "prop", the "button" node is
	 * tried. Exceptions leave aDefault unchanged.
	 */
	public boolean EvaluateConditionFormula(String NodeName, String ItemName, String FormulaField, boolean aDefault) {
		try {
			String szFormula = m_obj.NodePropertyValue(NodeName, ItemName, FormulaField);
			if (NodeName.equals("group")) {
				szFormula = m_obj.getOwnerCollection().GroupPropertyValue(ItemName, FormulaField);
			}
			if(TextUtils.isEmpty(szFormula) && !"prop".equals(NodeName))
				szFormula = m_obj.NodePropertyValue("button", ItemName, FormulaField);

			aDefault = EvaluateConditionFormula(szFormula, aDefault);
		} catch (Exception e) {
		}		
	    return aDefault;
	}

	public boolean EvaluateConditionFormula(String szFormula, boolean aDefault) {
		try {
			if (!TextUtils.isEmpty(szFormula)) {
				int n, nEqual, nspc;
				chkpos ck;
				String sTmp, sOper, st1, st2, sLowerOper, v1;
				boolean bEval;
				Object vl;
				bEval = aDefault;
				sOper = null;
				ck = ChkMarkPos(0, szFormula, false);
				// A pos of 0 means no operator, or one at the very start; the formula is then
				// skipped and aDefault is returned.
				if (ck.pos != 0) {
					sTmp = szFormula.trim();
					// Each term is "field<oper>value", joined by "and"/"or"
					while (sTmp != null && sTmp.length() > 0) {
						// A term ends at the first space, so a term cannot contain spaces; quotes
						// around values are stripped below.
						n = sTmp.indexOf(" ");
						if (n < 0)
							n = sTmp.length();
						ck = ChkMarkPos(n, sTmp, true);
						nEqual = ck.pos;
						st1 = sTmp.substring(0, nEqual).trim();
						// For "status='A' and qty>0", n is 10, the operator is at index 6, st1 is
						// "status" and st2 becomes "A".
						st2 = sTmp.substring(nEqual + ck.sOper.length(), n);
						st2 = st2.replace("'", " ").trim();
						// A left side naming an existing field is replaced by the field's value,
						// with null becoming ""; otherwise it is compared as literal text.
						if ( m_obj.FieldExists(st1) ) {
							vl = m_obj.get(st1);
                            if(vl==null)
                                v1 = "";
                            else
                                v1 = StringUtils.SafeToString(vl);
                        }else {
							v1 = st1;
						}
						// sOper is the connective read after the previous term and is null for the
						// first term. An unknown word makes this term's result replace the running
						// value.
						if (TextUtils.isEmpty(sOper)) {
							bEval = EvalCondition(ck.sOper, v1, st2);
						} else {
							sLowerOper = sOper.toLowerCase();

							if ("or".equals(sLowerOper)) {
								if (bEval || EvalCondition(ck.sOper, v1, st2))
									bEval = true;
								else
									bEval = false;
							} else if("and".equals(sLowerOper)) {
								if (!bEval || !EvalCondition(ck.sOper, v1, st2))
									bEval = false;
								else
									bEval = true;
							} else {
								bEval = EvalCondition(ck.sOper, v1, st2);
							}
						}
						// The word after the space is the next connective and the rest is the next
						// term; in the example, sOper becomes "and" and sTmp becomes "qty>0".
						// Without a further space, parsing stops.
						if (n < sTmp.length()) {
							nspc = (sTmp.indexOf(" ",n + 1));
							if (nspc >= 0) {
								sOper = sTmp.substring(n + 1, nspc).trim();
								sTmp = sTmp.substring(nspc + 1).trim();
							} else {
								sTmp = null;
							}
						} else {
							sTmp = null;
						}
					}
					aDefault = bEval;
				}
			}
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return aDefault;
	}
}
