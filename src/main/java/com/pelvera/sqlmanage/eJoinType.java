/*
 * Join kinds that QueryTable renders as LEFT OUTER JOIN, RIGHT JOIN or INNER JOIN.
 */
package com.pelvera.sqlmanage;

enum eJoinType { 
	eLeftJoin,
	eRightJoin,
	eInnerJoin
}
