package org.cyberix.qms.common;

/**
 * Перечень типов данных Stat и params
 */

public enum ValueType {
    STRING(0, "str", "string"),
    DOUBLE(1, "double", "double"),
    LONG(2, "long", "long"),
    UNKNOWN(-1, "???", "");

    /**
     * Counts the known types only; UNKNOWN is not included.
     */
    public static final int SIZE = 3;

    private String CodeStr;
    private String NameStr;
    public int CodeInt;

    private ValueType(int code, String str, String name_str) {
        this.CodeStr = str;
        this.CodeInt = code;
        this.NameStr = name_str;
    }

    public String toString() {
        return this.CodeStr;
    }

    public int getCode() {
        return this.CodeInt;
    }

    public String getName() {
        return this.NameStr;
    }

    /**
     * There are three lookups by different keys: getByName takes "string", getByCodeStr takes
     * "str", getByCode takes 0. Each returns UNKNOWN when nothing matches, and the string lookups
     * also return it for null.
     */
    public static ValueType getByName(String Name) {
        if(null == Name) return UNKNOWN;
        for (ValueType entry : ValueType.values())
            if (entry.getName().compareTo(Name) == 0)
                return entry;

        return UNKNOWN;
    }

    public static ValueType getByCodeStr(String Name) {
        if(null == Name) return UNKNOWN;
        for (ValueType entry : ValueType.values())
            if (entry.toString().compareTo(Name) == 0)
                return entry;

        return UNKNOWN;
    }

    public static ValueType getByCode(int code) {
        for (ValueType entry : ValueType.values())
            if (entry.getCode() == code)
                return entry;

        return UNKNOWN;
    }
}
