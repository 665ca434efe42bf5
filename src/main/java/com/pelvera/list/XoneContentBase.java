package com.pelvera.list;

import com.pelvera.xml.XmlNode;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class XoneContentBase {	
	/**
	 * Obtiene la información del elemento seleccionado por medio del nodo contents del elemento seleccionado de la coleccion
	 * @param objItem Objeto que contiene el contents
	 * @param contentName Nombre del contents
	 * @return Nodo selecteditem, o null si no existe o hay un error
	 */
	public static XmlNode getSelectedItemNode(XoneDataObject objItem,String contentName){
		try{
			// Returns null both when the content does not exist and on any failure, so callers
			// cannot tell the two apart.
			XoneDataCollection dataColl = objItem.Contents(contentName);
			if (dataColl != null){			
				return dataColl.getProperties().SelectSingleNode("selecteditem");
			}else{
				return null;
			}
		}
		catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Obtiene la información del elemento seleccionado de la coleccion
	 * @param dataColl Coleccion
	 * @return Nodo selecteditem, o null si no existe o hay un error
	 */
	public static XmlNode getSelectedItemNode(XoneDataCollection dataColl){
		try{
			// A null collection yields null instead of throwing.
			if (dataColl != null){			
				return dataColl.getProperties().SelectSingleNode("selecteditem");
			}else{
				return null;
			}
		}
		catch(Exception ex){
			return null;
		}
	}
}
