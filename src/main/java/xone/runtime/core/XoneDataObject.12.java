package xone.runtime.core;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Boolean evaluators here return true when the rule fails. The XoneRuleResult ones store the
 * opposite, a pass flag.
 */
@SuppressWarnings("boxing")
public class XoneDataObject implements IRuntimeObject
{
    /**
     * This is null until assigned, and the message lookups dereference it.
     */
    protected XoneMessageHolder       m_messages = null;




    private boolean EvaluateNumberComparison(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception
    {
        boolean bFail = false;
        // A name with greater-than fails unless Value is strictly greater; without it the rule
        // fails unless Value is strictly smaller. A "not" anywhere in the name inverts the test,
        // so not-greater-than fails only when Value is larger.
        boolean bEq  = (RuleName.indexOf("greater-than") != -1);
        boolean bNeg = (RuleName.indexOf("not") != -1);

        String  strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object  vl = null;

        if(StringUtils.IsEmptyString(strDstField))
        {
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");

            String str = XmlUtils.GetNodeAttr(Rule, "type");
            // A literal value without a type attribute is parsed as N2.
            if(StringUtils.IsEmptyString(str))
            {
                str = "N2";
            }

            vl = Target.GetValueFromString(strDstField, str);
        }
        else
        {
            vl = Target.GetPropertyValue(strDstField);
        }


        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        
        // srcfield replaces the incoming value with another field of this object, while the other
        // operand comes from Target.
        if(!StringUtils.IsEmptyString(strSrcField))
        {
            Value = GetPropertyValue(strSrcField);
        }

        Value = CoerceValue(Value, vl);

        // A type name that matches none of the branches leaves bFail false, so the rule passes.
        String strType = Value.getClass().getName().toLowerCase();
        if(strType.equals("long") || strType.equals("integer"))
        {
            long l1 = NumberUtils.SafeToLong(Value);
            long l2 = NumberUtils.SafeToLong(vl);
            if(bEq) 
            {
                if(bNeg) 
                {
                    if(l1 > l2)
                        bFail = true;
                    else                             
                        bFail = false;
                }
                else    
                {
                    if(l1 <= l2)
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else    
            {
                if(bNeg)
                {
                    if(l1 < l2) 
                        bFail = true;
                    else    
                        bFail = false;                    
                }
                else    
                {
                    if(l1 >= l2) 
                        bFail = true;
                    else    
                        bFail = false;
                }                
            }      
        }
        else if(strType.equals("double") || strType.equals("single"))
        {
            double d1 = NumberUtils.SafeToDouble(Value);
            double d2 = NumberUtils.SafeToDouble(vl);

            if(bEq)
            {
                if(bNeg)
                {
                    if(d1 > d2)
                        bFail = true;
                    else                             
                        bFail = false;
                }
                else
                {
                    if(d1 <= d2)
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else
            {
                if(bNeg)
                {
                    if(d1 < d2)
                        bFail = true;
                     else
                        bFail = false;
                }
                else
                {
                    if(d1 >= d2)
                        bFail = true;
                     else
                        bFail = false;
                }
            }
        }
        else if(strType.equals("datetime") || strType.equals("date") || strType.equals("time") || strType.equals("calendar"))
        {
            
            Calendar dt1 = ObjUtils.SafeToDate(Value);
            Calendar dt2 = ObjUtils.SafeToDate(vl);

            if(bEq)
            {
                if(bNeg)
                {
                    if(dt1.getTime().getTime() > dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
                else
                {
                    if(dt1.getTime().getTime() <= dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else
            {
                if(bNeg)
                {
                    if(dt1.getTime().getTime() < dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
                else
                {
                    if(dt1.getTime().getTime() >= dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                    
                }
            }

        }

        return bFail;
    }

    private boolean EvaluateIsNull(XmlNode Rule, String RuleName) throws Exception
    {
        boolean bNeg = false;
        boolean bFail = false;

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        
        String strDestinationFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = GetPropertyValue(strDestinationFieldName);

        // A null value satisfies is-null and fails only the negated form.
        if(vl == null)
        {
            bFail = bNeg;
        }
        else
        {
            String strType = vl.getClass().getName().toLowerCase();

            if(strType.equals("string"))
            {
                String str = vl.toString();
                if(bNeg)
                {
                    bFail = StringUtils.IsEmptyString(str);
                }
                else
                {
                    bFail = !StringUtils.IsEmptyString(str);
                }
            }
            else if(strType.equals("integer") || strType.equals("long") || strType.equals("short") || strType.equals("single") || strType.equals("double") )
            {
                // Numeric zero counts as null within 1e-6. A conversion exception leaves the rule
                // failed.
                bFail = true;
                try
                {
                    double d = NumberUtils.SafeToDouble(vl);
                    if(bNeg)
                    {
                        if(Math.abs(d) < .000001)
                            bFail = true;
                        else
                            bFail = false;
                    }
                    else
                    {
                        if(Math.abs(d) > .000001)
                            bFail = true;
                        else
                            bFail = false;
                    }
                }
                catch (Exception e){}
            }
            else if(strType.equals("datetime") || strType.equals("date") || strType.equals("time") || strType.equals("calendar") )
            {
                try
                {
                    // Dates are tested through their numeric form and return at once. A conversion
                    // exception fails the rule in both forms.
                    double d = NumberUtils.SafeToDouble(vl);
                    if(bNeg)
                        return (Math.abs(d) < .000001);
                    else
                        return (Math.abs(d) > .000001);
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }
            else
            {
                try
                {
                    // Any other type counts as a present value.
                    bFail = bNeg;
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }
        }

        return bFail;

    }

    private boolean EvaluateIsEqualTo(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception
    {
        boolean bNeg   = false;
        boolean bFail = true;

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        String  strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        if(!StringUtils.IsEmptyString(strSrcField))
        {
            Value = GetPropertyValue(strSrcField);
        }
        else
        {
            
            strSrcField = FieldName;
        }

        String  strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = null;

        if(StringUtils.IsEmptyString(strDstField))
        {
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");



            String str = XmlUtils.GetNodeAttr(Rule, "type");

            // The literal's type falls back to the source field's type property and then to N, so
            // the literal is parsed like the field it is compared with.
            if (StringUtils.IsEmptyString(str) && !StringUtils.IsEmptyString(strSrcField))
                str = FieldPropertyValue(strSrcField, "type");

            if(StringUtils.IsEmptyString(str))
                str = "N";

            vl = Target.GetValueFromString(strDstField, str);
        }
        else
        {
            vl = Target.GetPropertyValue(strDstField);
        }

        // A null value becomes the zero or empty value matching the other operand's type, so
        // equals still has something to compare.
        if(Value == null)
        {
            String strType = vl.getClass().getName().toLowerCase();
            if(strType.equals("integer") || strType.equals("long") || strType.equals("short"))
            {
                Value= new Long(0);
            }
            else if(strType.equals("double") || strType.equals("single"))
            {
                Value= new Double(0);
            }
            else if(strType.equals("string"))
            {
                Value="";
            }
            else
            {
                Value= new Long(0);
            }
        }

        // equals checks the boxed type as well as the content, so a Long never equals an Integer
        // holding the same number. An exception here fails the rule.
        try
        {
            if(bNeg)
            {
                bFail = Value.equals(vl);
            }
            else
            {
                if(Value.equals(vl))
                    bFail = false;
                else
                    bFail = true;
            }
        }
        catch (Exception e)
        {
            bFail = true;
        }

        return bFail;

    }

    private XoneRuleResult EvaluateIsValidNif(Object Value, String RuleName)
    {
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        if(Value != null)
        {
            if(Value instanceof String)
            {
                String str = Value.toString();
                if(!StringUtils.IsEmptyString(str))
                {
                    String strSrcField = ValidateNif(str, true);
                    // Any difference between the input and the recomputed value fails the rule.
                    // The recomputed value is offered as the correct value either way.
                    if(!str.equals(strSrcField))
                    {
                        if(bNeg)
                            bFail = false;
                        else
                            bFail = true;
                    }
                    result.setCorrectValue(strSrcField);
                }
            }
            else
            {
                if(bNeg)
                {
                    bFail = false;
                }
                else
                {
                    bFail = true;
                }
            }
        }
        result.setRuleResult(!bFail);

        return result;
    }

    private String ValidateNif(String Value, boolean Validate)
    {
        String strOut = Value;
        String strLetras = "ABCDEFGHKLMPQS";
        if(!StringUtils.IsEmptyString(Value))
        {
            String strNif = Value;

            if(strNif.charAt(0) == 'X')
            {
                strNif = strNif.substring(0, strNif.length()-1);
            }

            if(!StringUtils.IsEmptyString(strNif))
            {
                if(StringUtils.IsDigit(strNif.charAt(0)))
                {
                    String strLetra = CalculateNif(strNif);
                    // A trailing digit means no letter was given, so the computed letter is
                    // appended. For example, 12345678 becomes 12345678Z, which differs from the
                    // input, so the caller fails the rule and offers the completed value.
                    if(StringUtils.IsDigit(strNif.charAt(strNif.length()-1)))
                    {
                        strOut = Value + strLetra;
                    }
                    else if(Value.charAt(Value.length()-1) != strLetra.charAt(0))
                    {
                        if(Validate)
                            strOut = Value.substring(1, Value.length()-1) + strLetra;
                    }
                }
                else
                {
                    // Only nine-character values whose first letter is in strLetras are rebuilt.
                    // Anything else yields an empty string, which never equals the input.
                    if(Value.length() == 9)
                    {
                        // Identifier starting with a letter: recompute its control digit
                        String strLetra = Value.substring(0, 1);
                        if(strLetras.indexOf(strLetra) != -1)
                        {
                            String strNif1 = Value.substring(1,8);
                            // Of the seven digits after the letter, those at positions 1, 3 and 5
                            // are added as they are.
                            long numA = NumberUtils.SafeToLong(strNif1.substring(1,2)) + NumberUtils.SafeToLong(strNif1.substring(3,4)) + NumberUtils.SafeToLong(strNif1.substring(5,6));
                            long numB = 0;
                            long i =0;

                            // Digits at positions 0, 2, 4 and 6 are doubled, and the two digits of
                            // each product are added. With seven 5s, numA is 15, and each product
                            // of 10 adds 1, so numB is 4.
                            for(i=1;i<=4;i++)
                            {
                                int idx = (int) (i-1) * 2;
                                String str = String.format("%d",NumberUtils.SafeToLong(strNif1.substring(idx, idx + 1)) * 2);
                                numB += NumberUtils.SafeToLong(str.substring(0,1)) + NumberUtils.SafeToLong(str.substring(1,2));
                            }

                            long numC = numA + numB;
                            String str = String.format("%d",numC);
                            numC = NumberUtils.SafeToLong(str.substring(str.length()-1, str.length()));
                            // The control digit is 10 minus the last digit of numA+numB, with 10
                            // folded to 0. With seven 5s, 19 gives 1, so the ninth character
                            // becomes 1.
                            long numD = 10-numC;
                            if(numD >= 10)
                                numD = 0;

                            strOut = strLetra + strNif1 + numD;
                        }
                        else
                            strOut = "";
                    }
                    else
                        strOut = "";

                }
            }
        }
        return strOut;
    }

    private String CalculateNif(String Value)
    {
        String strLetters = "TRWAGMYFPDXBNJZSQVHLCKE";
        String strNumbers = "0123456789";
        String strOut = Value;

        String strT = Value.trim().toUpperCase();
        if(!StringUtils.IsEmptyString(strT))
        {
           String strB = "";

           if(strT.charAt(0) == 'X')
           {
               strT = strT.substring(1, strT.length()-1);
           }

           for(int i=0;i<strT.length();i++)
           {
               if(strNumbers.indexOf(strT.substring(i, i+1)) != -1)
               {
                   strB += strT.substring(i, i+1);
               }
           }

           strOut = strB;

           // Control letter is the number modulo 23, computed through base-24 digits
           double a = 0;
           double b,C;
           double Nif = NumberUtils.SafeToDouble(strOut);
           // Because 24 leaves remainder 1 when divided by 23, the sum of the base-24 digits has
           // the same remainder mod 23 as the number itself. For example, 12345678 mod 23 is 14,
           // which picks Z.
           do
           {
               b = (int) (Nif / 24);
               C = Nif - 24 * b;
               a += C;
               Nif = b;
           }
           while(Math.abs(b) >0.00001);

           // The digit sum can exceed 22, so it is reduced once more. C always lands in 0..22, a
           // valid index into the 23 letters.
           b = (int) (a / 23);
           C = a - 23 * b;

           strOut = strLetters.substring((int) C, (int) C+1);
        }

        return strOut;
    }

    private XoneRuleResult EvaluateIsValidCcc(Object Value, String RuleName)
    {
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        if (Value != null)
        {
            if (Value instanceof String)
            {
                String str = Value.toString();
                if (!StringUtils.IsEmptyString(str))
                {
                    String strSrcField = AdjustAccNumber(str, true);
                    str = str.toLowerCase();
                    String strCorrect = FormatCCC(strSrcField);

                    // Input containing xx, in any case, never fails; the formatted recomputed
                    // value is offered instead.
                    if(str.indexOf("xx") != -1)
                    {
                        result.setCorrectValue(strCorrect);
                    }
                    else
                    {
                        // Both sides are compared in FormatCCC form, so layout differences alone
                        // do not fail the rule.
                        if(!FormatCCC(str).equals(FormatCCC(strSrcField)))
                        {
                            if (bNeg)
                                bFail = false;
                            else
                                bFail = true;
                        }
                    }
                }
            }
            else
            {
                if (bNeg)
                    bFail = false;
                else
                    bFail = true;
            }
        }
        
        result.setRuleResult(!bFail);
        return result;
    }

    private boolean EvaluateIsDateTime(Object Value, String RuleName)
    {
        boolean bNeg = false;
        boolean bFail = false;

        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        if (Value == null) 
        {
            if (bNeg)
                bFail = false;
            else
                bFail = true;
        } 
        else 
        {
            try
            {
                // Only whether the conversion to the runtime Calendar class throws matters; the
                // converted value is discarded.
                ObjUtils.ChangeType(Value, Calendar.getInstance().getClass());

                bFail = bNeg;
            }
            catch (Exception e)
            {
                if (bNeg)
                    bFail = false;
                else
                    bFail = true;
            }
        }
        return bFail;
    }

    private boolean EvaluateIsZeroContents(XmlNode Rule, String RuleName) throws Exception
    {
        boolean bNeg = false;
        boolean bFail = false;

        if(RuleName.indexOf("-not-") != -1)
            bNeg = true;

        // When there is no collection, the rule passes.
        XoneDataCollection coll = Contents(XmlUtils.GetNodeAttr(Rule, "contents"));

        if(coll != null)
        {
            String str = XmlUtils.GetNodeAttr(Rule, "field");
            double d = (double) 0;
            // Full collections are read by index; others are walked with StartBrowse, MoveNext and
            // EndBrowse.
            if(coll.getFull())
            {
                int n = (int) coll.getCount();

                for(int i=0;i<n;i++)
                {
                    XoneDataObject obj = coll.get(i);

                    d += obj.GetDblVal(str);
                }
            }
            else
            {
                coll.StartBrowse();

                while(coll.getCurrentItem() != null)
                {
                    d += coll.getCurrentItem().GetDblVal(str);

                    coll.MoveNext();
                }
                coll.EndBrowse();
            }

            // The tolerance here is 1e-5, against 1e-6 in the other zero tests. The plain form
            // fails on a nonzero sum.
            if(bNeg)
            {
                if(Math.abs(d) < .00001)
                    bFail = true;
                else
                    bFail = false;
            }
            else
            {
                if(Math.abs(d) > .00001)
                    bFail = true;
                else
                    bFail = false;
            }
        }

        return bFail;
    }

    private XoneRuleResult EvaluateCombinedRule(String FieldName, Object Value, XmlNode Rule, XoneDataObject Target) throws Exception
    {
        boolean bNeg = false;

        String strRuleName = XmlUtils.GetNodeAttr(Rule, "name");
        XoneRuleResult result = new XoneRuleResult();

        // Negation only acts on the child that stops the loop. If the loop runs to the end, the
        // starting state stands.
        if(strRuleName.startsWith("not-"))
        {
            bNeg = true;
        }

        boolean bFail = false;

        String str = XmlUtils.GetNodeAttr(Rule, "oper");

        // or starts failed and stops at the first passing child, while and starts passing and
        // stops at the first failing child. Any other oper value never changes bFail, so the rule
        // passes.
        if(str.equals("or"))
        {
            bFail = true;
        }

        XmlNodeList children = Rule.getChildNodes();
        for(int i=0;i<children.count();i++)
        {
            XmlNode child = children.get(i);
            XoneRuleResult rr = EvaluateRule(FieldName, Value, child, Target);

            if(!rr.getRuleResult())
            {
                if(str.equals("and"))
                {
                    if(bNeg)
                    {
                        bFail = false;
                    }
                    else
                    {
                        bFail = true;
                    }

                    // The deciding child's correct value is passed up.
                    result.setCorrectValue(rr.getCorrectValue());

                    break;
                }
            }
            else
            {
                if(str.equals("or"))
                {
                    bFail = bNeg;

                    result.setCorrectValue(rr.getCorrectValue());

                    break;
                }
            }

        }

        result.setRuleResult(!bFail);
        return result;
    }

    private XoneRuleResult EvaluateFailIfNotValid(XmlNode Rule, String RuleName) throws Exception
    {
        // A name containing -not- fails on the first child that fails. Without it, the rule fails
        // on the first child that passes.
        boolean bFail = (RuleName.indexOf("-not-") != -1);
        String  str = XmlUtils.GetNodeAttr(Rule, "field");
        Object  vl = GetPropertyValue(str);
        XoneRuleResult result = new XoneRuleResult();
        // raise defaults to true. With raise false, a failure is returned as a false result
        // instead of thrown.
        boolean bRaise = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Rule, "raise"), true);
        
        XmlNodeList rules = Rule.SelectNodes("rule");
        for(int i=0;i< rules.count();i++)
        {
            XmlNode rule = rules.get(i);
            boolean bEval = false;
            int nError = 0;
            
            try
            {
                // Children are evaluated against the named field's value with a null target.
                XoneRuleResult rr = EvaluateRule(str, vl, rule, null);
                bEval = rr.getRuleResult();
            }
            catch(XoneValidationException vex)
            {
                // A validation exception counts as a failed child and keeps its code. -7500 is
                // used when no code was set.
                bEval = false;
                nError = vex.getCode();
            }

            if(nError == 0) nError = -7500;
            
            if(!bEval)
            {
                if(bFail)
                {
                    if(bRaise)
                    {
                        str = GetRuleErrorMessage(Rule);
                        throw new XoneValidationException(nError, str);
                    }

                    result.setRuleResult(false);
                    return result;
                }
            }
            else
            {
                if(!bFail) 
                {
                    if(!bRaise)
                    {
                        result.setRuleResult(false);
                        return result;
                    }

                    str = GetRuleErrorMessage(Rule);
                    // Only this path falls back to a system message when the rule has none.
                    if(StringUtils.IsEmptyString(str)) str = m_messages.GetMessage("SYS_MSG_OBJ_RULEFAIL_02","Validation rule failed.");
                    
                    throw new XoneValidationException(nError, str);
                }
            }
        }
        
        result.setRuleResult(true);
        return result;
    }
    
    private XoneRuleResult EvaluateFailIfNull(XmlNode Rule, String RuleName) throws Exception
    {
        String strFld = XmlUtils.GetNodeAttr(Rule, "field");
        boolean bFail = false;

        // Without a field attribute, the rule passes unchecked.
        if(!StringUtils.IsEmptyString(strFld))
        {
            Object vl = GetPropertyValue(strFld);
            if(vl == null)
            {
                bFail = true;
            }

            // The checks stack by name. With zero, a value ObjUtils.IsDate accepts fails; with
            // empty, an empty string fails.
            if(!bFail && (RuleName.indexOf("zero") != -1))
            {
                if(ObjUtils.IsDate(vl))
                    bFail = true;
            }

            if((!bFail) && (RuleName.indexOf("empty") != -1) && (vl instanceof String))
            {
                if(StringUtils.IsEmptyString(vl.toString()))
                    bFail = true;
            }

            // With zero, a number within 1e-6 of 0 fails, and so does a value whose conversion
            // throws.
            if((!bFail) && RuleName.indexOf("zero") != -1)
            {
                try
                {
                    double d = NumberUtils.SafeToDouble(vl);
                    if(Math.abs(d) < .000001)
                        bFail = true;
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }

            // Every failure throws -7000, so a result that is returned always passes.
            if(bFail)
            {
                String strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                if(StringUtils.IsEmptyString(strMsg))
                    strMsg = m_messages.GetMessage("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.").replace("{0}","CXoneDataObject::EvaluateFailIfNull").replace("{1}",RuleName);

                throw new XoneValidationException(-7000, strMsg);
            }
        }

        XoneRuleResult result = new XoneRuleResult();
        result.setRuleResult(!bFail);
        return result;
    }

    private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws XoneGenericException
    {
        // FunctionParams must be non-null, so call CheckNullParameters first.
        if(FunctionParams.length != ExpectedCount)
        {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneGenericException(-92119, sb);
        }
    }
    
    private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws XoneGenericException
    {
        if(FunctionParams == null)
        {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneGenericException(-92113, sb);
        }
    }
    
}
