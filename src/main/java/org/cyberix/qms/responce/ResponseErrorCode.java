/*
 * Enumerates error reasons, each with a numeric code and a readable message. toString gives the
 * message, getCode the number, and getByCode maps a number back to its constant. Codes fall into
 * bands: below 100 generic, 100 to 103 custom, and 120 upward for database errors.
 */
package org.cyberix.qms.responce;

public enum ResponseErrorCode {
    // generic errors
    NONE(0, "None"),
    NO_DATA(1, "No data"),
    END_OF_DATA(2, "End of data"),

    // some custom errors
    ERROR(100, "Some error"),
    INTERNAL(101, "Internal QMS db engine error"),
    /**
     * Declaration order differs from numeric order here (103 before 102) and below (132 before
     * 131), so ordinal() and values() order do not follow the codes.
     */
    UNDEFINED_DATA(103, "Undefined data"),
    UNKNOWN_CODE(102, "Unknown error"),



    // database errors
    DB_COMMON(120, "Database error"),
    DB_NOT_FOUND_COUNTER(121, "Counter not found"),
    DB_NOT_FOUND_SESSION(122, "Session not found"),
    DB_NOT_FOUND_TABLES(123, "Table or tables not found"),
    DB_NOT_FOUND_VALUES(124, "Values not found"),
    DB_NOT_FOUND_DEVICE(125, "Device not found"),
    DB_NOT_FOUND_CAST(126, "Cast not found"),
    DB_DUPLICATE_ITEM(127, "Command to create an existing item"),
    DB_NOT_FOUND_GROUP(128, "Group not found"),
    DB_NOT_FOUND_FILTER(129, "Filter not found"),
    DB_NOT_FOUND_PRODUCT(130, "Product not found"),
    DB_NOT_FOUND_USER(132, "User not found"),
    DB_NOT_FOUND_ALARM_COUNTER(131, "Alarm counter not found"),
    DB_NOT_FOUND_GROUP_STATISTIC(133, "Group stat not found"),
    DB_NOT_FOUND_CAST_STATISTIC(134, "Cast popularity not found"),
    DB_NOT_FOUND_APPLICATION_RATING(135, "Application rating info not found");

    private String CodeStr;
    private int CodeInt;

    ResponseErrorCode(int code, String str) {
        this.CodeStr = str;
        this.CodeInt = code;
    }

    @Override
    public String toString() {
        return CodeStr;
    }

    public int getCode() {
        return CodeInt;
    }

    /**
     * A linear scan over values(). The codes are distinct, so at most one entry matches. An
     * unmatched number such as 104 returns UNKNOWN_CODE (102), which a caller cannot tell apart
     * from a real 102.
     */
    public static ResponseErrorCode getByCode(int code){
        for (ResponseErrorCode entry: values())
            if (entry.getCode() == code)
                return entry;
        return ResponseErrorCode.UNKNOWN_CODE;
    }
}
