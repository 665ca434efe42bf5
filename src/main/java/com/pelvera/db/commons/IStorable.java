/*
 * Marker interface with no members, so implementing types declare nothing extra.
 */
package com.pelvera.db.commons;

public interface IStorable{
}
