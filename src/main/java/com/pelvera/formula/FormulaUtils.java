/*
 * Evaluates a condition formula against one data object and returns a boolean, falling back to a
 * default whenever evaluation throws.
 */
package com.pelvera.formula;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class FormulaUtils{

    public boolean evalFormula(XoneDataCollection coll, XoneDataObject objItem, String sFormula){
        // Uses false as the default, so a failing formula yields false.
        return evalFormula(coll,objItem,sFormula,false);
   }

   public boolean evalFormula(XoneDataCollection coll, XoneDataObject objItem, String sFormula, Boolean bDefault){

        boolean result;

        try {
            XoneObjConditionEvaluator evaluator = new XoneObjConditionEvaluator(objItem);
            result = evaluator.EvaluateConditionFormula(sFormula,bDefault);

        }catch(Exception e){
           // Covers exceptions from building the evaluator as well as from evaluating.
           result = bDefault;
        }

       return result;

    }

}
