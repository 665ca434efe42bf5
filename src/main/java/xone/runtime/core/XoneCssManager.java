/*
 * Declares an empty class with no members or behaviour.
 */
package xone.runtime.core;

public class XoneCssManager {
}
