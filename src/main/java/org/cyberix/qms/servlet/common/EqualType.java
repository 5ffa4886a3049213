/*
 * Rule operators: NE renders as NOT LIKE, EQ as LIKE.
 */
package org.cyberix.qms.servlet.common;

public enum EqualType {

    NE,
    EQ
}
