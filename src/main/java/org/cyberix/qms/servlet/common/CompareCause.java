/*
 * Turns a JSON filter with a group operator and a list of rules into a SQL-style condition string.
 * The constructor reads "groupOp" into a CompareType and wraps each entry of "rules" as an
 * EqualField. getCause then joins the rule fragments with AND or OR. getCauseAsPrepared writes ?
 * placeholders instead and records the matching values for later binding. checkFields can confirm
 * that each rule field is a constant of a given enum before the condition is used.
 */
package org.cyberix.qms.servlet.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.qms.service.ServerCyberixException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CompareCause {

    private CompareType compareType;
    private ArrayList<EqualField> fields;
    private Map<Integer, String> preparedValues;

    public CompareCause(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Illegal argument jsonObject\t");
        }
        // A missing or empty "groupOp" throws here, so every constructed instance has a compare
        // type. The rules list may be absent, which leaves fields null.
        setCompareType((String) jsonObject.get("groupOp"));

        JSONArray rules = (JSONArray) jsonObject.get("rules");
        if (rules != null) {
            for (Object field : rules) {
                JSONObject rule = (JSONObject) field;
                addEqualField(new EqualField(rule));
            }
        }
    }

    public void setCompareType(CompareType compareType) {
        if (compareType == null) {
            throw new IllegalArgumentException("Illegal argument compareType\t");
        }
        this.compareType = compareType;
    }

    public void setCompareType(String compareType) {
        if (compareType == null || compareType.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument compareType\t");
        }
        // The text is uppercased first, so "and" and "or" are accepted; any other word makes
        // valueOf throw IllegalArgumentException.
        CompareType type = CompareType.valueOf(compareType.toUpperCase());
        setCompareType(type);
    }

    public void addEqualField(EqualField equalField) {
        if (equalField == null) {
            throw new IllegalArgumentException("Illegal argument field\t");
        }
        if (fields == null) {
            fields = new ArrayList<EqualField>();
        }
        fields.add(equalField);
    }

    /**
     * Returns the first rule whose field name equals the argument, or null when no rule matches or
     * no rules exist.
     */
    public EqualField getField(String fieldName) {
        if (fields == null) {
            return null;
        }

        for (EqualField field : fields) {
            if (field.getField().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * With no rules this returns null rather than an empty string. Each fragment carries its own
     * surrounding spaces, so joining two with OR gives " a LIKE '...' OR b LIKE '...' ".
     */
    public String getCause() {
        if (fields == null) {
            return null;
        }
        StringBuilder cause = new StringBuilder();
        for (EqualField field : fields) {

            if (cause.length() > 0) {
                cause.append(compareType.toString());
            }
            cause.append(field.getEqualField());
        }
        return cause.toString();
    }

    /**
     * Rebuilds preparedValues on each call, keyed from 1 in rule order. For example, rules on name
     * (EQ) and ip (NE) joined by AND give " name LIKE ? AND ip NOT LIKE ? ", with keys 1 and 2
     * mapped to their data.
     */
    public String getCauseAsPrepared() {
        if (fields == null) {
            return null;
        }
        preparedValues = new HashMap<Integer, String>();
        int i = 1;
        StringBuilder cause = new StringBuilder();
        for (EqualField field : fields) {

            if (cause.length() > 0) {
                cause.append(compareType.toString());
            }
            cause.append(field.getPreparedField());
            preparedValues.put(i, field.getData());
            i++;
        }
        return cause.toString();
    }

    /**
     * Null until getCauseAsPrepared has run on a cause with rules.
     */
    public Map<Integer, String> getPreparedValues() {
        return preparedValues;
    }

    public void checkFields(Class c) throws ServerCyberixException {
        if (!c.isEnum()) {
            throw new ServerCyberixException(new String[]{"Class ", c.getName(), " is not enum!"});
        }
        if (fields == null) {
            return;
        }
        for (EqualField field : fields) {
            // Enum.valueOf throws IllegalArgumentException for a field that is not a constant name
            // of c; the returned constant is discarded.
            Enum.valueOf(c, field.getField());
        }
    }
}
