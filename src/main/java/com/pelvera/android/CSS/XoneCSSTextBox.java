/*
 * Resolves how one field's text box looks into public fields that other code reads directly. These
 * cover the label, the text border, colours, fonts, sizes, margins and alignment, all read from
 * property attributes. One pair of constructors reads from a single data object and uses its mask
 * to switch lookups to "grid-" prefixed attribute names. The other pair reads from a data
 * collection and mostly queries plain attribute names through FieldPropertyValue. All resolution
 * happens during construction, and the accessors only hold the label title, the raw string value
 * and the untyped field value.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.properties.PropData;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * The base constructor runs first with the same source, property name and mask. Only then does
 * either try block fill the fields declared here.
 */
public class XoneCSSTextBox extends XoneCSSBaseObject
{
	private String label;
	private String value;
	/**
	 * Holds what the data object's get returns for the property, kept beside the raw string in
	 * value. The collection constructors set neither field, so both stay null on that path.
	 */
	private Object originalValue;

	/**
	 * Neither constructor assigns nLabelLines, so it stays null unless code outside this class
	 * sets it.
	 */
	public Integer nLabelLines;
	public Boolean bLabelBox;
	public String sLabelForecolor;
	public String sLabelBGcolor;
	public Boolean bLabelFontBold;
	public Boolean bLabelFontUn;
	public Boolean bLabelFontItalic;
	public Boolean bLabelShadow;
	public Integer nLabelFontSize;
	public Integer nLabelWidth;

	public Boolean bTextBorder;
	public Boolean bTextBorderLeft;
	public Boolean bTextBorderTop;
	public Boolean bTextBorderRight;
	public Boolean bTextBorderBottom;

	public String sTextForecolorEnable;
	public String sTextForecolorDisable;
	public String sTextForecolorFocus;
	public String sTextBGColorEnable;
	public String sTextBGColorDisable;
	public String sTextBGColorFocus;
	public Boolean bTextFontBold;
	public Boolean bTextFontUn;
	public Boolean bTextFontItalic;
	public Boolean bTextShadow;
	public Integer nTextFontSize;
	public Integer nTextFieldSize;
	public Integer nTextGridFieldSize;
	public Double lMargin;
	public Double tMargin;
	public Double rMargin;
	public Double bMargin;
	public String LabelAlign;
	public Boolean LabelWrap;
	/**
	 * Only the object constructor fills lines and fixedLines. A collection-built instance keeps
	 * the Java defaults, 0 and false.
	 */
	public int lines;
	public boolean fixedLines;
	public String TextAlign;
	/**
	 * Name, like nLabelLines, is never assigned in this class.
	 */
	public String Name;
	public String Tooltip;
	public String TooltipForecolor;
	public boolean disableVisible;

	/**
	 * Copy of the constructor mask, read by the label-width check below. The collection
	 * constructors leave it at 0.
	 */
	private int _mask;
	/**
	 * Uses only the property's name, so this behaves exactly like the String overload.
	 */
	public XoneCSSTextBox(XoneDataObject objItem, PropData prop, int mask) throws Exception
	{
		this(objItem, prop.getPropName(), mask);
	}

	public XoneCSSTextBox(XoneDataObject objItem, String sProp, int mask) throws Exception
	{
		super(objItem,sProp,mask);

		try
		{
			_mask = mask;
			// An empty prefix makes getPropertyWithPrefix and getStringValueFromObjectAttrs use
			// the plain attribute names.
			String sPrefix = "";

			// Mask 2 means grid
			if (mask == 2)
				sPrefix = "grid-";

			// Without a labelbox attribute the label is boxed, because the default passed here is
			// true.
			bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelbox", sPrefix), true);

			sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues
									(
											XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "forecolor"),
											"#FF000000"
									);
			sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues
									(
											XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix),
											"#FFFFFF99"
									);
			// In bold
			bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelfont-bold", sPrefix), false);
			bLabelFontUn = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelfont-underline", sPrefix), false);
			bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelfont-italic", sPrefix), false);

			// Shadow?
			bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);

			// labelfont-size?
			nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues
								(
									XoneCSS.getStringValueFromObjectAttrs(objItem,sProp,sPrefix,"labelfontsize","fontsize"),
									"8"
								);

			// The candidate names are label-align, then the shared align that TextAlign also
			// consults. The last argument is the literal "left".
			LabelAlign = XoneCSS.getStringValueFromMultiplesValues
					(
							XoneCSS.getStringValueFromObjectAttrs(objItem,sProp,sPrefix,"label-align","align"),
							"left"
					);

			LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "label-wrap", sPrefix), false);

			lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "lines", sPrefix), "1");

			fixedLines = StringUtils
						.ParseBoolValue
						(
								XoneCSS.getPropertyWithPrefix(objItem, sProp, "fixed-lines", sPrefix),
								false
						);

			// labelwidth, zero for grid headers
			if (_mask != 2 || (_mask == 2 && !StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"grid-header"), false)))
			{
				// The enclosing condition is false only when the mask is 2 and grid-header parses
				// as true. For example, mask 0 always reaches this branch, while mask 2 with
				// grid-header "true" gets a width of 0.
				nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues
						(
								XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelwidth", sPrefix),
								"8"
						);
			}
			else
                nLabelWidth = 0;
			// Label Text or Title?
			setLabel(objItem.PropertyTitle(sProp));


			// Every border flag defaults to true, so a field with no border attributes keeps all
			// four sides plus the overall border.
			bTextBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-border", sPrefix), true);
			bTextBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-border-left", sPrefix), true);
			bTextBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-border-top", sPrefix), true);
			bTextBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-border-right", sPrefix), true);
			bTextBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-border-bottom", sPrefix), true);



			// Attribute names are passed from most to least specific, ending with the generic
			// forecolor that the label colour also reads.
			sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues
									(
											XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor", "text-forecolor", "forecolor"),
											"#000000"
									);

			sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues
										(
												XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
												"#000000"
										);
			// The focus colour ends with its own literal instead of the "#000000" used for the
			// enabled and disabled states.
			sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues
										(
												XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
												"#FF0000FF"
										);

			sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues
									(
											XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "text-bgcolor", "bgcolor", sPrefix),
											"#00000000"
									);
			// The already resolved enabled background is passed as a candidate, so it must be
			// computed before this line. Moving the enabled lookup below this call would feed an
			// unset value into the chain.
			sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues
									(
											XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-bgcolor-disabled", sPrefix),
											sTextBGColorEnable,
											XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix),
											sPrefix.length() > 0 ? "#00000000":"#00000000"
									);
			// The final literal depends on the prefix. With mask 2, sPrefix is "grid-" and the
			// literal is "#00000000"; with any other mask the literal is "#AAE6E6FA".
			sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues
										(
											XoneCSS.getPropertyWithPrefix(objItem, sProp, "text-bgcolor-focus", sPrefix),
											sTextBGColorEnable,
											XoneCSS.getPropertyWithPrefix(objItem, sProp, "bgcolor", sPrefix),
											sPrefix.length() > 0 ? "#00000000":"#AAE6E6FA"
										);
			// In bold
			bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues
					(
							XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-bold","labelfont-bold"),
							"false"
					);
			// Each text font flag looks up its textfont- attribute first, then the matching
			// labelfont- attribute, then "false".
			bTextFontUn = XoneCSS.getBooleanValueFromMultiplesValues
					(
							XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-underline","labelfont-underline"),
							"false"
					);
			bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues
					(
							XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-italic","labelfont-italic"),
							"false"
					);


			// Shadow?
			bTextShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "labelshadow", sPrefix), false);

			// fontsize?

			nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues
							(XoneCSS.getStringValueFromObjectAttrs(objItem, sProp, sPrefix, "textfont-size","textfontsize", "text-font-size", "fontsize"),
							"8"
							);

			// The field size accepts text-fieldsize or fieldsize, while the grid field size below
			// reads only the prefixed fieldsize. Both end with "12".
			nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues
								(
										XoneCSS.getStringValueFromObjectAttrs(objItem,sProp,sPrefix,"text-fieldsize","fieldsize"),
								"12"
								);

			nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues
							(
									XoneCSS.getPropertyWithPrefix(objItem,sProp,"fieldsize",sPrefix),
								"12"
							);

			TextAlign = XoneCSS.getStringValueFromMultiplesValues
			(
					XoneCSS.getStringValueFromObjectAttrs(objItem,sProp,sPrefix,"text-align","align"),
					"left"
			);

			// Tooltip and its colour are stored exactly as the lookup returns them, with no
			// default.
			Tooltip = XoneCSS.getPropertyWithPrefix(objItem, sProp, "tooltip" , sPrefix);
			TooltipForecolor = XoneCSS.getPropertyWithPrefix(objItem, sProp, "tooltip-forecolor" , sPrefix);
			// Each margin is parsed as a double and falls back to 0.0.
			lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "lmargin" , sPrefix), 0.0);
			tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "tmargin" , sPrefix), 0.0);
			rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "rmargin" , sPrefix), 0.0);
			bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "bmargin" , sPrefix), 0.0);

			// Disable background
			if ("0".equals(objItem.FieldPropertyValue(sProp, "backstyle")))
			{
				// This runs after every colour and border has been resolved, so backstyle "0"
				// overrides them all. That includes colours taken from explicit attributes.
				bTextBorder = bLabelBox = false;
				sTextBGColorEnable = sTextBGColorDisable = sTextBGColorFocus = "#00000000";
			}

			// A non-empty disablevisible value is evaluated as a formula against the object's
			// owner collection and the object itself. An empty or missing value gives false.
			String sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
			if (!TextUtils.isEmpty(sDisable))
			{
				final FormulaUtils parse = new FormulaUtils();
				disableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, sDisable);
			}
			else
				disableVisible = false;

			// Both value forms are read last, after the style lookups have succeeded. The raw
			// string goes to value and the result of get goes to originalValue.
			setValue(objItem.GetRawStringField(sProp));
			setOriginalValue(objItem.get(sProp));
		}
		catch(Exception ex)
		{
			// Any exception is printed and then rethrown, so callers never receive a partly
			// filled object.
			System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
			// The original exception is rethrown unchanged after logging, so callers see the same
			// type and message.
			throw ex;
		}
	}

	/**
	 * Uses only the property's name, so this behaves exactly like the String overload.
	 */
	public XoneCSSTextBox(XoneDataCollection collData, PropData prop, int mask) throws Exception
	{
		this(collData, prop.getPropName(), mask);
	}

	/**
	 * The prefix here is always "grid-". Only the label forecolor, label bgcolor and labelwidth
	 * lookups use it, and the label font size passes an empty prefix. Label width falls back to
	 * "12" here instead of "8", and tooltip, alignment and line settings are not read at all.
	 */
	public XoneCSSTextBox(XoneDataCollection collData, String sProp, int mask) throws Exception
	{
		super(collData,sProp,mask);

		try
		{
			String sPrefix = "grid-";

			bLabelBox = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelbox"), true);

			sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues
									(	
										XoneCSS.getPropertyWithPrefix(collData,sProp, "forecolor", sPrefix),
										"#FF000000"
									);
			sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues
									(
										XoneCSS.getPropertyWithPrefix(collData,sProp, "bgcolor", sPrefix),
										"#FFFFFF99"
									);
			// In bold
			bLabelFontBold = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-bold"), false);
			bLabelFontUn = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-underline"), false);
			bLabelFontItalic = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelfont-italic"), false);

			// Shadow?
			bLabelShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);

			// labelfont-size?
			nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues
								(
									XoneCSS.getStringValueFromCollectionAttrs(collData, sProp, "", "labelfontsize","fontsize"),
									"8"
								);

			// labelwidth
			nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues
								(
										XoneCSS.getPropertyWithPrefix(collData,sProp, "labelwidth", sPrefix),
										"12"
								);

			// Label Text or Title?
			setLabel(collData.PropertyTitle(sProp));


			bTextBorder = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border"), true);
			bTextBorderLeft = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-left"), true);
			bTextBorderTop = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-top"), true);
			bTextBorderRight = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-right"), true);
			bTextBorderBottom = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "text-border-bottom"), true);
	
			
			
			// The foreground chains on this path consult only text- attribute names, never the
			// plain forecolor. Focus also defaults to "#000000" here.
			sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues
									(
										collData.FieldPropertyValue(sProp, "text-forecolor"),
										"#000000"
									);

			sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues
										(
												collData.FieldPropertyValue(sProp, "text-forecolor-disabled"),
												collData.FieldPropertyValue(sProp, "text-forecolor"),
												"#000000"
										);
			sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues
										(
											collData.FieldPropertyValue(sProp, "text-forecolor-focus"),
											collData.FieldPropertyValue(sProp, "text-forecolor"),
											"#000000"
										);
			
			// Backgrounds fall back to the text- attributes, then bgcolor, then "#FFFFFF". Unlike
			// the object path, this chain never reuses the already resolved enabled colour.
			sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues
									(
											collData.FieldPropertyValue(sProp, "text-bgcolor"),
											collData.FieldPropertyValue(sProp, "bgcolor"),
											"#FFFFFF"
									);

			sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues
									(
											collData.FieldPropertyValue(sProp, "text-bgcolor-disabled"),
											collData.FieldPropertyValue(sProp, "text-bgcolor"),
											collData.FieldPropertyValue(sProp, "bgcolor"),
											"#FFFFFF"
									);
			sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues
										(
												collData.FieldPropertyValue(sProp, "text-bgcolor-focus"),
												collData.FieldPropertyValue(sProp, "text-bgcolor"),
												collData.FieldPropertyValue(sProp, "bgcolor"),
												"#FFFFFF"
										);
			

			// In bold
			bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues
					(
							collData.FieldPropertyValue(sProp, "textfont-bold"),
							collData.FieldPropertyValue(sProp, "labelfont-bold"),
							"false");
			bTextFontUn = XoneCSS.getBooleanValueFromMultiplesValues
					(
							collData.FieldPropertyValue(sProp, "textfont-underline"),
							collData.FieldPropertyValue(sProp, "labelfont-underline"),
							"false");
			bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues
					(
							collData.FieldPropertyValue(sProp, "textfont-italic"),
							collData.FieldPropertyValue(sProp, "labelfont-italic"),
							"false");

			
			// Shadow?
			bTextShadow = StringUtils.ParseBoolValue(collData.FieldPropertyValue(sProp, "labelshadow"), false);
			
			// fontsize?
			nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues
								( collData.FieldPropertyValue(sProp,"textfont-size"),
								  collData.FieldPropertyValue(sProp,"fontsize"),
								"8"
								);
			
			// Field sizes are fixed at 0 for collections instead of being read from attributes.
			nTextFieldSize = 0;
			
			nTextGridFieldSize = 0;
			

			// Margins are parsed as doubles, defaulting to 0.0.
			lMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "lmargin"), 0.0);
			tMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "tmargin"), 0.0);
			rMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "rmargin"), 0.0);
			bMargin = Utils.getDoubleValue(collData.FieldPropertyValue(sProp, "bmargin"), 0.0);

			// No disablevisible formula is evaluated for collections; the flag is always false.
			disableVisible=false;
		}
		catch(Exception ex)
		{
			// Same handling as the object constructor: a failure is printed and rethrown.
			System.out.println(" *** XoneUI CSSTextBox: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Plain setter. The object constructor passes it the raw string from GetRawStringField, and
	 * nothing in this class reads value afterwards.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Receives the property title from either constructor. The result is not checked for null or
	 * empty.
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Stores the untyped field value, possibly of a different type than the string in value.
	 */
	public void setOriginalValue(Object originalValue)
	{
		this.originalValue = originalValue;
	}

	public Object getOriginalValue()
	{
		return originalValue;
	}
}
