/*
 * Contract for a counter: toString gives its name and getMeaning its description.
 */
package org.cyberix.qms.servlet.common;

public interface AvailableCounter {
    public String getMeaning();
    public String toString();
}
