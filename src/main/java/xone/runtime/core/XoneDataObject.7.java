package xone.runtime.core;

import android.text.TextUtils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Runtime data object: cached property values, load and change events, delete rules and refresh
 * from the owner collection's connection.
 */
public class XoneDataObject implements IRuntimeObject
{
	protected XoneDataCollection m_owner;
	protected Hashtable<String,Object> m_lstNormalProperties = new Hashtable<String,Object>();

	protected Vector<String> m_lstXlatProperties = new Vector<String>();
	/**
	 * List of developed xlat properties
	 */
	protected Vector<String> m_lstDevelopedXlatProperties = new Vector<String>();
	protected boolean m_bIsCurrentItem;
	protected XoneMessageHolder m_messages;
	protected String m_strChangeField;
	protected boolean m_bFollowRules;

	private boolean LoadObjectContents(String ContentsName, ResultSet Source) throws Exception
	{
		XoneDataCollection cnt;
		String ContentsFromProp;

		cnt = Contents(ContentsName);
		if(cnt == null)
		{
			// Falls back to the field's "contents" attribute as an alternate collection name; both
			// lookups failing registers the same error.
			ContentsFromProp = m_owner.FieldPropertyValue(ContentsName, "contents");
			if(TextUtils.isEmpty(ContentsFromProp))
			{
				getOwnerApp().RegisterError(-1, "Cannot find contents with name '" + ContentsName + "'");
				return false;
			}
			else
				cnt = Contents(ContentsFromProp);
			if(cnt == null)
			{
				getOwnerApp().RegisterError(-1, "Cannot find contents with name '" + ContentsName + "'");
				return false;
			}
		}
		XoneDataCollection coll = cnt;
			// The target is unlocked and emptied before filling, so on failure it keeps only the
			// rows loaded so far.
			coll.Unlock();
			coll.Clear();
			XoneDataObject nobj;
			XoneDataCollection cll;
			while(true)
			{
				if( ! Source.next())
				{
					// The collection is marked full only when the source is exhausted; any create,
					// load or add failure leaves it not full and returns false.
					coll.setFull(true);

					return true;
				}
				else
				{
					cll = coll;
					nobj = cll.CreateObject(false);
					if(nobj == null)
					{
						// The wrapping message is registered only when an error number is already
						// set.
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Cannot create new object for contents '" + ContentsName + "'");
						break;
					}
					if( ! nobj.Load(Source))
					{
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Error loading object data for contents '" + ContentsName + "'");
						break;
					}
					if( ! cnt.AddItem(nobj))
					{
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Cannot add new object to contents '" + ContentsName + "'");
						break;
					}
				}
			}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//               onload  --> Runs onchange for the properties marked onload
	//                           and then the actions of the first 'load' node
	//                           found in the collection or its parents
	//

	protected boolean OnLoad() throws XoneGenericException
	{
		XoneDataCollection coll;
		int i;
		XmlNodeList prps;
		XmlNode loadNode = null;
		
		
		try
		{
			// Onload properties run for the owner collection and every ancestor, nearest first.
			coll = getOwnerCollection();
			do
			{
				prps = coll.GetNodeList("prop", "onload", "true");
				i = 0;
				for(i = 0; i < prps.count(); ++i)
				{
					OnChange(XmlUtils.GetNodeAttr(prps.get(i), "name"));
				}
				coll = coll.getParentCollection();
			}
			while(coll != null);

			// The nearest collection whose "load" node has at least one action wins; a "load" node
			// with no actions does not stop the search.
			coll = getOwnerCollection();
			do
			{
				prps = null;
				loadNode = coll.GetNode("load");
				if(loadNode != null)
				{
					prps = loadNode.SelectNodes("action");
					if(prps.count() > 0)
						break;
				}
				coll = coll.getParentCollection();
			}
			while(coll != null);
			if(prps != null)
			{
				for(i = 0; i < prps.count(); ++i)
				{
					XmlNode action = prps.get(i);
					
					XmlUtils.GetNodeAttr(action, "name");
					// Actions whose rules fail are skipped; the first action that fails aborts the
					// rest and returns false.
					if(EvaluateNodeRules(action))
						if(!ExecuteNodeAction(action))
							return false;
				}
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::AfterLoad");
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10181, sb);
		}
	}

	protected void OnChange(String FieldName) throws Exception
	{
		XmlNode onchangeNode = GetNode("onchange");
		if(onchangeNode != null)
		{
			// The previous change field is saved and restored so nested OnChange calls each see
			// their own field.
			String strOldChgField = m_strChangeField;
			m_strChangeField = FieldName;
			boolean b = true;
			XmlNode cnode = onchangeNode.SelectSingleNode("field", "name", FieldName);
			if(cnode != null)
				b = ExecuteNodeActions(cnode);
			// "##ANY##" actions run only if the field-specific actions succeeded or none exist.
			if(b)
			{
				//evaluate ##ANY##
				cnode = onchangeNode.SelectSingleNode("field", "name", "##ANY##");
				if(cnode != null)
					ExecuteNodeActions(cnode);
			}
			m_strChangeField = strOldChgField;
		}
	}

	private String GetMultipleKeyString() throws Exception
	{
		return GetMultipleKeyString(false);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//               SET DATA into objects...
	//
	public void SetPropertyValue(String FieldName, Object FieldValue) throws Exception
	{
		// MAP_SYS_ORDER is stored directly, bypassing field mapping and put().
		if("MAP_SYS_ORDER".equals(FieldName))
			m_lstNormalProperties.put(FieldName, FieldValue);
		else
		{
			String strField = m_owner.MapField(FieldName);
			put(strField, FieldValue);
		}
	}

	/**
	 * Deletes the object from the database, following the delete rules and
	 * running the pre-delete and post-delete actions.
	 */
	public boolean DeleteObject() throws XoneGenericException
	{
		boolean bDelete;

		boolean bDeleteActions = false;
		String FunctionName = "CXoneDataObject::DeleteObject";	//$NON-NLS-1$
		try
		{
			// With rules off the object is always deletable; the normal exits below set
			// m_bFollowRules back to true, so turning it off lasts one call.
			if( ! m_bFollowRules)
			{
				bDelete = true;		//no se deben seguir reglas...
			}
			else
			{
				bDelete = CanDelete();	//primeramente, podemos borrar el objeto ???...
			}
			if(bDelete)
			{
				//en colecciones especiales no se ejecutan las acciones previas y posteriores al borrado
				if( ! m_owner.getSpecial())
					bDeleteActions = true;
			}
			// Pre-delete actions run only when deletion is allowed and the collection is not
			// special.
			if(bDeleteActions && !ExecuteDeleteActions())
			{
				m_bFollowRules = true;
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_01", "{0} failed. Pre-delete actions have not been executed.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-6000, sb);
			}
			// An object with no object name or a "NULL" id has no row to delete, but post-delete
			// actions still run and true is returned.
			if(StringUtils.IsEmptyString(getObjectName()) || GetObjectIdString().equals("NULL"))
			{
				//No hay nada que borrar en la base de datos
			}
			else
			{
				// Rules that forbid deletion only return false when a database row exists.
				if( ! bDelete)
				{
					m_bFollowRules = true;
					return false;			//aqui no se debe ejecutar nada...
				}
				String strCmd = "DELETE FROM " + getFixedObjectName() + " WHERE " + getIdFieldName() + "=" + GetObjectIdString(true);	//$NON-NLS-1$ //$NON-NLS-2$
				m_owner.getConnection().ExecuteSqlString(strCmd);
			}
			if(bDelete && bDeleteActions)
			{
				if( ! ExecuteDeleteActions(true))
				{
					m_bFollowRules = true;
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_02", "{0} failed. Could not execute post-delete actions.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
					throw new XoneGenericException(-6001, sb);
				}
			}
			m_bFollowRules = true;
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-1001, sb);
		}
	}

	/**
	 * Loads the property-value pairs given as a parameter into the object.
	 *
	 * @param Params
	 *            - parameters containing the property-value pairs 
	 * @return true if the operation was successful
	 */
	public boolean Create(Object[] Params) throws XoneGenericException
	{
		String FunctionName = "CXoneDataObject::Create";	//$NON-NLS-1$

		try
		{
			int lUBound;

			lUBound = Params.length;
			if((lUBound & 1) != 0)
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-19195, sb);
			}
			// Walks name/value pairs: the loop's ++l1 plus the one at the end advance two slots
			// per pass, so {"A",1,"B",2} stores A=1 and B=2. The odd-length check above keeps
			// Params[l + 1] in range; a null Params throws on .length and surfaces as -1012.
			for(int l1 = 0; l1 < lUBound; ++l1)
			{
				int l = l1;
				Object vv1 = Params[l1];
				Object vv2;

				vv2 = Params[l + 1];
				if( ! (vv1 instanceof String))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
					sb = sb.replace("{1}", StringUtils.SafeToString(l));
					throw new XoneGenericException(-19196, sb);
				}
				String str = vv1.toString();
				if( ! FieldExists(str))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'").replace("{0}", FunctionName).replace("{1}", str);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sb = sb.replace("{2}", m_owner.getName());
					throw new XoneGenericException(-19197, sb);
				}
				put(str, vv2);
				++l1;
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch  (Exception e)
		{
			throw new XoneGenericException(-1012, "CXoneDataObject::Create ha fallado." + e.getMessage());
		}
	}

	/**
	 * Retrieves an object's properties from the database.
	 * Uses the access sentence of the owner collection.
	 *
	 * @return true if the operation was successful
	 */
	public boolean Refresh() throws Exception
	{
		return Refresh(null);
	}

	/**
	 * Refreshes an object using a custom sentence
	 */
	public boolean Refresh(String Sentence) throws Exception
	{
		ResultSet rs = null;

		String strIDString = GetObjectIdString(true);

		String FunctionName = "CXoneDataObject::Refresh";	//$NON-NLS-1$
		try
		{
			String strSQL;
			String strPK;

			// Special collections and objects without an id are left untouched and report success.
			if(m_owner.getSpecial() || StringUtils.IsEmptyString(strIDString))
			{
				return true;
			}
			String str = Sentence;
			strPK = getUpdateIdFieldName();
			if(m_owner.getUseRawSql())
				strPK = m_owner.QualifyField(strPK);
			if(StringUtils.IsEmptyString(str))
			{
				//Como generar un refresh standard a travez de sql ?
				str = m_owner.getAccessString();	//take an access string...
				// An access string lacking "##ID##" cannot select this object, so a primary-key
				// refresh query is generated instead.
				if(str.indexOf("##ID##") == -1)	//no ID key defined in access string
				{
					str = m_owner.GenerateRefreshSql(strPK);
				}
			}
			strSQL = PrepareSqlString(str);
			// Macros are evaluated only when "##" remains after PrepareSqlString.
			if(strSQL.contains("##"))
				strSQL = m_owner.EvaluateAllMacros(strSQL);
			rs = m_owner.getConnection().CreateRecordset(strSQL);
			if(rs == null)
			{
				String sb = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-1999, sb);
			}
			boolean ret = true;
			// No matching row leaves current values as they are and still returns true.
			if(rs.next())
			{
				ret = Load(rs);
			}
			rs.close();	//cerramos el resultset
			return ret;
		}
		catch(XoneGenericException e)
		{
			if(rs != null)
			{
				try
				{
					rs.close();		//cerramos el recordset
				}
				catch(SQLException ignored)
				{
				}
			}
			throw e;
		}
		catch  (Exception e)
		{
			if(rs != null)
			{
				try
				{
					rs.close();		//cerramos el recordset
				}
				catch(SQLException ignored)
				{
				}
			}
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10121, sb);
		}
	}

	/**
	 * Retrieves a property group name. 
	 *
	 * @param FieldName
	 *            - the property name whose group will be retrieved
	 * @return the group name
	 */
	public String PropertyGroup(String FieldName) throws Exception
	{
		return m_owner.PropetyGroup(FieldName);
	}

	/**
	 * Retrieves a property title. 
	 *
	 * @param FieldName
	 *            - the property name whose title will be retrieved
	 * @return the title
	 */
	public String PropertyTitle(String FieldName) throws Exception
	{
		String sVal;
		if(m_owner == null)
			return null;
		sVal = m_owner.PropertyTitle(FieldName);
		if(StringUtils.IsEmptyString(sVal))
			return sVal;
		if(sVal.contains("##"))
		{
			// This marker means an explicitly empty title and yields null.
			if(sVal.equals("##XONE_EMPTY_STRING##"))
			{
				return null;
			}
			sVal = PrepareSqlString(sVal);
			if( ! StringUtils.IsEmptyString(sVal))
			{
				// A title that expands to "NULL" yields null.
				if(sVal.equals("NULL"))
					sVal = null;
				else if(sVal.startsWith("'") || sVal.endsWith("'") && sVal.length() >= 2)
					sVal = sVal.substring(1, sVal.length() - 1);
			}
		}
		return sVal;
	}

	/**
	 * ExecuteDeleteActions <b>Without Parameters</b>: runs the pre-delete actions.
	 */
	private boolean ExecuteDeleteActions() throws Exception
	{
		return ExecuteDeleteActions(false);
	}

	/**
	 * Function that checks delete rules for the current object
	 *
	 * @return true if the current object could be deleted
	 */
	protected boolean CanDelete() throws Exception
	{
		String strIDString = GetObjectIdString(true);

		try
		{
			int i;
			XmlNode deleteNode;
			XmlNodeList rules;

			// An object without an id can always be deleted; rules and the read-only flag are not
			// checked.
			if(StringUtils.IsEmptyString(strIDString))
			{
				//Un objeto sin ID puede ser borrado
			}
			else
			{
				//Aqui se evalua si el objeto puede ser borrado o no en funcion de:
				//'<delete>'
				XoneDataCollection coll = m_owner;
				// Only the nearest collection whose "delete" node has rules is used; every rule
				// there must pass.
				do
				{
					rules = null;
					deleteNode = coll.GetNode("delete");
					if(deleteNode != null)
					{
						rules = deleteNode.SelectNodes("rule");
						if(rules.count() > 0)
							break;
					}
					coll = coll.getParentCollection();
				}
				while(coll != null);
				if(rules != null)
				{
					for(i = 0; i < rules.count(); ++i)
					{
						XmlNode node = rules.get(i);
						if( ! EvaluateRule(node))
						{
							return false;	//si una regla de delete no es cumplida, NO se puede hacer el borrado !
						}
					}
				}
				//Si la coleccion se especifica como READ-ONLY, entonces no se puede borrar ningun elemento...
				if(StringUtils.ParseBoolValue(m_owner.CollPropertyValue("readonly"), false))		//$NON-NLS-1$
				{
					// Reached only after all rules passed; a read-only collection throws -8101
					// rather than returning false.
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CANNOTDELETE", "Cannot delete object. Collection '{0}' is read-only.");	//$NON-NLS-1$
					sb = sb.replace("{0}", m_owner.getName());
					throw new XoneGenericException(-8101, sb);
				}
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch  (Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete");	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10151, sb);
		}
	}

	/**
	 * Retrieves the value of a normal property
	 * @throws Exception 
	 */
	protected Object GetNormalProperty(String FieldName) throws Exception
	{
		Object vl = null;

		// Cached values, including null, are returned without reloading; containsKey distinguishes
		// a cached null from a missing entry.
		if( ! m_lstNormalProperties.containsKey(FieldName))
		{
			if( ! StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")))		//$NON-NLS-1$
			{
				//no hay en la lista, traer valor...
				if( ! DevelopXlatProperties(FieldName))	//Evaluar el contenido de la propiedad xlat
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETNORMALPROPFAIL", "CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'").replace("{0}", FieldName);	//$NON-NLS-1$ //$NON-NLS-2$
					throw new XoneGenericException(-19199, sb);
				}
				if(m_lstNormalProperties.containsKey(FieldName))
					vl = m_lstNormalProperties.get(FieldName);	//Ahora si podemos obtener NULL como valor
			}
			else
			{
				// Linked fields are resolved here only when the connection lacks outer joins;
				// otherwise the current-item path applies.
				String strLinkedTo;

				//Campos ligados: solo es necesario cuando la base de datos
				//no soporta OUTER JOINS...
				if( ! m_owner.getConnection().IsOuterJoinSupported()
						&& ! StringUtils.IsEmptyString(strLinkedTo = FieldPropertyValue(FieldName, "linkedto")))		//$NON-NLS-1$
				{
					String strLinkedField = FieldPropertyValue(FieldName, "linkedfield");		//$NON-NLS-1$
					if( ! StringUtils.IsEmptyString(strLinkedField))
					{
						//El objeto se debe refrescar dependiendo de los campos ligados
						RestoreMappedFields(strLinkedTo);
						if(m_lstNormalProperties.containsKey(FieldName))
						{
							vl = m_lstNormalProperties.get(FieldName);	//Ahora si podemos obtener NULL como valor
						}
					}
				}
				else if(m_bIsCurrentItem)
				{
					// Only non-null current-item values are cached, so a null is fetched again on
					// the next read.
					vl = m_owner.GetCurrentItemValue(FieldName);
					if(vl != null)
						m_lstNormalProperties.put(FieldName, vl);
				}
			}
		}
		else
			vl = m_lstNormalProperties.get(FieldName);
		return ProcessValue(FieldName, vl);
	}

	/**
	 * Converts a raw property value according to the field's type and attributes.
	 */
	private Object ProcessValue(String FieldName, Object Value) throws Exception
	{
		// An xlat field is developed at most once; m_lstDevelopedXlatProperties records that so
		// later null reads skip it.
		if((Value == null) && m_lstXlatProperties.contains(FieldName) && ! m_lstDevelopedXlatProperties.contains(FieldName))
		{
			if( ! DevelopXlatProperties(FieldName))
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'");
				sb = sb.replace("{0}", FieldName);
				throw new XoneGenericException(-19991, sb);
			}
			m_lstDevelopedXlatProperties.addElement(FieldName);
		}
		if(Value == null)
		{
			return AdjustNullValue(FieldName);
		}
		Object o = Value;
		String str;
		if(Value instanceof String)
		{
			str = Value.toString();
			String strType, strProtect;
			strType = FieldPropertyValue(FieldName, "type");
			if(StringUtils.IsEmptyString(strType))
				strType = "T";
			if(strType.equals("TW"))
			{
				int n = NumberUtils.SafeToInt(Value);
				str = getOwnerApp().GetWeekDayName(n);
			}
			else if(strType.equals("X"))
			{
				if( ! StringUtils.IsEmptyString(str))
				{
					// With a hash-type set, the Base64 text is returned as stored; only without
					// one is it decoded to a string.
					byte[] buffer = Base64.decode(str);
					String strTmp = FieldPropertyValue(FieldName, "hash-type");
					if(StringUtils.IsEmptyString(strTmp))
						str = StringUtils.ReadFromBytes(buffer);
				}
			}
			else
			{
				strProtect = FieldPropertyValue(FieldName, "protect");
				if( ! StringUtils.IsEmptyString(strProtect))
					if( ! (strProtect.equals("0") || strProtect.equals("false")))
						str = UnprotectString(str, strProtect);
				int nLen = str.length();
				switch(nLen)
				{
				// An 8-char "TD" value is read as yyyyMMdd and rewritten as dd/MM/yyyy, e.g.
				// "12345678" becomes "78/56/1234"; other lengths pass through unchanged.
				case 8:
					if(strType.equals("TD"))
					{
						str = String.format("%02d/%02d/%04d",
							Integer.parseInt(str.substring(6, 8)),
							Integer.parseInt(str.substring(4, 6)),
							Integer.parseInt(str.substring(0, 4)));
					}
					break;
				case 22:
					if(strType.equals("TC"))
					{
						if(str.substring(8, 9).equals("#"))
							if(str.substring(11, 12).equals("#"))
							{
								// Drops the two '#' and joins the pieces with '-', e.g.
								// "AAAABBBB#CC#DDDDDDDDDD" becomes "AAAA-BBBB-CC-DDDDDDDDDD" (22
								// to 23 chars). strType is reused as scratch here and no longer
								// holds the type.
								strType = str.substring(0, 4) +
								"-" + str.substring(4, 8) +
								"-" + str.substring(9, 11) +
								"-" + str.substring(12, 22);
								str = strType;
							}
					}
					break;
				default:
					break;
				}
			}
			o = str;
		}
		if(Value instanceof Double)
		{
			Double dbl;
			dbl = (Double)Value;
			str = FieldPropertyValue(FieldName, "type");
			// "N" and "NC" doubles become Integer by truncation toward zero: 3.9 gives 3, -3.9
			// gives -3.
			if("N".equals(str) || "NC".equals(str))
			{
				return (new Integer(dbl.intValue()));
			}
		}
		// These entries are removed after each read, so the next access goes back through
		// GetNormalProperty's load path.
		if(FieldName.equals("MAP_MULTIPLE") || FieldName.equals("MAP_REFINE"))
		{
			//Liberar el contenido para que se pueda volver a cargar mas tarde
			m_lstNormalProperties.remove(FieldName);
		}
		return o;
	}

	private String UnprotectString(String Source, String ProtectCode)
	{
		throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
	}
}
