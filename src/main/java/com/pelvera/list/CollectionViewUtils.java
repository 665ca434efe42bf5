package com.pelvera.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class CollectionViewUtils {

	/**
	 * Obtiene la lista de propiedades ordenadas por indice para mostrar en listview
	 * @param coll Coleccion
	 * @param mask Visibilidad de acuerdo al formato
	 * @return Lista de propiedades, o null si ocurre un error
	 */
	public static List<PropData> getListNodes(XoneDataCollection coll, int mask) {
		return getListNodes(coll, mask, null, null, null);
	}
	/**
	 * Obtiene la lista de propiedades ordenadas por indice para mostrar en listview
	 * Dicha lista es generada a partir de los valores de determinada propiedad de metadata.
	 * Si hay propiedades con listview-visible, se ordenan mediante los atributos listview-line
	 * y listview-position
	 * @param coll Coleccion que contiene los datos
	 * @param mask Visibilidad de la propiedad de acuerdo al formato
	 * @param AttrName Propiedad usada para definir la lista de propiedades
	 * @param attrValue Valor de la propiedad usada para definir la lista de propiedades
	 * @param attrDefault Valor por defecto de la propiedad en caso de no ser definida en la propiedad
	 * @return Lista de propiedades, o null si ocurre un error
	 */
	public static List<PropData> getListNodes(XoneDataCollection coll, int mask, String AttrName, String attrValue, String attrDefault) {
		try {
			XmlNodeList nodes;
			Boolean bUseProperty, bFirstProp, bNewLine;
			Integer nLastLine, nLine;
			Integer nPosition;
			String sPropName;

			List<PropData> sNames = new ArrayList<PropData>();

			nLastLine = 0; 
			nPosition = 0;

			//Verificar si ya se ha definido las propiedades a utilizar mediante orden en listview
			nodes = coll.getProperties().SelectNodes("prop","listview-visible", "true", true);
			// Properties marked listview-visible take precedence, and the visibility mask is not
			// applied to them.
			if (nodes.count() > 0){
				for (int i=0; i<nodes.count(); i++){
					sPropName = nodes.get(i).getAttrValue("name");
					String sLine = coll.FieldPropertyValue(sPropName, "listview-line");
					// nLastLine++ runs for every listview-visible node, whether or not the filter
					// below keeps it, so the fallback line is the node's ordinal among those
					// nodes: 0, 1, 2 and so on.
					nLine = parseIntegerOrDefault(sLine, nLastLine++);
					Integer nPosition1 = parseIntegerOrDefault(coll.FieldPropertyValue(sPropName, "listview-position"), 1);
					if (AttrName != null){
						String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);
						if ((StringUtils.StringsAreEqual(attrValue, sAttrRealValue)) ||
							(StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault))){
							sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLine, nPosition1));
						}
					}else{
						sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLine, nPosition1));
					}
				}

				//Ordenamos la lista de nombres designados por el parametro 'listview-line'
				Collections.sort(sNames);
			}
			else{
				nodes = new XmlNodeList();
				nPosition++;
				bFirstProp = true;

				// When a filter value other than the default is requested, at least one property
				// must carry it; otherwise an empty list is returned rather than every visible
				// property.
				if ((TextUtils.isEmpty(AttrName) == false) && TextUtils.isEmpty(attrValue) == false){
					if (TextUtils.equals(attrValue, attrDefault) == false){
						XmlNode nodeProperty = coll.getProperties().SelectSingleNode("prop", AttrName, attrValue);
						if (nodeProperty == null){
							return sNames;
						}
					}
				}

				int nProps = coll.getPropertyCount();
				for (int i=0; i<nProps; i++){
					bUseProperty = false;
					sPropName = coll.PropertyName(i);
					// Integer.decode accepts decimal or "0x" hex visibility; a non-numeric value
					// throws, and the catch turns the whole result into null.
					if ((Integer.decode(coll.PropVisibility(sPropName)) & mask) != 0){
						bUseProperty = (AttrName == null);

						if (bUseProperty == false){
							String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);
							// A property matches when its attribute equals attrValue, or when it
							// has no value for the attribute and attrValue is the default, so
							// unmarked properties fall into the default group.
							bUseProperty = (StringUtils.StringsAreEqual(attrValue, sAttrRealValue)  ||
										    (StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault)));
						}

						if (bUseProperty){
							bUseProperty = true;
							// With mask 2 the grid-newline attribute is consulted together with
							// newline; other masks read newline alone.
							if (mask == 2){
								bNewLine = Boolean.valueOf(StringUtils.ParseBoolValue( XoneCSS.getStringValueFromMultiplesValues(coll.FieldPropertyValue(sPropName, "grid-newline"),coll.FieldPropertyValue(sPropName, "newline")), true));
							}else{
								bNewLine = Boolean.valueOf(StringUtils.ParseBoolValue(coll.FieldPropertyValue(sPropName, "newline"), true));
							}

							if ((bNewLine) || (bFirstProp)){
								nLastLine++;
							}else{
								// nPosition only grows and is never reset when a new line starts:
								// A, B (newline=false), C gives line/position (1,1), (1,2), (2,2).
								nPosition++;
							}

							sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLastLine, nPosition));
							bFirstProp = false;
						}
					}
				}
			}

			return sNames;
		}
		catch(Exception ex){
			// null means a failure, while an empty list means no property matched; callers can
			// tell the two apart.
			return null;
		}
	}

	/**
	 * Obtiene una lista de propidades ordenadas de acuerdo a como se posicionan
	 * en el xml de metadata
	 * @param coll Collection de la cual se va a obtener la lista de propiedades
	 * @param mask Mascara de visibilidad que identifica como se mostrara la información en pantalla
	 * @param AttrName Etiqueta del nodo propiedad que se utilizara para filtrar la lista: Ejem: WizardName, WizardStep. Por defecto toma todas las propiedades de la coleccion, sin necesidad de usar un atributo especifico
	 * @param attrValue Valor de la etiqueta: Ejem: Step1, Step2
	 * @param attrDefault Valor por defecto en caso de que la etiqueta no tenga un valor definido o no exista
	 * @return Lista de propiedades ordenadas de acuerdo a como se posicionan
	 * en el xml de metadata
	 */
	public static List<PropData> getListHeaderNodes(XoneDataCollection coll, int mask, String AttrName, String attrValue, String attrDefault) {
		try {
			XmlNodeList nodes;
			Boolean bUseProperty, bFirstProp;
			Integer nLastLine, nLine;
			Integer nPosition;
			String sPropName;

			List<PropData> sNames = new ArrayList<PropData>();			

			nLastLine = 0; 
			nPosition = 0;

			//Verificar si ya se ha definido las propiedades a utilizar mediante orden en listview
			nodes = coll.getProperties().SelectNodes("prop","listview-visible", "true", true);
			if (nodes.count() > 0){
				for (int i=0; i<nodes.count(); i++){
					XmlNode oPropData = nodes.get(i);
					sPropName = oPropData.getAttrValue("name");
					String sLine = coll.FieldPropertyValue(sPropName, "listview-line");
					nLine = parseIntegerOrDefault(sLine, nLastLine++);
					Integer nPosition1 = parseIntegerOrDefault(coll.FieldPropertyValue(sPropName, "listview-position"), 1);
					if (AttrName != null){
						String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);
						if ((StringUtils.StringsAreEqual(attrValue, sAttrRealValue)) ||
							(StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault))){
							sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLine, nPosition1));
						}
					}else{
						sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLine, nPosition1));
					}
				}

				//Ordenamos la lista de nombres designados por el parametro 'listview-line'
				Collections.sort(sNames);
			}
			else{
				nodes = new XmlNodeList();
				nPosition++;
				bFirstProp = true;
				Boolean bNewLine;

				// Same grouping as getListNodes, but there is no early exit for an unknown filter
				// value and grid-newline is never consulted.
				for (int i=0; i<coll.getPropertyCount(); i++){
					bUseProperty = false;
					sPropName = coll.PropertyName(i);
					if ((Integer.decode(coll.PropVisibility(sPropName)) & mask) != 0){
						bUseProperty = (AttrName == null);

						if (bUseProperty == false){
							String sAttrRealValue = coll.FieldPropertyValue(sPropName, AttrName);
							bUseProperty = (StringUtils.StringsAreEqual(attrValue, sAttrRealValue)  ||
										    (StringUtils.IsEmptyString(sAttrRealValue) && StringUtils.StringsAreEqual(attrValue, attrDefault)));
						}

						if (bUseProperty){
							bNewLine = Boolean.valueOf(StringUtils.ParseBoolValue(coll.FieldPropertyValue(sPropName, "newline"), true));

							if ((bNewLine) || (bFirstProp)){
								nLastLine++;
							}else{
								nPosition++;}

							sNames.add(new PropData(sPropName, coll.PropertyTitle(sPropName), nLastLine, nPosition));
							bFirstProp = false;
						}
					}
				}
			}

			return sNames;			
		}
		catch(Exception ex){
			return null;
		}			
	}
	
	public static int getListViewHeightBasedOnChildren(ListView listView) {
		return getListViewHeightBasedOnChildren(listView, -1);
	}

	private static Integer parseIntegerOrDefault(String sValue, Integer nDefault) {
		try {
			return Integer.valueOf(sValue);
		}
		catch(Exception e){
			return nDefault;
		}
	}

	public static int getListViewHeightBasedOnChildren(ListView listView, int lines) {
		try {
			ListAdapter listAdapter = listView.getAdapter(); 
			if (listAdapter == null)
				return 0;

			int totalHeight = 0;

			// -1 means every adapter row, and a larger count is clamped to the adapter size.
			if (lines == -1 || lines > listAdapter.getCount()){
				lines = listAdapter.getCount();
			}

			for (int i = 0; i < lines; i++) {
				// A null convertView forces a fresh view per row, so measuring never reuses or
				// disturbs rows on screen.
				View listItem = listAdapter.getView(i, null, listView);
				// A measure spec of 0 is UNSPECIFIED, so each row reports its natural height,
				// unconstrained by the list.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			int dividerHeight = listView.getDividerHeight();
			totalHeight += dividerHeight * Math.max(lines - 1, 0);

			return totalHeight;
		}
		catch(Exception e){
			// Any failure reports a height of 0, the same value as a list with no adapter.
			return 0;
		}
	}
}
