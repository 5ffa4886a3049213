/*
 * A placeholder token and a two-argument header format: device first, counter second.
 */
package org.cyberix.qms.servlet.common;

public class TableCons {

    public static final String HEADER_TEMPLATE = "%dataHeader";
    public static final String HEADER = "Оперативные данные для устройства %s по счетчику '%s'";

}
