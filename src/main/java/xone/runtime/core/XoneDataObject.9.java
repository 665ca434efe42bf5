package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Data object of a collection. The private Do* methods carry out the XML-declared actions that
 * generate, propagate and copy field values.
 */
public class XoneDataObject implements IRuntimeObject {

    protected XoneDataCollection m_owner;
    protected XoneMessageHolder m_messages;

    // Action execution methods
    private boolean DoGenerate(XmlNode ActionNode) throws Exception {
        String FunctionName = "CXoneDataObject::DoGenerate";
        ResultSet rs = null;

        String strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTmp)) {
            String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
            FieldPropertyValue(strTmp, "type");
            if (strValue.equals("##COUNTER##")) {
                // Scans only the objects loaded in the owner collection and keeps the largest
                // value of the field, starting from 0. Values of 3, 7 and 5 give 8. An empty
                // collection, or one holding only values of zero or less, gives 1.
                int l = 0;
                int n = (int)m_owner.getCount();
                for (int i = l; i < n; i++) {
                    XoneDataObject obj = m_owner.get(i);
                    Object vl = obj.GetPropertyValue(strTmp);
                    long x = NumberUtils.SafeToLong(vl);
                    if (x > l) l = (int)x;
                }
                Long vl = new Long(l + 1);
                SetPropertyValue(strTmp, vl);
                return true;
            }
            strValue = PrepareSqlString(strValue);
            // Macro expansion runs only when the prepared text still holds a "##" marker.
            if (strValue.contains("##"))
                strValue = m_owner.EvaluateAllMacros(strValue);

            try {
                if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
                    String strCmd = strValue;
                    Utils.DebugLog("XoneDatabase.log", "DoGenerate: " + strCmd);
                    getOwnerApp().WriteConsoleString(strCmd);
                }
                rs = m_owner.getConnection().CreateRecordset(strValue);
                // A null recordset is reported as error -1999 rather than being treated as an
                // empty result.
                if (rs == null) {
                    String sb =
                            m_messages
                                    .GetMessage(
                                            "SYS_MSG_DATASRCFAIL",
                                            "{0} failed. Cannot open data source.");
                    sb = sb.replace("{0}", FunctionName);

                    throw new XoneGenericException(-1999, sb);
                }
                Object o;
                // An empty result set starts the sequence at 1, whatever the field type.
                if (!rs.next())
                    o = new Long(1);
                else {
                    Object vl = rs.getValue("N", 1);
                    String str = FieldPropertyValue(strTmp, "type");
                    // Only types starting with "N" are treated as numbers. Every other type goes
                    // through the trailing-digit increment below.
                    if (!str.startsWith("N")) {
                        // Increment the trailing numeric part of a text value
                        str = vl.toString();
                        // Walks back from the last character while digits continue. For "INV0099"
                        // the digits are "0099", giving 99 + 1 = 100 and "INV100". Leading zeros
                        // are lost because the number is formatted with %d. A value with no
                        // trailing digits leaves str1 empty, and that empty text is what gets
                        // stored.
                        int i = str.length() - 1;
                        String str1 = "";
                        do {
                            if (i < 0 || !StringUtils.IsDigit(str.charAt(i)))
                                break;
                            str1 = str.substring(i, i + 1) + str1;
                            i--;
                        } while (true);
                        if (!StringUtils.IsEmptyString(str1)) {
                            int l = NumberUtils.SafeToInt(str1) + 1;
                            str1 = String.format("%d", new Object[] {
                                Integer.valueOf(l)
                            });
                            if (i >= 0)
                                str1 = str.substring(0, i + 1) + str1;
                        }
                        o = str1;
                    } else {
                        Long vl1 = new Long(NumberUtils.SafeToLong(vl) + 1);
                        o = vl1;
                    }
                }
                rs.close();
                SetPropertyValue(strTmp, o);
            } catch (XoneGenericException e) {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                    }
                }
                throw e;
            } catch (Exception e) {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                    }
                }
                String sb =
                        m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                                "{0} failed. ");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.concat(e.getMessage());
                throw new XoneGenericException(-2001, sb);
            }
        }
        return true;
    }

    private boolean DoUpdateDepth(String FieldName, XmlNode ActionNode)
            throws Exception {
        String FunctionName = "CXoneDataObject::DoUpdateDepth";
        long nDepth = 0;
        long nID = 0;

        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTarget)) {
            // Both fields must be declared, the source field's type must start with "N", and a
            // non-null value must be numeric. Otherwise this throws -1111, -1112 or -1113.
            if (!FieldExists(FieldName)) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}'.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", FieldName);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1111, sb);
            }
            if (FieldExists(strTarget) == false) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}'.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", strTarget);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1111, sb);
            }
            String strTmp = FieldPropertyValue(FieldName, "type");
            if (!strTmp.startsWith("N")) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                                        "{0} failed. Field '{1}' in collection '{2}' is not numeric.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", FieldName);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1112, sb);
            }
            Object vl = get(FieldName);
            if (vl != null) {
                if (!ObjUtils.IsNumeric(vl)) {
                    String sb =
                            m_messages
                                    .GetMessage(
                                            "SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                                            "{0} failed. Field '{1}' in collection '{2}' is not numeric.");
                    sb = sb.replace("{0}", FunctionName);
                    sb = sb.replace("{1}", FieldName);
                    sb = sb.replace("{2}", m_owner.getName());
                    throw new XoneGenericException(-1113, sb);
                }
                nID = NumberUtils.SafeToLong(vl);
            }
            try {
                // An id of zero or less, or a null field, marks a root and leaves the depth at 0.
                // Otherwise the depth is the parent's stored depth plus one. A parent at depth 2
                // gives 3, and a parent that can't be found gives 1.
                if (nID > 0) {
                    nDepth++;
                    String strFilter = m_owner.getFilter();
                    // The filter is cleared so the parent can be found by id even when the current
                    // filter would hide it. The filter is put back only after a normal lookup.
                    m_owner.setFilter(null);
                    String strCmd = String.format("%d", new Object[] {
                        Long.valueOf(nID)
                    });
                    XoneDataObject obj = m_owner.get(strCmd);
                    if (obj != null) {
                        nID = NumberUtils.SafeToLong(obj
                                .GetPropertyValue(strTarget));
                        nDepth += nID;
                    }
                    m_owner.setFilter(strFilter);
                }
                put(strTarget, nDepth);
            } catch (XoneGenericException e) {
                throw e;
            } catch (Exception e) {
                String sb =
                        m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                                "{0} failed. ");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.concat(e.getMessage());
                throw new XoneGenericException(-1114, sb);
            }
        }
        return true;
    }

    private boolean DoUpdateMember(String FieldName, XmlNode ActionNode)
            throws Exception {
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTarget)) {
            String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
            if (!StringUtils.IsEmptyString(strMask)) {
                // The mask is expanded without a source value and then converted to the target
                // field's type. With no mask, the field is left untouched.
                strMask = ProcessMask(strMask, null);
                Object vl =
                        GetValueFromString(strMask,
                                FieldPropertyValue(strTarget, "type"));
                put(strTarget, vl);
            }
        }
        return true;
    }

    private boolean DoGenerateMember(String FieldName, XmlNode ActionNode)
            throws Exception {
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
            return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        // An empty mask is passed through to GenerateField as it is.
        if (!StringUtils.IsEmptyString(strMask))
            strMask = ProcessMask(strMask, null);
        return GenerateField(strTarget, strMask);
    }

    private boolean DoGenerateCnt(String FieldName, XmlNode ActionNode)
            throws Exception {
        String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
        if (StringUtils.IsEmptyString(strColl))
            return true;
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
            return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        XoneDataCollection coll = Contents(strColl);
        if (coll == null)
            throw new XoneGenericException(
                    -22112,
                    "XoneDataObject::DoGenerateCnt ha fallado. No se encuentra un contents con el nombre '"
                            + strColl + "'");
        int n = (int)coll.getCount();
        // An empty contents succeeds without expanding the mask.
        if (n == 0)
            return true;
        // The mask is expanded once, against this object, and the same text is used for every
        // child. Processing stops at the first child whose generation fails.
        if (!StringUtils.IsEmptyString(strMask))
            strMask = ProcessMask(strMask, null);
        for (int l = 0; l < n; l++) {
            XoneDataObject obj = coll.get(l);
            if (!obj.GenerateField(strTarget, strMask))
                return false;
        }
        return true;
    }

    private boolean DoUpdateCnt(String FieldName, XmlNode ActionNode)
            throws Exception {
        String strType;
        String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
        if (StringUtils.IsEmptyString(strColl))
          return true;
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
          return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        strType = XmlUtils.GetNodeAttr(ActionNode, "type");
        XoneDataCollection coll = Contents(strColl);
        if (coll == null) {
            String sb =
                    m_messages.GetMessage("SYS_MSG_OBJ_UPDATECNTFAIL",
                            "{0} failed. Cannot find a contents named '{1}'.");
            sb = sb.replace("{0}", "CXoneDataObject::DoUpdateCnt");
            sb = sb.replace("{1}", strColl);
            throw new XoneGenericException(-19191, sb);
        }

        // Type precedence runs from the action's own "type" attribute, to the contents field's
        // type, to "T".
        if (StringUtils.IsEmptyString(strType)) {
            strType = coll.FieldPropertyValue(strTarget, "type");
            if (StringUtils.IsEmptyString(strType)) {
                strType = "T";
            }
        }
        int n = (int)coll.getCount();
        if (n != 0) {
            Object vl = get(FieldName);
            // With a mask, the mask is expanded using this object's field value and then
            // converted. Without a mask, the raw field value is copied. Either way, every child
            // gets the same value.
            if (!StringUtils.IsEmptyString(strMask)) {
                strMask = ProcessMask(strMask, vl);
                vl = GetValueFromString(strMask, strType);
            }

            for (int i = 0; i < n; i++) {
                XoneDataObject obj = coll.get(i);
                obj.put(strTarget, vl);
            }
        }
        return true;
    }

    private boolean DoSetVal(XmlNode ActionNode) throws Exception {
        String strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");
        String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
        // An empty value skips the action completely, including the check that the field exists.
        if (!StringUtils.IsEmptyString(strValue)) {
            if (!FieldExists(strTmp)) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_SETVALFAIL",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}.");
                sb = sb.replace("{0}", "CXoneDataObject::DoSetVal");
                sb = sb.replace("{1}", strTmp);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneValidationException(-1991, sb);
            }

            // The field's declared type takes precedence over the action's "type" attribute.
            String strType = FieldPropertyValue(strTmp, "type");
            if (StringUtils.IsEmptyString(strType))
                strType = XmlUtils.GetNodeAttr(ActionNode, "type");

            Object vl = GetValueFromString(strValue, strType);
            put(strTmp, vl);
        }
        return true;
    }

    protected boolean DoUpdateAcc(XmlNode Action) throws Exception {
        XoneDataObject updateObj;
        XoneDataCollection acc;

        String strField = XmlUtils.GetNodeAttr(Action, "idfield");
        String strColl = XmlUtils.GetNodeAttr(Action, "coll");
        String str = XmlUtils.GetNodeAttr(Action, "acc");

        // "##SELF##" targets the application-level collection named by "coll". Any other value
        // first resolves the object named by idfield/coll, then that object's contents named by
        // "acc". If either step finds nothing, the action does nothing and reports success.
        if (!str.equals("##SELF##")) {
            updateObj = ObjectItem(strField, strColl);
            if (updateObj == null)
                return true;
            strColl = XmlUtils.GetNodeAttr(Action, "acc");
            acc = updateObj.Contents(strColl);
            if (acc == null)
                return true;
        } else {
            acc = getOwnerApp().GetCollection(strColl);
            if (acc == null)
                return true;
        }

        XmlNodeList itemList = Action.SelectNodes("item");
        for (int i = 0; i < itemList.count(); i++) {
            XmlNode item = itemList.get(i);

            String strFilter = "";
            XmlNodeList fieldList = item.SelectNodes("key");
            int j;
            // Builds an equality filter from the key nodes, joined with AND. Keys whose field has
            // no type in the target collection are left out of the filter entirely.
            for (j = 0; j < fieldList.count(); j++) {
                XmlNode field = fieldList.get(j);
                strField = XmlUtils.GetNodeAttr(field, "name");
                String strValue = XmlUtils.GetNodeAttr(field, "value");
                if (strValue.equals("##EVAL##"))
                    strValue = EvalProperty(field);
                String strPlace = XmlUtils.GetNodeAttr(field, "place");
                String strType = acc.FieldPropertyValue(strField, "type");
                if (!StringUtils.IsEmptyString(strType)) {
                    XoneDataObject exec =
                            FindUpdAccScopeObject(strPlace, this, null,
                                    null);
                    strValue = exec.PrepareSqlString(strValue);
                    if (!StringUtils.IsEmptyString(strFilter))
                        strFilter = strFilter + " AND ";
                    strFilter =
                            strFilter + strField + " = " + strValue;
                }
            }

            XoneDataObject accItem = acc.FindObject(strFilter);
            // No matching row means a new one is created and added before its fields are set. Each
            // item therefore ends with exactly one saved row, found or new.
            if (accItem == null) {
                accItem = acc.CreateObject();
                acc.AddItem(accItem);
            }

            if (accItem != null) {
                fieldList = item.SelectNodes("field");
                for (j = 0; j < fieldList.count(); j++) {
                    XmlNode field = fieldList.get(j);
                    strField = XmlUtils.GetNodeAttr(field, "name");
                    String strValue = XmlUtils.GetNodeAttr(field, "value");
                    if (strValue.equals("##EVAL##"))
                        strValue = EvalProperty(field);
                    String strPlace = XmlUtils.GetNodeAttr(field, "place");
                    Object o = null;
                    String strType =
                            accItem.FieldPropertyValue(strField, "type");
                    // Fields with no declared type are still written, but with null.
                    if (!StringUtils.IsEmptyString(strType)) {
                        XoneDataObject exec =
                                FindUpdAccScopeObject(strPlace, this, null,
                                        null);
                        strValue = exec.PrepareSqlString(strValue);
                        str = XmlUtils.GetNodeAttr(field, "strip");
                        // The "strip" flag removes every single quote from the prepared value
                        // before it is converted to the field type.
                        if (StringUtils.ParseBoolValue(str, false))
                            strValue = StringUtils.removeChars(strValue, "'");
                        o = exec.GetValueFromString(strValue, strType);
                    }
                    accItem.SetPropertyValue(strField, o);
                }

                strField = XmlUtils.GetNodeAttr(item, "saldo");
                if (!StringUtils.IsEmptyString(strField))
                    accItem.GetPropertyMacro(strField);
                // Each item is saved as soon as it is processed. Items handled earlier stay saved
                // if a later item throws.
                accItem.Save();
            }
        }
        return true;
    }

    private String EvalProperty(XmlNode FieldNode) throws XoneGenericException {
        String s = null;
        String str = XmlUtils.GetNodeAttr(FieldNode, "formula");
        if (!StringUtils.IsEmptyString(str)) {
            FormulaParser fp = new FormulaParser(m_messages);
            // Returns null when there is no formula or when parsing returns -1.
            if (-1 != fp.ParseFormula(str)) {
                Vector<Object> tokens = fp.getStack().getTokenList();
                for (int i = 0; i < tokens.size(); i++) {
                    Object token1 = tokens.elementAt(i);
                    if (token1 instanceof String) {
                        str = token1.toString();
                        if (FormulaParser.IsOperator(str))
                            continue;
                        // Replace [param] tokens with the value of the matching param node
                        if (str.startsWith("[") && str.endsWith("]")) {
                            String str1 = str.substring(1, str.length() - 1);
                            XmlNode param =
                                    FieldNode.SelectSingleNode("param", "name",
                                            str1);
                            if (param == null)
                                continue;
                            str = XmlUtils.GetNodeAttr(param, "place");
                            XoneDataObject exec = FindScopeObject(str, null, true);
                            if (exec == null)
                                continue;
                            str = XmlUtils.GetNodeAttr(param, "value");
                            if (StringUtils.IsEmptyString(str))
                                continue;
                            String strType =
                                    XmlUtils.GetNodeAttr(param, "type");
                            // Params and the result both default to type "N2" when no type is
                            // given.
                            if (StringUtils.IsEmptyString(strType))
                                strType = "N2";
                            Object vl = exec.GetValueFromString(str, strType);
                            token1 = vl;
                            tokens.removeElementAt(i);
                            tokens.insertElementAt(token1, i);
                        }
                    }
                }
                String strType = XmlUtils.GetNodeAttr(FieldNode, "type");
                if (StringUtils.IsEmptyString(strType))
                    strType = "N2";
                fp.setType(strType);
                Object vl = fp.EvaluateFormula();
                str = DevelopObjectValue(vl);
                return str;
            }
        }
        return s;
    }

    private XoneDataObject FindUpdAccScopeObject(String Place,
            XoneDataObject ContentsObj, XoneDataObject ComponentObj,
            XoneScopeList Scopes) {

        // Place is compared ignoring case. "contents" keeps the object the caller passed in,
        // "component" switches to ComponentObj, "object" means this, and any other name is
        // resolved as a scope.
        if (!Place.equalsIgnoreCase("contents")) {
            if (Place.equalsIgnoreCase("component"))
                ContentsObj = ComponentObj;
            else if (Place.equalsIgnoreCase("object"))
                ContentsObj = this;
            else
                ContentsObj =
                        FindScopeObject(Place, Scopes, 
                                true);
        }
        return ContentsObj;
    }

    protected boolean DoUpdateObj(XmlNode Action) throws Exception {
        boolean flag = true;
        String str = XmlUtils.GetNodeAttr(Action, "field");
        String strTmp = XmlUtils.GetNodeAttr(Action, "coll");
        XoneDataObject other = ObjectItem(str, strTmp);
        if (other != null) {
            // Runs the action's child actions against the referenced object. If that object can't
            // be found, the action succeeds without doing anything.
            return other.ExecuteNodeActions(Action);
        }
        return flag;
    }

    protected boolean DoSetFldVal(XmlNode Action) throws Exception {
        String strSourceField = XmlUtils.GetNodeAttr(Action, "sourcefld");
        if (!StringUtils.IsEmptyString(strSourceField)) {
            String strTargetFld = XmlUtils.GetNodeAttr(Action, "targetfld");
            if (!StringUtils.IsEmptyString(strTargetFld)) {
                String strValue = XmlUtils.GetNodeAttr(Action, "default");
                XoneDataObject obj = m_owner.getOwnerObject();
                if (obj != null) {
                    Object o = obj.get(strSourceField);
                    // The value is copied from the collection's owner object, not from this one.
                    // Only a null source falls back to the default. With no owner object, nothing
                    // is written at all.
                    if (o == null) {
                        // The type is read from this object's field with the source name. If it is
                        // missing, error -8100 is thrown, even when the default would not have
                        // been used.
                        String strType =
                                FieldPropertyValue(strSourceField, "type");
                        if (StringUtils.IsEmptyString(strType)) {
                            String sb =
                                    m_messages
                                            .GetMessage(
                                                    "SYS_MSG_OBJ_SETFLDVALFAIL",
                                                    "{0} failed. Field '{1}' has no defined type. Possible undefined property.");
                            sb = sb.replace("{0}", "CXoneDataObject::DoSetFldVal");
                            sb = sb.replace("{1}", strSourceField);
                            throw new XoneGenericException(-8100, sb);
                        }
                        // "##EMPTY##" stores null. A default is applied only for types starting
                        // with T or N, and any other type stores null.
                        if (!strValue.equals("##EMPTY##")) {
                            if (strType.charAt(0) == 'T')
                                o = strValue;
                            if (strType.charAt(0) == 'N') {
                                if (strValue.indexOf("##ENTID##") != -1) {
                                    XoneDataObject obj1 =
                                            (XoneDataObject) getOwnerApp().getCompany();
                                    String str1;
                                    // With no current company or currency, the macro becomes the
                                    // text NULL. A default that is exactly "NULL" then stores
                                    // null.
                                    if (obj1 != null)
                                        str1 = obj1.GetObjectIdString(false);
                                    else
                                        str1 = "NULL";
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##ENTID##", str1);
                                }
                                if (strValue.indexOf("##CURRID##") != -1) {
                                    XoneDataObject obj1 =
                                            (XoneDataObject) getOwnerApp().getCurrency();
                                    String str1;
                                    if (obj1 != null)
                                        str1 = obj1.GetObjectIdString(false);
                                    else
                                        str1 = "NULL";
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##CURRID##", str1);
                                }
                                if (strValue.indexOf("##ID##") != -1)
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##ID##", 
                                                    GetObjectIdString(false));
                                if (strValue.equals("NULL")) {
                                    o = null;
                                } else if (strType.length() == 1) {
                                    o = NumberUtils.SafeToLongObj(strValue);
                                } else {
                                    o =
                                            new Double(
                                                    NumberUtils
                                                            .SafeToDouble(strValue));
                                }
                            }
                        }
                    }
                    put(strTargetFld, o);
                }
            }
        }
        return true;
    }
}
