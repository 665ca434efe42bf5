package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject {

    protected boolean m_bIsCurrentItem;

    protected Hashtable<String, Object> m_lstNormalProperties = new Hashtable<String, Object>();
    protected XoneDataCollection m_owner;
    protected XoneMessageHolder m_messages;

    /**
     * Expands macros in Mask in a fixed order: ##FLD_ field values first, then ##NONULL_ flags,
     * then ##OWN_ owner fields, and finally ##VAL## with the developed Value. Field macros are
     * resolved before ##VAL##, so text that comes from Value is never scanned for macros.
     */
    private String ProcessMask(String Mask, Object Value)  throws Exception {
        String strTmp;

        if(Mask.indexOf("##FLD_") != -1)
            Mask = ReplaceFieldValueMacros(Mask, "##FLD_");

        int k = Mask.indexOf("##NONULL_");

        // Each ##NONULL_field## macro becomes "1" when the field holds a non-zero value, else "0"
        while(k != -1) {
            // The search starts at k + 1 so the opening "##" of this macro is not taken as its
            // end. Without a closing "##" the loop stops and the rest of the mask is left
            // unexpanded.
            int x = Mask.indexOf("##", k + 1);
            if(-1 == x)
                break;
            strTmp = Mask.substring(k + "##NONULL_".length(), x);
            if(0L != NumberUtils.SafeToLong(GetPropertyValue(strTmp)))
                strTmp = "1";
            else
                strTmp = "0";
            // Replaces the whole macro, including its closing "##" (x + 2). For example,
            // "##NONULL_QTY##" with QTY = 5 becomes "1", and with QTY empty or 0 it becomes "0".
            Mask = StringUtils.Replace(Mask, Mask.substring(k, x + 2), strTmp);
            // The mask has changed length, so the search restarts from the beginning rather than
            // continuing from k.
            k = Mask.indexOf("##NONULL_");
        }

        // ##OWN_ macros are expanded only when the owning collection has an owner object.
        // Otherwise they stay in the mask as literal text.
        if(m_owner.getOwnerObject() != null)
            if(Mask.indexOf("##OWN_") != -1)
                Mask = ReplaceFieldValueMacros(Mask, "##OWN_");
        strTmp = DevelopObjectValue(Value);

        if(strTmp.startsWith("'"))
            strTmp = strTmp.substring(1, strTmp.length() - 2);

        return StringUtils.Replace(Mask, "##VAL##", strTmp);
    }

    /**
     * Dispatches on the first character of the name: '#' is a macro, '%' a bitmapped value and '$'
     * a formula. Any other name is resolved through the field's declared attributes. An empty name
     * yields null.
     */
    protected Object GetItem(String FieldName) throws Exception {
        Object vl = null;

        if(!StringUtils.IsEmptyString(FieldName)) {
            switch(FieldName.charAt(0)) {
            case 35: //'#'
                vl = GetPropertyMacro(FieldName);
                break;

            case 37: //'%'
                vl = GetBitmappedProperty(FieldName);
                break;

            case 36: //'$'
                vl = GetFormulaProperty(FieldName);
                break;

            default:
                String str = FieldPropertyValue(FieldName, "formula");
                if(!StringUtils.IsEmptyString(str) && !StringUtils.ParseBoolValue(FieldPropertyValue(str, "generated"), false))
                    vl = GetFormulaProperty(FieldName);
                else
                if(!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "bit")))
                    vl = GetBitmappedProperty(FieldName);
                else
                {
                    String str1 = FieldPropertyValue(FieldName, "type");
                    // For type "B" fields the property title is the fallback, and a non-empty
                    // stored value overrides it.
                    if(!StringUtils.IsEmptyString(str1) && str1.equals("B"))
                    {
                        vl = PropertyTitle(FieldName);
                        Object v2 = GetNormalProperty(FieldName);
                        String str2 = StringUtils.SafeToString(v2);
                        if(!StringUtils.IsEmptyString(str2))
                            vl = str2;
                    } else
                    if(m_owner.getDeferredLoad() && m_bIsCurrentItem)
                    {
                        vl = m_owner.GetCurrentItemValue(FieldName);
                        if(vl == null)
                        {
                            String strLinkedTo = FieldPropertyValue(FieldName, "linkedto");
                            // When the connection cannot do outer joins, linked fields are
                            // restored separately. A value found that way is returned as is,
                            // without ProcessValue.
                            if(!StringUtils.IsEmptyString(strLinkedTo) && !m_owner.getConnection().IsOuterJoinSupported() && !StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedfield")))
                            {
                                RestoreMappedFields(strLinkedTo);
                                if(m_lstNormalProperties.containsKey(FieldName))
                                {
                                    vl = m_lstNormalProperties.get(FieldName);
                                    return vl;
                                }
                            }
                            // If the value is still missing, it is replaced by the field's
                            // adjusted null value.
                            vl = AdjustNullValue(FieldName);
                        } else
                        {
                            // The raw value is cached before ProcessValue, so the cache holds the
                            // unprocessed form.
                            m_lstNormalProperties.put(FieldName, vl);
                            vl = ProcessValue(FieldName, vl);
                        }
                    } else
                    {
                        vl = GetNormalProperty(FieldName);
                    }
                }
                break;
            }
        }

        return vl;
    }

    /**
     * FieldName is either a declared field, whose formula comes from its "formula" attribute, or a
     * formula text used directly. A direct formula is evaluated as type "N6" and its result is
     * never cached. A formula that fails to parse throws -6500.
     */
    private Object GetFormulaProperty(String FieldName) throws Exception {
        Object token = null;

        boolean bDirect = false;
        String FunctionName = "XoneDataObject::GetFormulaProperty";
        String strField = FieldName;
        String strFormula;
        String strType;
        if(FieldExists(strField))
        {
            strFormula = FieldPropertyValue(strField, "formula");
            if(StringUtils.IsEmptyString(strFormula)) {
                token = AdjustNullValue(FieldName);
                return token;
            }

            strType = FieldPropertyValue(strField, "type");
        } else
        {
            bDirect = true;
            strFormula = strField;
            strType = "N6";
            if(StringUtils.IsEmptyString(strFormula))
            {
                return null;
            }
        }

        if(!bDirect) {
            strType = FieldPropertyValue(strField, "type");
            if(StringUtils.IsEmptyString(strType)) {
                token = AdjustNullValue(strField);
                return token;
            }
        }

        FormulaParser fp = new FormulaParser(m_messages);
        if(fp.ParseFormula(strFormula) == -1)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01","{0} failed. Error in formula '{1}'");
            sb = sb.replace("{0}", FunctionName);
            sb = sb.replace("{1}", strFormula);
            throw new XoneGenericException(-6500, sb);
        }

        // Each token written as [NAME] is replaced in place by that field's value before
        // evaluation. An "ext." prefix, as in "ext.[RATE]", takes the value from the ext-formula
        // parameter instead. For example, "[PRICE]*[QTY]" is evaluated with the current PRICE and
        // QTY values.
        Vector<Object> tokens = fp.getStack().getTokenList();
        for(int i = 0; i < tokens.size(); i++) {
            Object token1 = tokens.elementAt(i);
            if(token1 instanceof String) {
                String str = token1.toString();
                boolean bExt = false;
                if(!FormulaParser.IsOperator(str)) {
                    if(str.startsWith("ext.")) {
                        str = str.substring(4, str.length());
                        bExt = true;
                    }
                    str = str.trim();
                    if(str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']') {
                        String str1 = str.substring(1, str.length() - 1);
                        Object vl;
                        if(!bExt)
                            vl = GetPropertyValue(str1);
                        else
                            vl = GetExternalFieldValue(str1);

                        if(str.charAt(0) == '\'' || str.charAt(str.length() - 1) == '\'')
                            if(strType.charAt(0) != 'T')
                            {
                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02","{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
                                sb = sb.replace("{0}", FunctionName);
                                sb = sb.replace("{1}", strFormula);
                                sb = sb.replace("{2}", str1);
                                throw new XoneGenericException(-6501, sb);
                            }

                        // Swapping at the same index keeps the token order and the loop position
                        // intact.
                        tokens.removeElementAt(i);
                        tokens.insertElementAt(vl, i);
                    }
                }
            }
        }

        if(!StringUtils.IsEmptyString(strType))
            fp.setType(strType);
        token = fp.EvaluateFormula();
        if(token != null) {
            if(token instanceof String) {
                String str = token.toString();
                String str1 = FieldPropertyValue(FieldName, "trim");
                // Trimming happens when the "trim" attribute is "true", "yes", "1", "both" or
                // "left". Any other value keeps the string as evaluated.
                if(str1.equals("true") || str1.equals("yes") || str1.equals("1") || str1.equals("both") || str1.equals("left"))
                    str = str.trim();
                token = str;
            }
            // The digits after the type letter give the decimal places. "N2" rounds 3.14159 to
            // 3.14, and a direct formula ("N6") rounds to 6 places. A bare "N" is not rounded
            // here.
            if(token instanceof Double && strType.length() > 1) {
                String str = strType.substring(1, strType.length());
                int n;
                if(!StringUtils.IsEmptyString(str))
                    n = NumberUtils.SafeToInt(str);
                else
                    n = 0;
                Double vl = new Double(NumberUtils.SafeRound(((Double)token).doubleValue(), n));
                Double token1 = vl;
                token = token1;
            }
            // Only declared fields cache their computed value.
            if(!bDirect && token != null)
                m_lstNormalProperties.put(FieldName, token);
        } else
        {
            token = null;
        }
        return token;
    }

    /**
     * Looks up the ext-formula "param" named FieldName. A literal "value" attribute takes
     * precedence over "sql", and the type defaults to "T".
     */
    private Object GetExternalFieldValue(String FieldName) throws Exception {
        ResultSet rs = null;
        Object o = null;
        String FunctionName = "CXoneDataObject::GetExternalFieldValue";
        XmlNode extFormulaNode = GetNode("ext-formula");
        if(extFormulaNode != null) {
            XmlNode node = extFormulaNode.SelectSingleNode("param", "name", FieldName);
            if(node != null) {
                String str = XmlUtils.GetNodeAttr(node, "value");
                String strType = XmlUtils.GetNodeAttr(node, "type");
                if(StringUtils.IsEmptyString(strType))
                    strType = "T";
                if(!StringUtils.IsEmptyString(str)) {
                    str = PrepareSqlString(str);
                    o = GetValueFromString(str, strType);
                } else {
                    str = XmlUtils.GetNodeAttr(node, "sql");
                    if(!StringUtils.IsEmptyString(str)) {
                        String s = XmlUtils.GetNodeAttr(node, "cache");
                        if(StringUtils.IsEmptyString(s)) {
                        }
                        str = PrepareSqlString(str);
                        // Macros are evaluated only when the prepared SQL still contains "##".
                        if(str.indexOf("##") != -1)
                            str = m_owner.EvaluateAllMacros(str);
                        try {
                            if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
                                Utils.DebugLog("XoneDatabase.log", "ext-formula[" + FieldName + "]: " + str);
                            rs = m_owner.getConnection().CreateRecordset(str);
                            if(rs == null)
                            {
                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETEXTFORMULAFAIL","{0} failed. Error executing SQL statement ({1})").replace("{0}", FunctionName).replace("{1}", str);
                                throw new XoneGenericException(-1999, sb);
                            }

                            // The result column defaults to "N".
                            str = XmlUtils.GetNodeAttr(node, "field");
                            if(StringUtils.IsEmptyString(str))
                                str = "N";

                            // Only the first row is read. An empty result leaves o null, which the
                            // defaults below replace.
                            if(rs.next())
                                o = rs.getValue(str, m_owner.getTypeFromXml(strType));
                            rs.close();
                            rs = null;
                            // A null result is replaced by a type default: "D" gives the current
                            // time, "N" gives Long 0, and "N" with a suffix gives Double 0.0. "T"
                            // gives an empty string, and any other type returns null.
                            if(o == null)
                                switch(strType.charAt(0)) {
                                case 68: //'D'
                                    Calendar dt = Calendar.getInstance();
                                    return dt;

                                case 78: //'N'
                                    if(strType.length() == 1)
                                        return new Long(0L);
                                    else
                                        return new Double(0.0D);

                                case 84: //'T'
                                    return "";

                                default:
                                    return o;
                                }
                        }
                        catch(Exception e) {
                            // The recordset is closed on failure and any close error is ignored,
                            // so the original message is what gets reported. Every exception here,
                            // including the -1999 thrown above, is rethrown as -10171.
                            if(rs != null)
                                try {
                                    rs.close();
                                }
                                catch(SQLException saex) {
                                }
                            String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ").replace("{0}", FunctionName);
                            sb = sb.concat(e.getMessage());
                            throw new XoneGenericException(-10171, sb);
                        }
                    }
                    // When a script node is present, its result is popped from the application's
                    // value stack. A failed run gives null.
                    if(node.SelectSingleNode("script") != null) {
                        if(!DoRunScript(node))
                            o = null;
                        else
                            o = getOwnerApp().PopValue();
                    }
                }
            }
        }
        return o;
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object PropertyParams[]) {
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, getOwnerApp(), GetTypeInfo(PropertyName));
        pm.setParameters(PropertyParams);
        return pm;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        return getOwnerApp().GetTypeInfo("XoneDataObject", ElementName);
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object FunctionParams[])  throws Exception {
        Object o = null;
        String strFunction = FunctionName.toLowerCase();
        if(strFunction.equals("clearallvariables")) {
            ClearAllVariables();
            o = null;
        } else if(strFunction.equals("clone"))
            o = WrapClone(FunctionParams);
        else if(strFunction.equals("contents"))
            o = WrapContents(FunctionParams);
        else if(strFunction.equals("contentscount") || strFunction.equals("dirty") || strFunction.equals("idfieldname") || strFunction.equals("ownerapp") || strFunction.equals("ownercollection"))
            o = WrapNormalProperty(strFunction, FunctionType, FunctionParams);
        else if(strFunction.equals("create")) {
            // A single Object[] argument is unpacked, so Create receives the array's contents
            // rather than a one-element array.
            if(FunctionParams.length == 1 && ((FunctionParams[0] instanceof Object[])))
                o = new Boolean(Create((Object[])FunctionParams[0]));
            else
                o = new Boolean(Create(FunctionParams));
        } else if(strFunction.equals("deleteobject"))
            o = new Boolean(DeleteObject());
        else if(strFunction.equals("executenode"))
            o = WrapExecuteNode(FunctionParams);
        else if(strFunction.equals("fieldpropertyvalue"))
            o = WrapFieldPropertyValue(FunctionParams);
        else if(strFunction.equals("invokemethod"))
            o = WrapInvokeMethod(FunctionParams);
        else if(strFunction.equals("item") || strFunction.equals("olditem"))
            o = WrapItem(FunctionName, FunctionType, FunctionParams);
        else if(strFunction.equals("loadall"))
            o = new Boolean(LoadAll());
        else if(strFunction.equals("objectitem"))
            o = WrapObjectItem(FunctionParams);
        else if(strFunction.equals("propertygroup"))
            o = WrapPropertyGroup(FunctionParams);
        else if(strFunction.equals("propertytitle"))
            o = WrapPropertyTitle(FunctionParams);
        else if(strFunction.equals("refresh"))
            o = WrapRefresh(FunctionParams);
        else if(strFunction.equals("save"))
            o = new Boolean(Save());
        else if(strFunction.equals("setownercoll"))
            o = WrapSetOwnerColl(FunctionParams);
        else if(strFunction.equals("variables"))
            o = WrapIndexedProperty(FunctionName, FunctionType, FunctionParams);
        else
            throw new XoneGenericException(-92101, "Función/método/propiedad " + FunctionName + " desconocida.");
        return o;
    }

    private Object WrapIndexedProperty(String FunctionName, int FunctionType, Object FunctionParams[])  throws XoneGenericException {
        CheckNullParameters(FunctionName, FunctionParams);
        String strName = FunctionName.toLowerCase();
        // FunctionType 1 stores a variable (two params: key and value), and 2 reads one (one
        // param). A non-string key is converted to an int index. Any other FunctionType returns
        // null.
        switch(FunctionType) {
        case 1:
            CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
            if((FunctionParams[0] instanceof String)) {
                if(strName.equals("variables"))
                    putVariables(FunctionParams[0].toString(), FunctionParams[1]);
            } else if(strName.equals("variables"))
                putVariables(NumberUtils.SafeToInt(FunctionParams[0]), FunctionParams[1]);
            break;

        case 2:
            CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
            if((FunctionParams[0] instanceof String)) {
                if(strName.equals("variables"))
                    return getVariables(FunctionParams[0].toString());
            } else
            if(strName.equals("variables"))
                return getVariables(NumberUtils.SafeToInt(FunctionParams[0]));
            break;
        }
        return null;
    }

    private Object WrapSetOwnerColl(Object FunctionParams[])  throws XoneGenericException {
        CheckNullParameters("SetOwnerColl", FunctionParams);
        CheckIncorrectParamCount("SetOwnerColl", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof XoneDataCollection)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "SetOwnerColl");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92120, sb);
        }

        setOwnerCollection((XoneDataCollection)FunctionParams[0]);
        return null;
    }

    private Object WrapRefresh(Object FunctionParams[])  throws Exception {
        Boolean b;
        // A null or empty parameter list refreshes with no argument. A single argument must be a
        // String and is passed to Refresh(String), otherwise -92119 is thrown.
        if(FunctionParams == null) {
            b = new Boolean(Refresh());
        } else if(FunctionParams.length == 0) {
            b = new Boolean(Refresh());
        } else {
            CheckIncorrectParamCount("Refresh", FunctionParams, 1);
            if (!(FunctionParams[0] instanceof String)) {
                String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "Refresh");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92119, sb);
            }

            b = new Boolean(Refresh(FunctionParams[0].toString()));
        }
        return b;
    }

    private Object WrapPropertyTitle(Object FunctionParams[])  throws Exception {
        CheckNullParameters("PropertyTitle", FunctionParams);
        CheckIncorrectParamCount("PropertyTitle", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "PropertyTitle");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92118, sb);
        }

        return PropertyTitle(FunctionParams[0].toString());
    }

    private Object WrapPropertyGroup(Object FunctionParams[])  throws Exception {
        CheckNullParameters("PropertyGroup", FunctionParams);
        CheckIncorrectParamCount("PropertyGroup", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "PropertyGroup");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92117, sb);
        }

        return PropertyGroup(FunctionParams[0].toString());
    }

    private Object WrapObjectItem(Object FunctionParams[])  throws Exception {
        CheckNullParameters("ObjectItem", FunctionParams);
        // Accepts one or two String parameters. Any other count throws -92115, and each type
        // mismatch has its own code (-92112, -92113, -92114).
        switch(FunctionParams.length) {
        default:
            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
            sb = sb.replace("{0}", "ObjectItem");
            throw new XoneGenericException(-92115, sb);

        case 1:
            if(!(FunctionParams[0] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92112, sb);
            }

            return ObjectItem(FunctionParams[0].toString());

        case 2:
            if(!(FunctionParams[0] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92113, sb);
            }
            if(!(FunctionParams[1] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "2");
                throw new XoneGenericException(-92114, sb);
            } else {
                return ObjectItem(FunctionParams[0].toString(), FunctionParams[1].toString());
            }
        }
    }

}
