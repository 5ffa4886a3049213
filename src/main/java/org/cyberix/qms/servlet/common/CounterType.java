/*
 * Kinds of counters, each with a display title, plus a lookup from a name to its kind.
 */
package org.cyberix.qms.servlet.common;

public enum CounterType {

    STATISTIC("Счетчики статистики"),
    ERROR("Счетчики ошибок"),
    UNKNOWN("Неизвестный тип счетчиков");
    String title;

    private CounterType(String title) {
        this.title = title;
    }

    /**
     * Matches the exact, case-sensitive constant name. Any other non-empty name gives UNKNOWN,
     * while a null or empty name throws.
     */
    public static CounterType getCounterTypeByName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Illegal counter type\t");
        }
        if (name.equals(STATISTIC.toString())) {
            return STATISTIC;
        }
        if (name.equals(ERROR.toString())) {
            return ERROR;
        }
        return UNKNOWN;
    }

    public String getTitle() {
        return title;
    }
}
