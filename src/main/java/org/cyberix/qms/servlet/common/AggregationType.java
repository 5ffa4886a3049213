/*
 * Lists the ways a counter's values can be aggregated or stored, each with a display title. It
 * also picks the set of choices offered for a counter type and finds the constant for a given
 * name.
 */
package org.cyberix.qms.servlet.common;

public enum AggregationType {
    MAX("Максимальное значение"),
    SUM("Накопление"),
    AVG("Среднее значение"),
    NONE("Не агрегировать"),
    NO_SAVE("Не сохранять"),
    UNKNOWN("Ошибка");

    private String title;

    private AggregationType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Always returns four choices: MAX, SUM and AVG, then NO_SAVE for STATISTIC counters or NONE
     * for every other type. A null or UNKNOWN counter type is rejected, and UNKNOWN is never
     * offered.
     */
    public static AggregationType[] getTypesByCounterType(CounterType counterType) {
        if (counterType == null || counterType.equals(CounterType.UNKNOWN)) {
            throw new IllegalArgumentException("Illegal argument counter type\t");
        }

        AggregationType[] aggregations = new AggregationType[4];
        aggregations[0] = MAX;
        aggregations[1] = SUM;
        aggregations[2] = AVG;
        if (counterType.equals(CounterType.STATISTIC)) {
            aggregations[3] = NO_SAVE;
        } else {
            aggregations[3] = NONE;
        }

        return aggregations;
    }

    public static AggregationType getTypeByName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Illegal aggregation type\t");
        }

        // Lookup is by exact, case-sensitive constant name, so a non-empty unknown name such as
        // "max" yields UNKNOWN instead of an exception.
        try {
            return AggregationType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
