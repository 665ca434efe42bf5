/*
 * Reads one named field of a result set as a long, int or string, swallowing SQLException so a
 * failed read yields 0 or an empty string.
 */
package com.pelvera.replicator.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import xone.utils.StringUtils;

public class DataUtils {
	public static long RsReadLong(final ResultSet DataSource, final String FieldName)
	{
		long l = 0;

		try {
			Object value = DataSource.getValue(FieldName, 0);
			// A null or non-numeric value leaves the result at 0; a numeric 3.9 becomes 3 through
			// longValue.
			if (value instanceof Number)
				l = ((Number)value).longValue();
		}
		catch (SQLException e) 
		{}
		
		return l;
	}
	
	public static int RsReadInt(final ResultSet DataSource, final String FieldName)
	{
		int l = 0;

		try {
			// On SQLException the default 0 is kept, so callers can't tell a failed read from a
			// stored zero.
			l = DataSource.getInt(FieldName);
		}
		catch (SQLException e) 
		{}
		
		return l;
	}
	public static String RsReadString(final ResultSet DataSource, final String FieldName)
	{
		String str = "";

		try 
		{
			str = DataSource.getString(FieldName);
			str = StringUtils.SafeToString(str);
		}
		catch (SQLException e) 
		{}
		
		return str;
	}
	

    
}
