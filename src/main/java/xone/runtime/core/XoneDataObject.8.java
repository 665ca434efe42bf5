package xone.runtime.core;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.VbsScript;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject {
	protected boolean							m_bXlatExist;
	protected long								m_lObjectId;
	protected XoneDataCollection				m_owner;
	protected Vector<String>					m_lstDevelopingFields;
	protected XoneMessageHolder					m_messages;

	private boolean DevelopXlatProperties(String FieldName)
			throws Exception {
		boolean bSelf = false;
		String FunctionName = "CXoneDataObject::DevelopXlatProperties";
		// Work is done only while FieldName is already listed as developing; otherwise the method
		// returns true without touching any field.
		if (this.m_lstDevelopingFields.contains(FieldName)) {
			this.m_owner.getAccessString();
			XoneDataCollection coll = this.m_owner;
			do {
				XmlNodeList nodeList;
				if (!StringUtils.IsEmptyString(FieldName)) {
					nodeList = coll.GetNodeList("prop", "name", FieldName);
				} else {
					nodeList = coll
							.GetNodeList("prop", "xlat", null, true);
				}
				for (int i = 0; i < nodeList.count(); i++) {
					XmlNode contNode = nodeList.get(i);
					String str = XmlUtils.GetNodeAttr(
							contNode, "xlat");
					if (!StringUtils.IsEmptyString(str)) {
						String strFld = XmlUtils.GetNodeAttr(
								contNode, "name");
						Object vl = this.GetRawPropertyValue(strFld);
						// Only fields whose raw value is still null get filled, so a value that is
						// already present is never replaced by the translated one.
						if (vl == null) {
							XoneDataCollection newColl = this
									.Contents(str);
							if (newColl != null) {
								boolean bXlatExist = newColl
										.getXlatExist();
								String strFld1 = XmlUtils
										.GetNodeAttr(contNode,
												"cmpfield");
								String strVal = XmlUtils
										.GetNodeAttr(contNode,
												"cmpvalue");
								if ((strFld1.equals("self"))
										&& (strVal.equals("self"))) {
									bSelf = true;
								}
								boolean bCircular = false;
								String strTmp = null;
								if (strVal.startsWith("##FLD_")) {
									strTmp = XmlUtils
											.GetNodeAttr(
													contNode,
													"name");
									str = new StringBuilder(
											"##FLD_").append(
											strTmp)
											.append("##")
											.toString();
									// A cmpvalue of "##FLD_<name>##" naming this same prop marks a
									// circular reference; the value is then read from the field
									// itself instead of parsed from the string.
									if (strVal.equals(str)) {
										bCircular = true;
									}
								}

								if ((!StringUtils
										.IsEmptyString(strFld1))
										&& (!StringUtils
												.IsEmptyString(strVal))) {
									str = newColl
											.FieldPropertyValue(
													strFld1,
													"type");
									if ((!StringUtils
											.IsEmptyString(str))
											|| (bSelf)) {
										if (!bSelf) {
											if (!bCircular) {
												vl = GetValueFromString(
														strVal,
														str);
											} else {
												vl = GetRawPropertyValue(strTmp);
											}
										}
										boolean bSearchDB;
										if (bXlatExist) {
											if (this.m_bXlatExist) {
												bSearchDB = false;
											} else {
												bSearchDB = true;
											}
										} else {
											bSearchDB = true;
										}

										// An object with an id above zero always searches the
										// database, even when both sides report xlat data.
										if ((!bSearchDB)
												&& (this.m_lObjectId > 0L))
											bSearchDB = true;
										// With cmpfield and cmpvalue both "self", the lookup key
										// is the id of the first item of the target collection,
										// read only when that collection has items and the
										// database is searched.
										if (bSelf) {
											strTmp = null;
											if ((0L != newColl
													.getCount())
													&& (bSearchDB)) {
												newColl.StartBrowse();
												XoneDataObject obj = newColl
														.getCurrentItem();
												strTmp = obj
														.GetObjectIdString();
												newColl.EndBrowse();
											}
										} else
											strTmp = strFld1;
										XoneDataObject obj;
										// A circular reference whose own field is still null gets
										// no lookup, so the field stays null.
										if ((bCircular)
												&& (vl == null)) {
											obj = null;
										} else {
											if (strTmp == null)
												obj = newColl.get(0);
											else {
												obj = newColl.GetObject(
														strTmp,
														null,
														true,
														bSearchDB);
											}
										}
										if (obj != null) {
											strFld1 = XmlUtils
													.GetNodeAttr(
															contNode,
															"targetfield");
											if (StringUtils
													.IsEmptyString(strFld1)) {
												strFld1 = XmlUtils
														.GetNodeAttr(
																contNode,
																"name");
												String sb = this.m_messages
														.GetMessage(
																"SYS_MSG_OBJ_NOXLATTARGET",
																"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");

												sb = sb.replace(
														"{0}",
														FunctionName);
												sb = sb.replace(
														"{1}",
														strFld1);

												// Error -8888 means the prop has no targetfield
												// attribute.
												throw new XoneGenericException(
														-8888,
														sb);
											}

											if (!obj.FieldExists(strFld1)) {
												String sb = this.m_messages
														.GetMessage(
																"SYS_MSG_OBJ_XLATMISSINGFLD",
																"{0} failed. Field '{1}' is missing in derived object.");

												sb = sb.replace(
														"{0}",
														FunctionName);
												sb = sb.replace(
														"{1}",
														strFld1);
												// Error -8889 means targetfield names a field the
												// found object does not have.
												throw new XoneGenericException(
														-8889,
														sb);
											}

											// Computed fields (see IsSpecialField) are read
											// through get so they are evaluated; plain fields are
											// read raw.
											if (!obj.IsSpecialField(strFld1))
												vl = obj.GetRawPropertyValue(strFld1);
											else {
												vl = obj.get(strFld1);
											}
											if (vl != null) {
												strFld1 = XmlUtils
														.GetNodeAttr(
																contNode,
																"name");
												// The name is listed as developing only while put
												// runs and is removed right after.
												this.m_lstDevelopingFields
														.addElement(strFld1);

												this.put(
														strFld1,
														vl);

												this.m_lstDevelopingFields
														.removeElement(strFld1);
											}
										}
									}
								}
							}
						}
					}
				}
				// Xlat props are searched in the owner collection and then every parent
				// collection.
				coll = coll.getParentCollection();
			} while (coll != null);
			return true;
		}
		return true;
	}

	// A field is special when its value is computed (bit of a linked field, formula, method or xlat)
	private boolean IsSpecialField(String FieldName) throws Exception {
		// linkedto counts only together with bit; either one alone does not make the field
		// special.
		return ((!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedto"))) && (!StringUtils
				.IsEmptyString(FieldPropertyValue(FieldName, "bit"))))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "formula")))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "method")))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")));
	}

	public boolean ExecuteDeleteActions(boolean AfterActions) throws Exception {
		boolean z = true;
		String strIDString = GetObjectIdString(true);
		try {
			// An object with an empty id string runs no delete actions and reports success.
			if (!StringUtils.IsEmptyString(strIDString)) {
				XoneDataCollection coll = this.m_owner;
				do {
					XmlNode deleteNode = coll.GetNode("delete");

					// The walk stops at the first collection without a delete node, and parent
					// collections are not checked.
					if (deleteNode == null) {
						return z;
					}

					XmlNodeList nodeList = deleteNode
							.SelectNodes(AfterActions ? "afteraction" : "action");
					for (int i = 0; i < nodeList.count(); i++) {
						XmlNode node = nodeList.get(i);
						if (EvaluateNodeRules(node))
							if (!ExecuteNodeAction(null, node,
									2)) {
								// The first failing action stops the run, and the remaining
								// actions and parents are skipped.
								return false;
							}
					}
					coll = coll.getParentCollection();
				} while (coll != null);

				return z;
			}
			return z;
		} catch (XoneGenericException e) {
			// XoneGenericException passes through unchanged; any other exception is wrapped as
			// -10171 with its message appended.
			throw e;
		} catch (Exception e) {
			String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL",
					"{0} failed. ").replace("{0}",
					"CXoneDataObject::ExecuteDeleteActions");
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10171, sb);
		}
	}

	public double GetDblVal(String FieldName) throws Exception {
		Object vl = this.get(FieldName);
		double d = 0.0D;
		try {
			// A value that cannot be converted reads as 0.0.
			d = NumberUtils.SafeToDouble(vl);
		} catch (Exception e) {
		}
		return d;
	}

	protected boolean ExecuteNodeAction(XmlNode Action) throws Exception {
		return ExecuteNodeAction(null, Action);
	}

	protected boolean ExecuteNodeAction(String FieldName, XmlNode Action)
			throws Exception {
		// Type 1 is the default; only mapval behaves differently for other types.
		return ExecuteNodeAction(FieldName, Action, 1);
	}

	protected boolean ExecuteNodeAction(String FieldName, XmlNode Action,
			int ActionType) throws Exception {
		String str = XmlUtils.GetNodeAttr(Action, "name");
		// An action with no name fails; a name not listed here goes to ExecuteExternalAction.
		return StringUtils.IsEmptyString(str) ? false : str.equals("link") ? DoLink(
				FieldName, Action) : str.equals("executesql") ? DoExecuteSql(Action) : str
				.equals("executecompsql") ? DoExecuteCompSql(Action) : str
				.equals("executenode") ? ExecuteNode(XmlUtils.GetNodeAttr(
				Action, "nodename")) : str.equals("addval") ? DoAddVal(
				Action, null) : str.equals("mapval") ? ActionType == 2 ? DoDelMapVal(Action)
				: DoMapVal(Action)
				: str.equals("setfldval") ? DoSetFldVal(Action) : str
						.equals("updateobj") ? DoUpdateObj(Action) : str
						.equals("updateacc") ? DoUpdateAcc(Action) : str
						.equals("setval") ? DoSetVal(Action) : str
						.equals("updatecnt") ? DoUpdateCnt(FieldName,
						Action) : str.equals("generatecnt") ? DoGenerateCnt(
						FieldName, Action) : str
						.equals("generatemember") ? DoGenerateMember(
						FieldName, Action) : str.equals("updatemember") ? DoUpdateMember(
						FieldName, Action)
						: str.equals("updatedepth") ? DoUpdateDepth(
								FieldName, Action)
								: str.equals("generate") ? DoGenerate(Action)
										: str.equals("executemethod") ? InvokeMethod(Action)
												: str.equals("for-each-contents") ? DoForEachContents(
														FieldName, Action)
														: str.equals("add-content") ? DoAddContent(Action)
																: str.equals("remove-content") ? DoRemoveContent(Action)
																		: str.equals("runscript") ? DoRunScript(Action)
																				: str.equals("msgbox") ? DoMessageBox(Action)
																						: ExecuteExternalAction(FieldName, Action);
	}

	protected Object PreprocessValue(String FieldName, String DestField,
			Object Value) {
		return Value;
	}

	protected boolean ValidateFieldValue(String FieldName,
			XoneValidateData Data) throws Exception {
		boolean z = true;
		boolean bResult = true;
		XmlNode validateNode = GetNode("validate");
		if (validateNode != null) {
			XmlNode node = validateNode.SelectSingleNode("field",
					"name", FieldName);
			if (node != null) {
				XmlNodeList rules = node.SelectNodes("rule");
				for (int i = 0; i < rules.count(); i++) {
					XmlNode rule = rules.get(i);
					// Rules whose scope object cannot be found are skipped, not treated as
					// failures.
					XoneDataObject exec = FindScopeObject(rule, null);
					if (exec == null)
						continue;
					XoneRuleResult result = exec.EvaluateRule(FieldName,
							Data.getValue(), rule, null);
					bResult = result.getRuleResult();
					if (bResult)
						continue;
					// Only the first failing rule decides; allowupdate defaults to false when
					// absent.
					Data.setAllow(
							StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(rule, "allowupdate"), false));

					return bResult;
				}

				// No validate node, no entry for the field, or all rules passing all mean the
				// value is valid.
				return z;
			}
		}

		return z;
	}

	// Unknown actions are accepted without doing anything
	private boolean ExecuteExternalAction(String FieldName, XmlNode Action) {
		return true;
	}

	private boolean DoMessageBox(XmlNode ActionNode) {
		long nOptions = 0L;
		String strMessage = XmlUtils.GetNodeAttr(ActionNode, "message");

		String strCaption = XmlUtils.GetNodeAttr(ActionNode, "caption");

		if (StringUtils.IsEmptyString(strCaption)) {
			// An empty caption falls back to the application name.
			strCaption = getOwnerApp().getApplicationName();
		}

		String str = XmlUtils.GetNodeAttr(ActionNode, "options");
		if (!StringUtils.IsEmptyString(str))
			nOptions = NumberUtils.SafeToInt(str);
		return getOwnerApp().DoMessageBox(strMessage, strCaption, nOptions);
	}

	protected boolean DoRunScript(XmlNode ActionNode) throws Exception {
		ScriptContext ctx = new ScriptContext(this);

		XmlNodeList includes = ActionNode.SelectNodes("include");
		for (int i = 0; i < includes.count(); i++) {
			String strFilename = includes.get(i).getAttrValue(
					"file");
			if (!StringUtils.IsEmptyString(strFilename)) {
				VbsScript script = getOwnerApp().LoadIncludeFile(strFilename, null, "vbscript");
				// One include that fails to load aborts before any script runs.
				if (script == null) {
					return false;
				}
				ctx.getLocalIncludes().addElement(script);
			}
		}

		XmlNodeList scripts = ActionNode.SelectNodes("script");
		for (int i = 0; i < scripts.count(); i++) {
			XmlNode script = scripts.get(i);
			XmlNode xs = script;
			String str = XmlUtils.GetNodeAttr(script,
					"name");
			// An unnamed script runs its own text; a named one runs the owner's script node of
			// that name and is silently skipped if none exists.
			if ((StringUtils.IsEmptyString(str))
					|| ((xs = this.m_owner.GetNode("script", "name", str)) != null)) {
				String strLang = XmlUtils
						.GetNodeAttr(xs, "language");

				if (StringUtils.IsEmptyString(strLang)) {
					strLang = "VBScript";
				}
				String strScript = xs.getText();
				String strFunctionName = getOwnerApp().GenerateFunctionName(
						ActionNode);
				if (!getOwnerApp().RunScript(strFunctionName, strLang, strScript, ctx)) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean DoRemoveContent(XmlNode ActionNode) throws Exception {
		boolean z = true;
		XoneDataObject obj = null;

		if (ActionNode != null) {
			String str = XmlUtils.GetNodeAttr(ActionNode,
					"contents");

			if (!StringUtils.IsEmptyString(str)) {
				XoneDataCollection coll = Contents(str);
				if (coll != null) {
					XmlNodeList items = ActionNode.SelectNodes("key");

					String strCmd = "";
					for (int i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						// Keys naming a field with no type in the target collection are left out
						// of the filter.
						if (!StringUtils.IsEmptyString(strType)) {
							// Quotes in the value are parked as [%COMMENT] so that stripping the
							// quotes PrepareSqlString may add leaves the originals. For example,
							// O'Neil becomes O[%COMMENT]Neil and ends as O'Neil.
							String strValue = StringUtils.Replace(
									XmlUtils.GetNodeAttr(item,
											"value"),
									"'",
									"[%COMMENT]");
							strValue = StringUtils.Replace(
									StringUtils.Replace(PrepareSqlString(strValue),
											"'", ""),
									"[%COMMENT]",
									"'");
							Object vl = GetValueFromString(strValue, strType);
							strValue = DevelopObjectValue(vl);
							if (!StringUtils.IsEmptyString(strCmd)) {
								strCmd = new StringBuilder(
										String.valueOf(strCmd))
										.append(" AND ")
										.toString();
							}
							str = new StringBuilder(String.valueOf(strField))
									.append(" = ").append(strValue)
									.toString();
							// Conditions are joined as "a = x AND b = y".
							strCmd = new StringBuilder(
									String.valueOf(strCmd))
									.append(str).toString();
						}
					}

					// With no usable key there is no lookup, so nothing is deleted and true is
					// returned.
					if (!StringUtils.IsEmptyString(strCmd)) {
						obj = coll.FindObject(strCmd);
					}
					if (obj != null) {
						str = obj.GetObjectIdString();
						// The result is DeleteItem's; a filter that matches nothing still returns
						// true.
						z = coll.DeleteItem(str);
					}
					return z;
				}
			}
		}
		return z;
	}

	private boolean DoAddContent(XmlNode ActionNode) throws Exception {
		XoneDataObject obj = null;
		String strCmd = "";
		int i;
		Object o = null;
		boolean z;
		if (ActionNode == null) {
			z = true;
		} else {
			String str = XmlUtils.GetNodeAttr(ActionNode,
					"contents");

			if (StringUtils.IsEmptyString(str)) {
				z = true;
			} else {
				XoneDataCollection coll = Contents(str);
				if (coll != null) {
					XmlNodeList items = ActionNode.SelectNodes("key");

					for (i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						if (!StringUtils.IsEmptyString(strType)) {
							String strValue = StringUtils.Replace(
									XmlUtils.GetNodeAttr(item,
											"value"),
									"'",
									"[%COMMENT]");
							strValue = StringUtils.Replace(
									StringUtils.removeChars(
											PrepareSqlString(strValue), "'"),
									"[%COMMENT]",
									"'");
							o = GetValueFromString(strValue, strType);
							strValue = DevelopObjectValue(o);
							if (!StringUtils.IsEmptyString(strCmd)) {
								strCmd = new StringBuilder(
										String.valueOf(strCmd))
										.append(" AND ")
										.toString();
							}
							str = new StringBuilder(String.valueOf(strField))
									.append(" = ").append(strValue)
									.toString();
							strCmd = new StringBuilder(
									String.valueOf(strCmd))
									.append(str).toString();
						}
					}

					if (!StringUtils.IsEmptyString(strCmd)) {
						obj = coll.FindObject(strCmd);
					}
					// A filter that matches nothing, or no filter at all, creates and adds a new
					// item. A match is updated in place.
					if (obj == null) {
						obj = coll.CreateObject();
						if (obj == null) {
							String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL",
									"{0} failed. ").replace(
									"{0}", "CXoneDataObject::DoAddContents");
							// Error -8000 means the collection could not create an object.
							throw new XoneGenericException(-8000,
									sb);
						}
						coll.AddItem(obj);
					}
					items = ActionNode.SelectNodes("field");

					for (i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						if (!StringUtils.IsEmptyString(strType)) {
							String strValue = XmlUtils.GetNodeAttr(
									item, "value");
							// An empty value falls back to the field's formula.
							if (StringUtils.IsEmptyString(strValue)) {
								str = XmlUtils.GetNodeAttr(
										item, "formula");
								if (!StringUtils
										.IsEmptyString(str)) {
									o = GetFormulaProperty(str);
								}
							}
							if (!StringUtils.IsEmptyString(strValue)) {
								// Values of type "D" skip the quote handling and are parsed as
								// written.
								if (!strType.equals("D")) {
									strValue = StringUtils.Replace(
											strValue, "'",
											"[%COMMENT]");
									strValue = StringUtils.Replace(
											StringUtils.removeChars(
													PrepareSqlString(strValue),
													"'"),
											"[%COMMENT]",
											"'");
								}
								o = GetValueFromString(
										strValue, strType);
							}
							obj.SetPropertyValue(strField, o);
						}
					}

					// The item is saved only when save is true, and then the save result is
					// returned; otherwise true.
					return !(StringUtils.ParseBoolValue(
							XmlUtils.GetNodeAttr(ActionNode,
									"save"), false)) || obj.Save();
				}
				z = true;
			}
		}

		return z;
	}

	private boolean DoForEachContents(String FieldName, XmlNode ActionNode)
			throws Exception {
		boolean z = false;
		String strColl = XmlUtils.GetNodeAttr(ActionNode,
				"contents");

		// An empty contents attribute fails the action, while an unknown collection counts as
		// success.
		if (!StringUtils.IsEmptyString(strColl)) {
			XoneDataCollection coll = Contents(strColl);
			if (coll != null) {
				XmlNodeList actions = ActionNode.SelectNodes("doaction");

				for (int i = 0; i < coll.getCount(); i++) {
					XoneDataObject obj = coll
							.get(i);
					for (int j = 0; j < actions.count(); j++) {
						XmlNode action = actions.get(j);
						// Each action runs on the collection item, not on this object. The first
						// failure stops the whole loop.
						if (!obj.ExecuteNodeAction(FieldName, action)) {
							return z;
						}
					}
				}

				return true;
			}
			z = true;
		}

		return z;
	}

	private boolean InvokeMethod(XmlNode ActionNode) throws Exception {
		String strMethod = XmlUtils.GetNodeAttr(ActionNode, "methodname");

		if (StringUtils.IsEmptyString(strMethod)) {
			// methodname takes precedence over method.
			strMethod = XmlUtils.GetNodeAttr(ActionNode,
					"method");
		}
		if (!StringUtils.IsEmptyString(strMethod)) {
			// The macro result is ignored, and the action always succeeds.
			GetPropertyMacro(strMethod);
		}

		return true;
	}

}
