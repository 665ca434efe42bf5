package xone.runtime.core;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Objeto de datos en memoria perteneciente a una colección
 * {@link XoneDataCollection}. Sus propiedades se definen en los esquemas XML.
 * 
 * @see XoneDataCollection
 */
public class XoneDataObject implements IRuntimeObject {

	/**
	 * True mientras el objeto se está creando.
	 */
	protected boolean m_bIsCreating;

	/**
	 * True mientras se restauran valores; evita que se refresquen las
	 * traducciones.
	 */
	protected boolean m_bIsRestoring;

	/**
	 * If true, values in this object may require translation.
	 */
	protected boolean m_bXlatExist;

	/**
	 * Id interno del objeto; mayor que cero si el objeto ya existe.
	 */
	protected long m_lObjectId;

	/**
	 * Colección dueña (propietaria) de la entidad
	 */
	protected XoneDataCollection m_owner;

	/**
	 * Usado para obtener mensajes localizados.
	 * 
	 * @see xone.localization.utils.XoneMessageHolder#GetMessage
	 */
	protected XoneMessageHolder m_messages;

	/**
	 * Utilizado para generar dígitos de control para las cuentas bancarias.
	 * 
	 * @param Source
	 *            Número de cuenta completo, con o sin los separadores '#' y
	 *            '-'.
	 * @return Los dos dígitos de control, o null si la cuenta sin separadores
	 *         no tiene 20 posiciones.
	 */
	private String GenerateAccDigits(String Source) {
		// The first check digit covers positions 0-7 with the last eight weights of the second
		// table, as if two leading zeros were added. The second covers positions 10-19. Positions
		// 8-9, the check digits already present, are never read.
		int sum1 = 0;
		int sum2 = 0;
		String strDC = null;
		int[] nMult1 = { 4, 8, 5, 10, 9, 7, 3, 6 };
		int[] nMult2 = { 1, 2, 4, 8, 5, 10, 9, 7, 3, 6 };

		if (Source.indexOf('#') != -1) {
			Source = StringUtils.removeChars(Source, "#");
		}

		if (Source.indexOf("-") != -1) {
			Source = StringUtils.removeChars(Source, "-");
		}

		// Any other length after removing separators leaves strDC null.
		if (Source.length() == 20) {
			for (int n = 0; n < 10; n++) {
				if (n < 8) {
					sum1 += NumberUtils.SafeToInt(Source.substring(n,
							n + 1)) * nMult1[n];
				}

				sum2 += NumberUtils.SafeToInt(Source.substring(n + 10,
						n + 11))
						* nMult2[n];
			}
			// A result of 11 (remainder 0) becomes 0, and 10 (remainder 1) becomes 1, so each
			// digit stays single. Example: a sum of 23 gives 23 % 11 = 1, then 11 - 1 = 10, so the
			// digit is 1.
			sum1 = 11 - sum1 % 11;
			if (sum1 == 11) {
				sum1 = 0;
			} else if (sum1 == 10) {
				sum1 = 1;
			}

			sum2 = 11 - sum2 % 11;
			if (sum2 == 11) {
				sum2 = 0;
			} else if (sum2 == 10) {
				sum2 = 1;
			}

			strDC = String.format("%d%d", sum1, sum2);
		}
		return strDC;
	}

	/**
	 * Formatea el número de una cuenta bancaria {@code CCC} con guiones.
	 * 
	 * @param Value
	 *            La cuenta {@code CCC} con separadores {@code '#'} en las
	 *            posiciones 8 y 11, o bien 20 dígitos sin separadores.
	 * 
	 * @return La cuenta formateada, o el valor original si no tiene ninguno
	 *         de esos formatos.
	 */
	private String FormatCCC(String Value) {

		String strType = Value;
		// The '#' form is bank(0-3) # branch(4-7) # check(9-10) # account(12-21). For example
		// "1111#2222#33#4444444444" becomes "1111-2222-33-4444444444". Value must have at least 12
		// characters for these checks to run.
		if (Value.substring(8, 9).equals("#")
				&& Value.substring(11, 12).equals("#")) {
			strType = Value.substring(0, 4) + "-" + Value.substring(4, 8) + "-"
					+ Value.substring(9, 11) + "-" + Value.substring(12, 22);
		} else if (Value.length() == 20 && Value.indexOf("#") == -1 && Value.indexOf("-") == -1) {
			strType = Value.substring(0, 4) + "-" + Value.substring(4, 8) + "-"
					+ Value.substring(8, 10) + "-" + Value.substring(10, 20);
		}
		return strType;
	}

	/**
	 * Expande un número de cuenta abreviado con '.' rellenando con ceros.
	 * 
	 * @param Value
	 *            Número de la cuenta, p. ej. con la forma "43.1"
	 * 
	 * @return La cuenta expandida a la longitud definida en la empresa
	 *         (MAP_N5..MAP_N1), o a 8 si no hay ninguna definida. Si no hay
	 *         '.', se devuelve el valor sin espacios.
	 * @exception Exception
	 *                Si falla la lectura de las propiedades de la empresa.
	 */
	private String FormatAcc(String Value) throws Exception {
		int nAccLen = 8; // Longitud de máscara a aplicar
		int i;
		int x;

		String strAccForm = Value.trim();
		String strAcc = strAccForm;

		// Obtener los datos de la máscara
		XoneDataObject ent = (XoneDataObject) getOwnerApp().getCompany();
		if (ent != null) {
			// MAP_N5 is tried first, down to MAP_N1. The first level with a positive length sets
			// the mask, and otherwise 8 is kept.
			for (i = 5; i > 0; i--) {
				String str = "MAP_N" + i;
				Object vl = ent.GetPropertyValue(str);
				if (vl == null) {
					x = 0;
				} else {
					x = NumberUtils.SafeToInt(vl);
				}

				if (x > 0) {
					nAccLen = x;
					break;
				}
			}
		}

		// Buscar el separador
		int nLen = strAccForm.length();
		int nPos = strAccForm.indexOf('.');

		if (nPos != -1) {
			String str1 = strAccForm.substring(0, nPos);
			String str2 = strAccForm.substring(nPos + 1, nLen);
			strAcc = str1;
			// The zeros fill the gap between both parts. With mask 8, "43.1" becomes "43" +
			// "00000" + "1" = "43000001". If the parts together are longer than the mask, the
			// count goes negative, no zeros are added, and the parts are just joined.
			nAccLen -= str1.length() + str2.length();
			for (i = 0; i < nAccLen; i++) {
				strAcc += "0";
			}
			strAcc += str2;
		}

		return strAcc;
	}

	/**
	 * Transforma una fecha en el formato MMYY, MMYYYY o MM a su equivalente en
	 * MM/YYYY
	 * 
	 * @param Value
	 *            Valor en formato anterior
	 * @return Cadena del formato nuevo. Si el formato no fue adecuado, se
	 *         devuelve exactamente lo mismo recibido.
	 */
	private String AdjustMonthYear(String Value) {
		String s;
		if (StringUtils.IsEmptyString(Value)) {
			s = Value;
		} else if (Value.length() == 4) {
			int n = NumberUtils.SafeToInt(Value.substring(2, 4));
			// Two-digit years pivot at 50. "0325" gives "03/2025" and "0375" gives "03/1975".
			if (n < 50) {
				n = 2000 + n;
			} else if (n < 100) {
				n = 1900 + n;
			}
			s = Value.substring(0, 2) + "/" + n;
		} else if (Value.length() == 6) {
			s = Value.substring(0, 2) + "/" + Value.substring(2, 6);
		} else if (Value.length() == 2) {
			// A lone month takes the current year from the default calendar.
			Calendar dt = Calendar.getInstance();
			s = Value + "/" + dt.get(Calendar.YEAR);
		} else {
			s = Value;
		}

		return s;
	}

	/**
	 * Convierte una fecha 'dd/mm/yyyy' (o con año de dos dígitos) al formato
	 * ISO 'yyyymmdd'.
	 * 
	 * @param Value
	 *            Una fecha en formato cadena 'dd/mm/yyyy'
	 * @return Cadena que representa la fecha en formato ISO 'yyyymmdd', o el
	 *         valor original si no contiene dos '/'.
	 */
	private String AdjustDate(String Value) {
		if (!StringUtils.IsEmptyString(Value)) {
			int l = Value.length();
			int x = StringUtils.CountChars(Value, '/');
			String str;
			if (2 == x) {
				x = Value.indexOf("/");
				int k = Value.indexOf("/", x + 1);
				// The year is whatever follows the second '/'. Four-digit years pass unchanged,
				// and shorter ones use the same pivot at 50. For example "5/3/24" gives
				// "20240305". Day and month are not range-checked.
				int y = NumberUtils.SafeToInt(Value.substring(k + 1, l));
				if (y < 50) {
					y = 2000 + y;
				} else if (y < 100) {
					y = 1900 + y;
				}
				str = String.format("%04d%02d%02d", y,
						NumberUtils.SafeToInt(Value.substring(x + 1, k)),
						NumberUtils.SafeToInt(Value.substring(0, x)));
				Value = str;
			}
		}

		return Value;
	}

	/**
	 * Copia los valores de los campos ligados al campo indicado desde la
	 * colección de mapeo, y aplica las traducciones (xlat) definidas.
	 * 
	 * @param FieldName
	 *            El nombre del campo ligado por mapeo que ha cambiado su valor
	 * @return Devuelve true si la operación es exitosa
	 * @exception XoneGenericException
	 *                Si no se encuentra la colección de mapeo o falla la
	 *                traducción.
	 * @exception Exception
	 *                May throw an exception while getting data from internal
	 *                collections.
	 */
	private boolean RestoreMappedFields(String FieldName) throws Exception {
		XoneDataCollection coll = null;
		XoneDataObject obj = null;
		Object vl = null;
		XoneDataObject nullObj = null;
		String FunctionName = "CXoneDataObject::RestoreMappedFields";

		// Ahora buscar los campos (si alguno) ligado a este campo.
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto",
				FieldName);
		// Without props linked to this field there is nothing to copy, and the xlat handling is
		// skipped as well.
		if (nodeList.count() == 0) {
			return true;
		}

		// Encontrar la colección origen declarada en el mapeo

		String str = FieldPropertyValue(FieldName, "mapcol");

		boolean bRetain = StringUtils.ParseBoolValue(
				FieldPropertyValue(FieldName, "retain"), true);
		boolean bClearColl = false;

		// No habrá mapeos
		if (StringUtils.IsEmptyString(str)) {
			// Puede haber todavía un xlat
		} else {
			/*
			 * Caso de colección Join: la colección del objeto propietario es
			 * la colección de mapeo
			 */
			if (str.equals("##OWNERCOLL##")) {

				// In a join, the mapping collection is the one holding the owner object. Without
				// an owner object, "default-mapcol" names it instead.
				if (m_owner.getOwnerObject() != null) {
					coll = m_owner.getOwnerObject().getOwnerCollection();

				} else {
					str = FieldPropertyValue(FieldName, "default-mapcol");
					if (!StringUtils.IsEmptyString(str)) {
						coll = getOwnerApp().GetCollection(str);
					}
				}

			} else {
				coll = getOwnerApp().GetCollection(str);
			}

			if (coll == null) {
				String strMsg = m_messages.GetMessage(
						"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01",
						"{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");
				strMsg = strMsg.replace("{0}", FunctionName);
				strMsg = strMsg.replace("{1}", str);
				strMsg = strMsg.replace("{2}", FieldName);
				throw new XoneGenericException(-3200, strMsg);
			}

			Object vl2 = GetPropertyValue(FieldName);
			// Si el mapeo esta vacío no mapear
			if (vl2 == null) {
				// An empty mapping value clears every linked field instead of looking anything up.
				return DoRestoreMapValues(coll, FieldName, nullObj);
			}

			str = FieldPropertyValue(FieldName, "mapfld");

			// Obtener el tipo para realizar la búsqueda
			String strType = coll.FieldPropertyValue(str, "type");
			// An untyped key field takes its type from the collection's key kind: "T" for string
			// keys, "N" otherwise.
			if (StringUtils.IsEmptyString(strType)
					&& str.equals(coll.getIdFieldName())) {
				if (coll.getStringKey()) {
					strType = "T";
				} else {
					strType = "N";
				}
			}

			// Un número <= 0 o una cadena vacía se tratan como mapeo vacío
			long n;
			if (strType.startsWith("N")) {
				n = NumberUtils.SafeToLong(vl2);
				if (n <= 0) {
					return DoRestoreMapValues(coll, FieldName,nullObj);
				}
			} else {
				// -1 marks a text key, so the owner check below compares objects rather than
				// longs.
				n = -1;
				String strtmp = StringUtils.SafeToString(vl2);
				if (StringUtils.IsEmptyString(strtmp)) {
					return DoRestoreMapValues(coll,FieldName, nullObj);
				}
			}
			// The owner object is reused only when it belongs to the mapping collection and its
			// key equals the mapped value. In every other case obj is cleared and the lookup below
			// runs.
			obj = m_owner.getOwnerObject(); // Bypass para colecciones tipo join
			if (obj != null) {
				XoneDataCollection ownercoll = obj.getOwnerCollection();

				if (ownercoll != null) {
					if (coll.getName().equals(ownercoll.getName())) {
						vl = obj.GetPropertyValue(str);
						if (n != -1) {
							long l = NumberUtils.SafeToLong(vl);
							if (l != n) {
								obj = null;
							}
						} else if (!vl.equals(vl2)) {
							obj = null;
						}
					} else {
						obj = null;
					}

				} else {
					obj = null;
				}
			}

			/*
			 * Si el objeto propietario no sirve, buscar el objeto en la
			 * colección de mapeo.
			 */
			if (obj == null) {
				boolean b = false;
				if (coll.getUseObjectsInRestore()) {
					b = true;
				}
				obj = coll.GetObject(str, vl2, b, b);

				// Only an object fetched from the mapping collection can mark that collection for
				// clearing, and only when "retain" is false. Without a "retain" attribute it
				// counts as true.
				if (bRetain) {
					bClearColl = false;

				} else {
					bClearColl = true;
				}
			}

			if (obj != null) {
				if (!DoRestoreMapValues(coll, FieldName, obj)) {
					return false;
				}

			} else if (!coll.getUseObjectsInRestore()) {

				// Leer los valores directamente de la base de datos
				ResultSet rs = coll.GetResultSet(str, vl2);
				if (rs == null) {

					return false;
				}

				if (!DoRestoreMapValues(coll, FieldName, rs)) {
					return false;
				}
			}

			// The same linked fields are copied once for each ancestor collection of the owner.
			for (XoneDataCollection parent = m_owner.getParentCollection(); parent != null; parent = parent.getParentCollection()) {
				if (!DoRestoreMapValues(parent, FieldName, obj) ) {
					return false;
				}
			}
		}

		/*
		 * Si el campo tiene una traducción existente
		 */
		str = FieldPropertyValue(FieldName, "xlat");
		if (!StringUtils.IsEmptyString(str)) {
			coll = Contents(str);
			if (coll != null) {
				boolean bXlatExist = coll.getXlatExist();

				String strFieldFrom = FieldPropertyValue(FieldName, "cmpfield");
				String strSrch = FieldPropertyValue(FieldName, "cmpvalue");

				if (StringUtils.IsEmptyString(strFieldFrom)
						|| StringUtils.IsEmptyString(strSrch)) {
					// Sin campo o valor de comparación no hay traducción
				} else {

					// Obtener acá el valor a buscar
					if (strFieldFrom.equals("self") && strSrch.equals("self")) {
						// For "self"/"self" the first object of the xlat collection is used. The
						// collection is loaded fully first only when this object already exists.
						if (!coll.getFull() && m_lObjectId > 0 ) {

							coll.LoadAll();
						}
						obj = coll.get(0);

					} else {
						String strType = coll.FieldPropertyValue(strFieldFrom,"type");
						vl = GetValueFromString(strSrch, strType);
						if (vl instanceof String ) {
							strSrch = vl.toString();
							if (strType.equals("T") && strSrch.startsWith("'") &&
									strSrch.endsWith("'")) {
								strSrch = strSrch.substring(1, strSrch.length() - 2);
							}
							vl = strSrch;
						}

						boolean bSearchDB = false;
						if (bXlatExist && m_bXlatExist) {
						}

						// Buscar en la base de datos si el objeto no admite
						// traducciones o si ya existe
						if (m_bXlatExist) {
							bSearchDB = false;
						} else {
							bSearchDB = true;
						}

						if (!bSearchDB && m_lObjectId > 0) {
							bSearchDB = true;
						}

						obj = coll.GetObject(strFieldFrom, vl, true, bSearchDB);
					}

					String strFieldTo;
					// No se encontró un objeto que satisfaga la búsqueda
					if (obj == null) {
						// Crear un objeto de nuevo que contenga ese valor
						// Solamente si existe el atributo CREATE
						str = FieldPropertyValue(FieldName, "create");

						if (StringUtils.ParseBoolValue(str, false)) {
							obj = coll.CreateObject();
							if (obj == null) {
								strFieldFrom = FieldName;
								// Obtener el valor desde el objeto
								Object vl1;
								vl1 = get(strFieldFrom);
								strFieldTo = DevelopObjectValue(vl1);
								str = m_messages.GetMessage(
										"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02",
										"{0} failed. Field '{1}' Value: {2}");
								str = str.replace("{0}", FunctionName);
								str = str.replace("{1}", strFieldFrom);
								str = str.replace("{2}", strFieldTo);
								throw new XoneGenericException(
										-9000, str);
							}
							// Marcar la restauración mientras se asigna el valor
							m_bIsRestoring = true;

							// Aplicar el filtro de criterio
							if (!strFieldFrom.equals("self")) {
								obj.SetPropertyValue(strFieldFrom, vl);
							}
							m_bIsRestoring = false;

							coll.AddItem(obj);
						}
					}
					/*
					 * Si hay objeto traducido, copiarle el valor del campo
					 */
					if (obj != null) {
						str = FieldName;
						strFieldTo = FieldPropertyValue(str, "targetfield");
						if (StringUtils.IsEmptyString(strFieldTo)) {
							str = m_messages.GetMessage(
									"SYS_MSG_OBJ_NOXLATTARGET",
									"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
							str = str.replace("{0}", FunctionName);
							str = str.replace("{1}", strFieldTo);
							throw new XoneGenericException(
									-8888, str);
						}

						if (!obj.FieldExists(strFieldTo)) {
							str = m_messages.GetMessage(
									"SYS_MSG_OBJ_XLATMISSINGFLD",
									"{0} failed. Field '{1}' is missing in derived object.");
							str = str.replace("{0}", FunctionName);
							str = str.replace("{1}", strFieldTo);
							throw new XoneGenericException(
									-8889, str);
						}

						Object vl1 = get(str);
						obj.put(strFieldTo, vl1);

						if (strFieldTo.equals(FieldPropertyValue(str, "cmpfield"))) {
							str = FieldPropertyValue(str, "xlat");
							RestoreTranslatedValues(obj, str, strFieldTo);

						}
					}
				}
			}

		}

		obj = m_owner.getOwnerObject();
		if (obj == null) {
			
			
			if (bClearColl) {
				coll.Clear();
			}
			return true;
		}

		// Objects still being created do not push their values back into the owner object.
		if (!m_bIsCreating) { 
			str = m_owner.getName();
			obj.RestoreTranslatedValues(this, str, FieldName);
		}
		if (bClearColl) {
			coll.Clear();
		}
		return true;
	}

	/**
	 * Copies values from Source according to the xlatrefresh actions of contents whose src is
	 * Collection and whose changefld is TargetField. It does nothing when Source is null, while
	 * restoring, or without an xlatrefresh node.
	 */
	private boolean RestoreTranslatedValues(XoneDataObject Source,
			String Collection, String TargetField) throws Exception {

		// Copiar en el objeto actual los valores del objeto Source según las
		// entradas xlatrefresh que apuntan a la colección indicada y cuyo
		// campo de cambio es TargetField.
		if (Source == null || m_bIsRestoring) {
			return true;
		}

		XmlNode xlrNode = m_owner.GetNode("xlatrefresh");
		if (xlrNode == null) {

			return true;
		}

		// Contenidos que usan la colección indicada como origen
		XmlNodeList contList = m_owner.GetNodeList("contents", "src",
				Collection);
		for (int i = 0; i < contList.count(); i++) {
			XmlNode node = contList.get(i);
			String strCnt = XmlUtils.GetNodeAttr(node, "name");

			/*
			 * Encontrar todas las acciones de xlatrefresh para este contenido
			 */
			XmlNodeList nodeList = xlrNode.SelectNodes("action", "coll",  strCnt);
			for (int j = 0; j < nodeList.count(); j++) {
				// Obtener de cada una de estas entradas el origen y el
				// destino
				XmlNode xrnode = nodeList.get(j);
				String str = XmlUtils.GetNodeAttr(xrnode, "changefld");
				if (str.equals(TargetField)) {
					String strFieldTo = XmlUtils.GetNodeAttr( xrnode, "targetfld");
				
					
					XmlNode propNode = m_owner.GetNode("prop", "name", strFieldTo);
					 XmlUtils.GetNodeAttr(propNode, "type");
					String strFieldFrom = XmlUtils.GetNodeAttr(propNode, "cmpfield");
					if (StringUtils.IsEmptyString(strFieldFrom)) {
						continue;
					}

					// Verificar si el valor de los campos coincide
					boolean bUseThis;
					// A cmpfield of "self" always matches. Otherwise the parsed cmpvalue must
					// equal the value of Source's cmpfield.
					if (!strFieldFrom.equals("self")) {
						str = XmlUtils.GetNodeAttr(propNode, "cmpvalue");
						String strCmpType = Source.FieldPropertyValue(strFieldFrom, "type");
	
						Object vl = GetValueFromString(str, strCmpType);
	
						if (vl instanceof String) {
							str = vl.toString();
							if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
								if (str.length() > 2) {
									str = str.substring(1, str.length() - 2);
								} else {
									str = "";
								}
							}
							vl = str;
						}

						// Que tal si el objeto es un int en lugar de un
						// long, etc.
						Object vl1 = Source.GetPropertyValue(strFieldFrom);
						str = vl1.getClass().getName().toLowerCase();
						if (str.equals("int") || str.equals("byte")) {
							Long vl11 = new Long(NumberUtils.SafeToLong(vl1));
							vl1 = vl11;
						} else if (str.equals("single") || str.equals("decimal")) {
							Double vl11 = new Double(NumberUtils.SafeToDouble(vl1));
							vl1 = vl11;
						}
						bUseThis = vl.equals(vl1);
					} else {
						bUseThis = true;
					}
					// Si los valores coinciden, copiar el valor
					if (bUseThis) {
						strFieldFrom = XmlUtils.GetNodeAttr(xrnode, "sourcefld");
						put(strFieldTo, ((Source != null) ? Source.get(strFieldFrom) : null));
					}
				}

			}

		}
		return true;
	}

	/**
	 * Copies linked fields from a result set row, or sets them to null when Data is null. Data is
	 * closed on every path.
	 */
	private boolean DoRestoreMapValues(XoneDataCollection Collection,
			String FieldName, ResultSet Data) throws Exception {

		// Ahora buscar los datos de todas las entradas que están ligadas a
		// este campo
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
		
		for (int i = 0; i < nodeList.count(); i++) {
			XmlNode node = nodeList.get(i);
			String strFieldTo;
			// Props with a "bit" are maintained by PutBitmappedProperty, not by mapping.
			if (!StringUtils.IsEmptyString(XmlUtils.GetNodeAttr(node, "bit"))) {
					continue;
			}

			strFieldTo = XmlUtils.GetNodeAttr(node, "name");
			String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");
			boolean bUpdate = true;

			Object value;
			if ((Data !=  null)) {
				try {
					value = Data.getValue(strFieldFrom, m_owner.getTypeFromXml(m_owner.PropType(strFieldFrom)));

				} catch (Exception E) {
					/*
					 * Si no se puede leer el valor, restaurar usando los
					 * objetos de la colección
					 */
					Collection.setUseObjectsInRestore(true);
					Data.close();
					return RestoreMappedFields(FieldName);

				}
			} else {
				value = null;
			}
			if (bUpdate) {
				put(strFieldTo, value);
			}

		}
		if (Data != null) {
			Data.close();
		}

		return true;
	}

	/**
	 * Copies linked fields from Source, or sets them all to null when Source is null. A linked
	 * field missing in Source throws -2444.
	 */
	private boolean DoRestoreMapValues(XoneDataCollection Collection,
			String FieldName, XoneDataObject Source) throws Exception {
		
		// Ahora buscar los datos de todas las entradas que están ligadas a
		// este campo
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
		Object o;
		for (int i = 0; i < nodeList.count(); i++) {
			XmlNode node = nodeList.get(i);
			String strFieldTo;
			String str = XmlUtils.GetNodeAttr(node, "bit");
			if (!StringUtils.IsEmptyString(str)) {
					continue;
			}

			strFieldTo = XmlUtils.GetNodeAttr(node, "name");
			String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");
			boolean bUpdate = true;

			if (Source != null) {
				if (!Source.FieldExists(strFieldFrom)) {
					str = m_messages.GetMessage(
							"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03",
							"{0} failed. Cannot find linked field '{1}' to restore field '{2}'")
							.replace("{0}",
									"CXoneDataObject::DoRestoreMapValues")
							.replace("{1}", strFieldFrom).replace("{2}",
									strFieldTo);

					throw new XoneGenericException(
							-2444, str);
				}

				o = Source.get(strFieldFrom);
			} else {
				o = null;
			}
			if (bUpdate) {
				put(strFieldTo, o);
			}

		}

		return true;
	}

	/**
	 * Every call throws UnsupportedOperationException.
	 */
	private String ProtectString(String String, long Flags) {
		throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
	}

	/**
	 * Sets one bit of the field named in "linkedto" and then fires OnChange for FieldName.
	 */
	private void PutBitmappedProperty(String FieldName, Object Value) throws Exception {
		String strFld;
		String strVal;
		boolean bUpdate = true;
		boolean bAllow;
		
		// La propiedad representa un bit ('bit') del campo indicado en
		// 'linkedto'; ese campo puede ser numérico o una cadena de unos y
		// ceros.
		strFld = FieldPropertyValue(FieldName, "validate");
		if (StringUtils.ParseBoolValue(strFld, false)) {
			
			 // bAllow never becomes true, so a failed validation always leaves the field
			 // untouched. A passing one may replace Value with vd's value.
			 bAllow = false;
			XoneValidateData vd = new XoneValidateData(Value);
			if (!ValidateFieldValue(FieldName, vd)) {
				if (!bAllow) {
					return;
				}
				bUpdate = false;		
			}
			Value = vd.getValue();
		}

		if (bUpdate) {
			// Campo que almacena los bits
			strFld = FieldPropertyValue(FieldName, "linkedto");
			
			if (!StringUtils.IsEmptyString(strFld)) {
				strVal = FieldPropertyValue(FieldName, "bit");
				if (StringUtils.IsEmptyString(strVal)) {
					// Sin número de bit no hay nada que hacer
					return;
				}
				
				 
				int nBit = NumberUtils.SafeToInt(strVal);
				
				// Obtener el valor anterior.
				Object vl = GetPropertyValue(strFld);
				Object o;
				if ((vl instanceof String)) {
					String str = vl.toString();
					int n = str.length();
					
					// Si el bit supera la longitud de la cadena, ampliarla
					// con ceros por delante
					if (nBit > n - 1 || n == 0) {
						strVal = "";
						for (int i = 0; i < (nBit + 1); i++) {
							strVal = strVal + "0";
						}
						str = strVal + str;
						n = str.length();
					}
					int i = NumberUtils.SafeToInt(Value);
					// El bit 0 es el último carácter de la cadena
					char[] tmp = str.toCharArray();
					// Any non-zero Value sets the bit, and zero clears it.
					tmp[n - nBit - 1] =  ( i != 0 ? '1' : '0'); 
					str = new String(tmp);
					o = str;

				} else {
					long lVal = NumberUtils.SafeToLong(vl);
					int i = NumberUtils.SafeToInt(Value);
					// Máscara del bit
					long lMask = 1L << nBit;
					// Dejar a 0 este bit
					lVal &= ~lMask;
					if (i != 0) {
						lVal |= lMask;
					}

					// Asignar nuevo valor a la propiedad que almacena los
					// valores
					o = new Long(lVal);
				}
				
				
				// Guardar el campo de estado.
				SetPropertyValue(strFld, o);

				OnChange(FieldName);
			}
		}
	}
}
