/*
 * Company data object that acts after storing MAP_IDCURRENTUSER. For a positive numeric id it
 * builds the user id string, and when the app has a current user it copies that user's level and
 * DERECHOS fields into MAP_SYS_ properties and derives MAP_SYS_USERISADMIN. It then calls OnLogon
 * on the owner app.
 */
package xone.runtime.core;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCompany extends XoneDataObject {

    public XoneCompany(XoneDataCollection OwnerCollection) {
        super(OwnerCollection);
    }

    @Override
    public void put(String FieldName, long value) throws Exception {
        // Boxes the long so both overloads share the MAP_IDCURRENTUSER handling.
        put(FieldName, new Long(value));
    }

    @Override
    public void put(String FieldName, Object value) throws Exception {
        super.put(FieldName, value);

        if (FieldName.equals("MAP_IDCURRENTUSER")) {
            if (ObjUtils.IsNumeric(value)) {
                long nId = NumberUtils.SafeToLong(value);
                if (nId > 0) {
                    getOwnerApp().GenerateUserIdString(nId);
                    if (getOwnerApp().getUser() != null) {
                        XoneDataObject user = getOwnerApp().getUser();
                        SetPropertyValue("MAP_SYS_USERLEVEL1", user.get("%LEVEL1"));
                        SetPropertyValue("MAP_SYS_USERLEVEL2", user.get("%LEVEL2"));

                        boolean bIsAdmin = false;
                        Object o = user.get("%LEVEL3");
                        SetPropertyValue("MAP_SYS_USERLEVEL3", o);
                        if (ObjUtils.IsNumeric(o)) {
                            if (NumberUtils.SafeToLong(o) != 0) {
                                bIsAdmin = true;
                            }
                        }
                        o = user.get("DERECHOS");
                        long n = NumberUtils.SafeToLong(o);
                        // Admin when the low eight bits of DERECHOS are all set: 511 & 255 = 255
                        // counts, 254 does not, though a nonzero %LEVEL3 already made it admin.
                        if ((n & 255) == 255) {
                            bIsAdmin = true;
                        }

                        SetPropertyValue("MAP_SYS_DERECHOS", o);
                        n = (bIsAdmin) ? 1 : 0;
                        SetPropertyValue("MAP_SYS_USERISADMIN", new Long(n));
                    }
                }
            }
            // Reached for any MAP_IDCURRENTUSER value, including non-numeric ones or ids of zero
            // or less.
            getOwnerApp().OnLogon();
        }
    }
}
