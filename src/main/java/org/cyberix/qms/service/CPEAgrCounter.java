package org.cyberix.qms.service;

import java.io.Serializable;

import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.servlet.common.AggregationType;

/**
 * Содержит агрегированные данные одного счетчика.
 * Имеетются 3 типа агригации:
 *  Сумма
 *  Среднее арифметическое
 *  Максимум
 */
public class CPEAgrCounter implements Serializable {
    private int counterId;
    /** Агрегированные данные счетчика*/
    private Number agrData;
    /** Количество измерений которые были сделаны*/
    private int dataCount;


    /**
     * Обновляется агрегированные данные
     */
    public void resetData() {
        // The accumulator keeps its Long or Double type, which addData and getAgrData go by.
        agrData = agrData instanceof Double ? (Number) 0d : (Number) 0L;
        dataCount = 0;
    }

    public void setCounterId(int counterId) {
        this.counterId = counterId;
    }

    public int getCounterId() {
        return counterId;
    }

    /**
     * Defaults to counter id 0 with a Long accumulator.
     */
    public CPEAgrCounter() {
        this(0, ValueType.LONG);
    }


    /**
     * The value type fixes the accumulator as Long or Double. Any other type throws
     * IllegalArgumentException.
     */
    public CPEAgrCounter(int counterId, ValueType type) {
        setCounterId(counterId);
        if (type.equals(ValueType.LONG))
            agrData = new Long(0);
        else if (type.equals(ValueType.DOUBLE))
            agrData = new Double(0d);
        else
            throw new IllegalArgumentException("Illegal argument valueType: " + type.toString());
    }

    /**
     * Возвращает данные, обработанные согласно агрегации.
     * @param aggregationType - Тип агрегации
     * @return Данные
     */
    public double getAgrData(AggregationType aggregationType) {
        // With a zero count, AVG divides by 1. A Long accumulator divides in integer arithmetic,
        // so a sum of 7 over 2 values gives 3. The stored sum is left as it is.
        if (aggregationType == AggregationType.MAX)
            return agrData.doubleValue();
        else if (aggregationType == AggregationType.AVG) {
            if (agrData instanceof Long)
                return agrData.longValue() / (dataCount == 0 ? 1 : dataCount);
            else if(agrData instanceof Double)
                return agrData.doubleValue() / (dataCount == 0 ? 1 : dataCount);
            return agrData.doubleValue();
        }
        else if (aggregationType == AggregationType.SUM) {
            if (agrData instanceof Long)
                return agrData.longValue();
            else if(agrData instanceof Double)
                return agrData.doubleValue();
            return agrData.doubleValue();
        }
        else throw new IllegalArgumentException("Illegal AggregationType argument");


    }


    /**
     * Добавляет новые данные к существующим с учетом агригации
     * @param aggregationType - Тип агригации
     * @param data - Новые данные
     */
    public void addData(AggregationType aggregationType, double data) {
        // A null or unlisted aggregation type throws IllegalArgumentException. MAX keeps the
        // current value on a tie and stores a larger value as a Double. MAX does not advance
        // dataCount.
        if (aggregationType == AggregationType.MAX)
            agrData = agrData.doubleValue() >= data ? agrData : data;

        else if (aggregationType == AggregationType.SUM || aggregationType == AggregationType.AVG) {
            if (agrData instanceof Long) {
                // The cast truncates toward zero: adding 2.9 adds 2, and adding -2.9 adds -2.
                agrData = agrData.longValue() + (long) data;
                dataCount++;
            } else if (agrData instanceof Double) {
                agrData = agrData.doubleValue() + data;
                dataCount++;
            }
        } else throw new IllegalArgumentException("Illegal AggregationType argument");
    }

}
