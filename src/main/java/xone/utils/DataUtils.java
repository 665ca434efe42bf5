package xone.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

public class DataUtils {
	/**
	 * A read error yields 0; a value that is not read as a number is read through getInt.
	 */
	public static long RsReadLong(ResultSet DataSource, String FieldName) {
		long value = 0;
		try {Object v = DataSource.getValue(FieldName, 0); value = v instanceof Number ? ((Number) v).longValue() : DataSource.getInt(FieldName);} catch(SQLException e) {}
		return value;
	}
	
	/**
	 * A read error yields an empty string.
	 */
	public static String RsReadString(ResultSet DataSource, String FieldName) {
		String value = "";
		try {
			value = StringUtils.SafeToString(DataSource.getString(FieldName));
		} catch(SQLException e) {}
		return value;
	}
}
