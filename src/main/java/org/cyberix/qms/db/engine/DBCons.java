package org.cyberix.qms.db.engine;

/**
 * Класс констант БД.
 *
 */
public interface DBCons {
    /**
     * Numeric result flags, where 1 means success and 0 means failure.
     */
    int RESULT_OK               = 1;
    int RESULT_ERROR            = 0;

    /**
     * checkDatabases looks for this name with SHOW DATABASES LIKE and compares the returned name
     * ignoring case.
     */
    String QMS_MAIN_BASE_NAME             = "qmsdb"; // база qms //

    String VALUE_TABLE_NAME               = "value_dbl"; // таблица значений счетчиков //
    String COUNTER_TABLE_NAME             = "counters"; // таблица счетчиков устройств //
    String PRODUCT_TABLE_NAME             = "products";  // таблица кодов продуктов //
    String GROUP_FILTERS_NAME             = "filters"; // таблица фильтров //
    String DEVICE_TABLE_NAME              = "devices"; // таблица устройств //
    String GROUP_TABLE_NAME               = "groups"; // таблица групп //
    String SESSION_TABLE_NAME             = "sessions"; // таблица сессий устройств //
    String GROUPS_10_MIN_STATISTIC        = "groups_10_min_stat"; // таблица 10 минутной статистики рейтинга групп //
    String GROUPS_HOUR_STATISTIC          = "groups_hour_stat"; // таблица часовой статистики рейтинга групп //
    String GROUPS_4_HOUR_STATISTIC        = "groups_4_hours_stat"; // таблица 4 часовой статистики рейтинга групп //
    String GROUPS_DAY_STATISTIC           = "groups_day_stat"; // таблица суточной статистики рейтинга групп //
    String GROUPS_4_DAYS_STATISTIC        = "groups_4_days_stat"; // таблица 4 суточной статистики рейтинга групп //
    String GROUPS_WEEK_STATISTIC          = "groups_week_stat"; // таблица недельной статистики рейтинга групп //
    String CASTS_TABLE_NAME               = "casts"; // таблица трансляций //
    String CAST_POPULARITY_TABLE_NAME     = "cast_popularity"; // таблица популярности //
    String HOUR_CAST_POPULARITY_TABLE     = "cast_hour_popularity"; // часовая таблица популярности //
    String FOUR_HOURS_CAST_POPULARITY_TABLE = "cast_4_hours_popularity"; // четырех часовая таблица популярности //
    String DAY_CAST_POPULARITY_TABLE      = "cast_day_popularity"; // суточная таблица популярности //
    String FOUR_DAYS_CAST_POPULARITY_TABLE  = "cast_4_days_popularity"; // четырех суточная таблица популярности //
    String WEEK_CAST_POPULARITY_TABLE     = "cast_week_popularity"; // недельная таблица популярности //
    String HOUR_APPLICATION_RATING_TABLE  = "applications_hour_rating"; // часовой рейтинг приложений //
    String SIX_HOURS_APPLICATION_RATING_TABLE = "applications_6hours_rating"; // шестичасовой рейтинг приложений //
    String DAY_APPLICATION_RATING_TABLE   = "applications_day_rating"; // суточный рейтинг приложений //
    String HALF_MONTH_APPLICATION_RATING_TABLE = "applications_15days_rating"; // пятнадцатисуточный рейтинг приложений //
    /**
     * This name is formatted straight into INSERT text in CastSwitchStorage. It must be a plain
     * identifier matching the schema, since nothing quotes it.
     */
    String CAST_SWITCH_TABLE_NAME         = "cast_switch"; // таблица переключения каналов //
    String BLACK_CASTS_NAME               = "black_list"; // таблица заблокированных трансляций //
    String ALARM_DEVICE_TABLE_NAME        = "alarm_devices"; // таблица устройств в состоянии alarm //

    /**
     * NAMES_STR names the same charset that the pool sets with "set names utf8" on every
     * connection.
     */
    String COLLATE_STR                    = "COLLATE utf8_general_ci";
    String NAMES_STR                      = "utf8";

    String APPLICATION_LINK_TABLE_NAME    = "applicationlinks"; // таблица связей приложений устройств
}
