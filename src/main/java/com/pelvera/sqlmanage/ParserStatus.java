/*
 * Integer state codes for a step-by-step SQL statement parser, grouped into DELETE, INSERT and
 * UPDATE states. Each value from 0 to 22 is distinct, so a state can be stored and compared as a
 * plain int.
 */
package com.pelvera.sqlmanage;

public class ParserStatus {
	/**
	 * PARSER_KEYWORD and PARSER_COMPLETE sit outside the per-statement groups below. Like every
	 * constant here, they are package-private.
	 */
	final static int PARSER_KEYWORD						= 0;
	final static int PARSER_COMPLETE					= 1;
	
	// Delete.
	final static int PARSER_DELETE_EXPECTING_FROM		= 2;
	final static int PARSER_DELETE_EXPECTING_TABLE		= 3;
	final static int PARSER_DELETE_EXPECTING_WHERE		= 4;
	final static int PARSER_DELETE_WHERE				= 5;
	
	// Insert.
	final static int PARSER_INSERT_EXPECTING_INTO				= 6;
	final static int PARSER_INSERT_EXPECTING_TABLE				= 7;
	final static int PARSER_INSERT_EXPECTING_FIELDS_BEGIN		= 8;
	final static int PARSER_INSERT_EXPECTING_FIELD_NAME			= 9;
	final static int PARSER_INSERT_EXPECTING_FIELD_SEPARATOR	= 10;
	final static int PARSER_INSERT_EXPECTING_VALUES				= 11;
	final static int PARSER_INSERT_EXPECTING_VALUES_BEGIN		= 12;
	final static int PARSER_INSERT_EXPECTING_VALUE				= 13;
	final static int PARSER_INSERT_EXPECTING_VALUE_SEPARATOR	= 14;
	
	// Update.
	final static int PARSER_UPDATE_EXPECTING_TABLE			= 15;
	final static int PARSER_UPDATE_EXPECTING_SET			= 16;
	final static int PARSER_UPDATE_EXPECTING_FIELD_NAME		= 17;
	final static int PARSER_UPDATE_EXPECTING_EQUAL_SIGN		= 18;
	final static int PARSER_UPDATE_EXPECTING_FIELD_VALUE	= 19;
	final static int PARSER_UPDATE_EXPECTING_SEPARATOR		= 20;
	final static int PARSER_UPDATE_EXPECTING_WHERE			= 21;
	final static int PARSER_UPDATE_WHERE					= 22;
}
