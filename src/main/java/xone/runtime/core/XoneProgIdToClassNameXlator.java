/*
 * Maps a ProgID to a runtime class name through a flat table of ProgID and class name pairs.
 */
package xone.runtime.core;

public class XoneProgIdToClassNameXlator
{
	// Traduce un ProgID a un nombre de clase
	public static String ProgIdToClassName(String ProgId) 
	{
		// Even entries are ProgIDs and each following odd entry is its class name, so the table
		// must keep an even length.
		String[] strNames = {
			"ASData.CASBasicDataObj", 		"XoneDataObject",
			"ASGestion.CASEmpresa",			"XoneCompany",
			"ASGestion.CASAlmacen",			"XoneDataObject",
			"ASGestion.CASArticulo",		"XoneDataObject",
			"ASGestion.CASClient",			"XoneDataObject",
			"ASGestion.CASSuminist",		"XoneDataObject",
			"ASGestion.CASUser",			"XoneUser",
			"ASGestion.CASDpto",			"XoneDataObject",
			"ASGestion.CASDetalle",			"XoneDataObject",
			"ASGestion.CASFactura",			"XoneDataObject",
			"ASGestion.CASTicket",			"XoneDataObject",
			"ASGestion.CASOrdServicio",		"XoneDataObject",
			"ASGestion.CASPedido",			"XoneDataObject",
			"ASGestion.CASEstado",			"XoneDataObject",
			"ASGestion.CASFormaPago",		"XoneDataObject",
			"ASGestion.CASMoneda",			"XoneCurrency",
			"ASGestion.CASSerie",			"XoneDataObject",
			"ASGestion.CASCateg",			"XoneDataObject",
			"ASGestion.CASTipoIVA",			"XoneDataObject",
			"ASGestion.CASRecibo",			"XoneDataObject",
			"ASGestion.CASTipoDoc",			"XoneDataObject",
			"ASGestion.CASTarifa",			"XoneDataObject",
			"ASGestion.CASDetTarifa",		"XoneDataObject",
			"ASGestion.CASCamion",			"XoneDataObject",
			"ASGestion.CASCartera",			"XoneDataObject",
			"ASGestion.CASCaja",			"XoneDataObject",
			"ASGestion.CASStock",			"XoneDataObject"
		};
		
		// Steps two at a time using exact, case-sensitive equality; e.g. "ASGestion.CASUser" gives
		// "XoneUser", while any unlisted ID, including a listed one in other case, gives
		// XoneDataObject.
		for (int i=0 ; i<strNames.length ; i=i+2) {
			if (ProgId.equals(strNames[i])) {
				return strNames[i+1];
			}
		}
		return "XoneDataObject";
	}
}
