/*
 * Operators that CompareCause places between rule fragments, by constant name.
 */
package org.cyberix.qms.servlet.common;

public enum CompareType {

    AND,
    OR
}
