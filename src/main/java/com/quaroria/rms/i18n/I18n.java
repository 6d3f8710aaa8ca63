/*
 * Contract for objects that fill their own texts from a resource id.
 */
package com.quaroria.rms.i18n;

public interface I18n {
    public void translate(String id);
}
