/*
 * Empty marker interface for wizard views that declares no methods.
 */
package com.pelvera.android.framework.menus;

public interface templateWizardView {
}
