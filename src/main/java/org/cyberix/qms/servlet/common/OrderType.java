/*
 * Sort directions whose names OrderField appends after the column.
 */
package org.cyberix.qms.servlet.common;

public enum OrderType {

    ASC,
    DESC
}
