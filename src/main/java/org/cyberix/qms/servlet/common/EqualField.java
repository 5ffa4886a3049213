/*
 * Holds one filter rule: a field name, an operator and a value. A rule is built directly or from a
 * JSON object with "field", "op" and "data" keys. It renders as a LIKE or NOT LIKE fragment,
 * either with the value inline or with a ? placeholder.
 */
package org.cyberix.qms.servlet.common;

import org.cyberix.qms.tools.Convert;
import org.json.simple.JSONObject;

public class EqualField {

    private String field;
    private EqualType op;
    private String data;

    public EqualField(String fieldName, EqualType op, String data) {
        setField(fieldName);
        setOp(op);
        setData(data);
    }

    /**
     * A missing key gives null, and the matching setter then throws IllegalArgumentException.
     */
    public EqualField(JSONObject jsonObject) {
        setField((String) jsonObject.get("field"));
        setOp((String) jsonObject.get("op"));
        setData((String) jsonObject.get("data"));
    }

    public void setOp(EqualType op) {
        if (op == null) {
            throw new IllegalArgumentException("Illegal argument op\t");
        }
        this.op = op;
    }

    public String getField() {
        return field;
    }

    public void setOp(String op) {
        if (op == null || op.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument op\t");
        }
        // The text is uppercased first, so "eq" and "ne" are accepted; other words make valueOf
        // throw.
        EqualType type = EqualType.valueOf(op.toUpperCase());
        setOp(type);
    }

    public void setField(String field) {
        if (field == null) {
            throw new IllegalArgumentException("Illegal argument field\t");
        }
        this.field = field;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        if (data == null) {
            throw new IllegalArgumentException("Illegal argument data\t");
        }
        // The stored value is the output of Convert.toSqlString, so getData and both fragment
        // methods see the converted text, not the raw argument.
        this.data = Convert.toSqlString(data);
    }

    public String getEqualField() {
        if (field == null || op == null || data == null) {
            return "";
        }
        // NE maps to NOT LIKE and every other operator to LIKE. The value is wrapped in single
        // quotes, with a space on each side of the fragment.
        return String.format(" %s %s '%s' ", field, op.equals(EqualType.NE) ? "NOT LIKE" : "LIKE", data);
    }

    public String getPreparedField() {
        if (field == null || op == null || data == null) {
            return "";
        }
        // Same shape as getEqualField, with ? in place of the value; callers bind that value from
        // getData.
        return String.format(" %s %s ? ", field, op.equals(EqualType.NE) ? "NOT LIKE" : "LIKE");
    }
}
