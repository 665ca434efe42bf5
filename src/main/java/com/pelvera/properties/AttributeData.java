/*
 * Holds one named attribute as either a boolean or a string value with its default. Each setValue
 * overload switches isBoolValue to mark which pair is current.
 */
package com.pelvera.properties;

public class AttributeData {
	public String Name;
	public String strDefault;
	public String strValue;
	public boolean boolDefault;
	public boolean boolValue;
	/**
	 * Setting one pair leaves the other pair's old values in place, so read only the pair that
	 * isBoolValue selects.
	 */
	public boolean isBoolValue;

	public AttributeData(String Name, boolean bValue, boolean bDefault) {
		this.Name = Name;
		setValue(bValue, bDefault);
	}

	public AttributeData(String Name, String strValue, String strDefault) {
		this.Name = Name;
		setValue(strValue, strDefault);
	}

	public void setValue(boolean bValue, boolean bDefault) {
		boolValue = bValue;
		boolDefault = bDefault;
		isBoolValue = true;
	}

	public void setValue(String strValue, String strDefault) {
		this.strValue = strValue;
		this.strDefault = strDefault;
		isBoolValue = false;
	}
}
