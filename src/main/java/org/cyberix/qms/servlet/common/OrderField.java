/*
 * Describes one sort column with an optional direction and renders it as an ORDER BY-style term.
 * It can also confirm that the column is a constant of a given enum.
 */
package org.cyberix.qms.servlet.common;

import org.cyberix.qms.service.ServerCyberixException;

public class OrderField {

    private String field;
    private OrderType orderType;

    public OrderField(String field) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument field\t");
        }
        this.field = field;
    }

    public OrderField(String field, OrderType orderType) {
        this(field);
        setOrderType(orderType);
    }

    public void setOrderType(OrderType orderType) {
        if (orderType == null) {
            throw new IllegalArgumentException("Illegal argument orderType\t");
        }
        this.orderType = orderType;
    }

    /**
     * Without a direction the result keeps a trailing space: field "name" gives "name ", and with
     * DESC it gives "name DESC".
     */
    public String getOrderField() {
        return String.format("%s %s", field, orderType == null ? "" : orderType.toString());
    }

    public String getField() {
        return field;
    }

    public void checkField(Class c) throws ServerCyberixException {
        if (!c.isEnum()) {
            throw new ServerCyberixException(new String[]{"Class ", c.getName(), " is not enum!"});
        }
        // Throws IllegalArgumentException when the field is not a constant name of c; the returned
        // constant is discarded.
        Enum.valueOf(c, field);
    }
}
