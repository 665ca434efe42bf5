/*
 * Gives access to the locale's current context object.
 */
package xone.interfaces;

public interface ILocale {
	Object currentContext();
}
