/*
 * Bit masks, each a distinct bit, that XoneConnectionData ORs into its flags field when its
 * setters change a connection setting. getFlags() can then report which settings were explicitly
 * set.
 */
package com.pelvera.db.commons;

public class XoneConnDataFlags {	
    public static int PREFIX_MODIFIED = 0x00000001;
    public static int CONNSTRING_MODIFIED = 0x00000002;
    public static int ROWIDFIELD_MODIFIED = 0x00000004;
    public static int SQLFIELD_MODIFIED = 0x00000008;
    public static int ROWIDLEN_MODIFIED = 0x00000010;
    public static int OPERIDLEN_MODIFIED = 0x00000020;
    public static int DATEMASK_MODIFIED = 0x00000040;
    public static int TABLEQUOTE_MODIFIED = 0x00000080;
    public static int FIELDQUOTE_MODIFIED = 0x00000100;
    public static int SUBQUERIES_MODIFIED = 0x00000200;        
}
