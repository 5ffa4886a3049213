/*
 * HTML format strings: FONT takes colour then text; A takes href then text.
 */
package org.cyberix.qms.servlet.common;

public final class Tags {

    public static final String FONT = "<font color=\'%s\'>%s</font>";
    public static final String SUP = "<sup>%s</sup>";
    public static final String A = "<a href=%s>%s</a>";
}
