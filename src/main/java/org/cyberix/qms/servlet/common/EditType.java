/*
 * The three edit actions: adding, deleting and editing an entry.
 */
package org.cyberix.qms.servlet.common;

public enum EditType {

    ADD,
    DEL,
    EDIT
}
