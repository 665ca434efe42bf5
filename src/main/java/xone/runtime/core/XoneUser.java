package xone.runtime.core;

import java.security.MessageDigest;

import xone.interfaces.IUserCredentialValidator;
import xone.utils.Base64;
import xone.utils.StringUtils;

/**
 * Objeto usuario con soporte para Validación de credenciales.
 *
 */
public class XoneUser extends XoneDataObject implements IUserCredentialValidator {
	
	protected String m_strHashType;
	
	public XoneUser(XoneDataCollection OwnerCollection) {
		super(OwnerCollection);
		m_strHashType = "";
		try {
			m_strHashType = OwnerCollection.FieldPropertyValue("PWD", "hash-type");
		} catch (Exception e) {
			/* Se ignora. Sin tipo de hash la clave se compara sin transformar. */
		}
	}

	public boolean ValidateUserCredentials(Object[] UserData) throws Exception {
		boolean result = true;
		String strPwd = StringUtils.SafeToString(UserData[0]);
		String strObjPwd = StringUtils.SafeToString(get("PWD"));
		
		if (StringUtils.IsEmptyString(strPwd)) {
			if (StringUtils.IsEmptyString(strObjPwd)) result = true;
			else result = false;
		} else {
			if (!StringUtils.IsEmptyString(m_strHashType)) {
				/* Calcula el hash y se lo compara con el guardado */				
				MessageDigest md = null;
			
				if (m_strHashType.equals("MD5")) {
					md = MessageDigest.getInstance("MD5");
				} else {
					if (m_strHashType.equals("SHA1")) {
						md = MessageDigest.getInstance("SHA1");
					}
				}
				
				if (md!=null) {
					byte[] source = new byte[strPwd.length()];
					StringUtils.CopyAsBytes(strPwd, source, 0);
					md.update(source);
					byte[] digest = md.digest();
					strPwd = Base64.encodeBytes(digest);
				}
			}
			/* Compara como string */
			if (!strObjPwd.equals(strPwd)) result = false;
		}
		
		return result;
	}

}
