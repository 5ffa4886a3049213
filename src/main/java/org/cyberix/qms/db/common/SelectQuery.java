package org.cyberix.qms.db.common;

/**
 * Builds a SELECT statement from separate clause buffers. getQuery always emits them in SQL order,
 * whatever order they were filled in. Values are appended verbatim.
 */
public class SelectQuery implements Cloneable {
    private StringBuilder s_select;
    private StringBuilder s_from;
    private StringBuilder s_join;
    private StringBuilder s_where;
    private StringBuilder s_group;
    private StringBuilder s_having;
    private StringBuilder s_order;
    private StringBuilder s_limit;

    public SelectQuery() {
        initQuery();
    }

    private void initQuery() {
        s_select = new StringBuilder();
        s_from = new StringBuilder();
        s_join = new StringBuilder();
        s_where = new StringBuilder();
        s_group = new StringBuilder();
        s_having = new StringBuilder();
        s_order = new StringBuilder();
        s_limit = new StringBuilder();
    }

    /**
     * Метод для добавления слова в оператор SELECT. Если в операторе SELECT уже что-то есть, первым добавляется
     * разделитель ",", а затем поданное слово
     */
    public final void addSelect(String value) {
        if (s_select.length() > 0) s_select.append(",");
        s_select.append(value);
    }

    /**
     * Метод для удаления слова в операторе SELECT.
     */
    public final void removeSelect(String value) {
        // Removes the first occurrence together with the character before it, the comma. An entry
        // at position 0 is therefore not removed.
        int index = s_select.indexOf(value);
        if (index > 0)
            s_select.delete(index - 1, index + value.length());
    }

    /**
     * Метод для  удаления всех слов в операторе SELECT.
     */
    public final void clearSelect() {
        s_select.delete(0, s_select.length());
    }

    /**
     * Метод для добавления слова в оператор FROM. Если в операторе FROM уже что-то есть, первым добавляется
     * разделитель ",", а затем поданное слово
     */
    public final void addFrom(String value) {
        if (s_from.length() > 0) s_from.append(",");
        s_from.append(value);

    }

    /**
     * Метод для удаления всех слов в операторе FROM.
     */
    public final void clearFrom() {
        s_from.delete(0, s_from.length());
    }

    /**
     * Each join starts with a space, so several joins concatenate. The cause argument becomes the
     * ON condition.
     */
    public final void addLeftJoin(String value, String cause) {
        s_join.append(" LEFT JOIN ").append(value).append(" ON ").append(cause);
    }

    public final void addRightJoin(String value, String cause) {
        s_join.append(" RIGHT JOIN ").append(value).append(" ON ").append(cause);
    }

    public final void clearJoin(){
        s_join.delete(0,s_join.length());
    }

    /**
     * Appends without a separator, so the caller supplies any AND or OR.
     */
    public final void addWhere(String value) {
        s_where.append(value);
    }

    /**
     * The first condition gets no connector. Mixing this with addWhereOr adds no parentheses, so
     * SQL gives AND precedence over OR.
     */
    public final void addWhereAnd(String value) {
        if (s_where.length() > 0) s_where.append(String.format(" AND %s", value));
        else
            s_where.append(value);
    }

    public final void addWhereOr(String value) {
        if (s_where.length() > 0) s_where.append(String.format(" OR %s", value));
        else
            s_where.append(value);
    }

    /**
     * Метод для удаления всех слов в секциях WHERE, использующих слова AND, OR.
     */
    public final void clearWhere() {
        s_where.delete(0, s_where.length());
    }

    public final void addGroup(String value) {
        if (s_group.length() > 0) s_group.append(",");
        s_group.append(value);
    }

    public final void clearGroup() {
        s_group.delete(0, s_group.length());
    }

    /**
     * Appended as is, with no separator between calls.
     */
    public final void addHaving(String value) {
        s_having.append(value);
    }

    public final void clearHaving() {
        s_having.delete(0, s_having.length());
    }

    public final void addOrder(String value) {
        if (s_order.length() > 0) s_order.append(",");
        s_order.append(value);
    }

    public final void clearOrder() {
        s_order.delete(0, s_order.length());
    }

    /**
     * Renders as "begin , count", so 20 and 10 skip 20 rows and return 10. A second call without
     * clearLimit appends to the first.
     */
    public final void addLimit(long begin, long count) {
        s_limit.append(begin).append(" , ").append(count);
    }

    public final void clearLimit() {
        s_limit.delete(0, s_limit.length());
    }

    /**
     * Returns null when SELECT or FROM is empty. Every other clause is added only when non-empty.
     */
    public String getQuery() {
        if (s_select.length() == 0 || s_from.length() == 0)
            return null;

        //   формируем запрос операторами SELECT ... FROM ....

        String sql = String.format("SELECT %s FROM %s", s_select, s_from);
        if (s_join.length() > 0) {
            sql += String.format(" %s", s_join);
        }
        if (s_where.length() > 0)
            sql += String.format(" WHERE %s", s_where);
        if (s_group.length() > 0)
            sql += String.format(" GROUP BY %s", s_group);
        if (s_having.length() > 0)
            sql += String.format(" HAVING %s", s_having);
        // если в запросе присутствует order by сортируем
        if (s_order.length() > 0)
            sql += String.format(" ORDER BY %s", s_order);
        if (s_limit.length() > 0)
            sql += String.format(" LIMIT %s", s_limit);
        return sql;
    }

    @Override
    public SelectQuery clone() throws CloneNotSupportedException {
        SelectQuery sql = (SelectQuery) super.clone();

        sql.s_where = new StringBuilder(this.s_where.toString());
        sql.s_select = new StringBuilder(this.s_select.toString());
        sql.s_order = new StringBuilder(this.s_order.toString());
        sql.s_limit = new StringBuilder(this.s_limit.toString());
        sql.s_join = new StringBuilder(this.s_join.toString());
        sql.s_having = new StringBuilder(this.s_having.toString());
        sql.s_group = new StringBuilder(this.s_group.toString());
        sql.s_from = new StringBuilder(this.s_from.toString());

        return sql;
    }
}
