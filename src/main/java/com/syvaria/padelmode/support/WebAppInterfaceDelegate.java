/*
 * Declares an empty interface, which WebAppInterface holds in its delegate field.
 */
package com.syvaria.padelmode.support;

public interface WebAppInterfaceDelegate {
}
