/*
 * Contract for reading a named property of a field and for qualifying a field name, optionally
 * with the parsed SQL held in a SqlParser.
 */
package com.pelvera.db.commons;

import com.pelvera.sqlmanage.SqlParser;

public interface IFieldProperties {

    // ------------------- /
    //   M E T H O D S
    // -----------------/

    String FieldPropertyValue( String sField, String sPropertyName )
            throws Exception ;

    String QualifyField( String sField )
            throws Exception;

    String QualifyField( String sFullField,
                         SqlParser sqlInfo )
            throws Exception;

}
