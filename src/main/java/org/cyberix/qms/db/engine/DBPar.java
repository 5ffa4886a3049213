package org.cyberix.qms.db.engine;

/**
 * Класс хранения параметров одной БД
 *
 */
public class DBPar {

    /**
     * Значение по умолчанию для размера пула соединений с БД
     */
    private final int DEFAULT_DB_MAX_POOL_SIZE = 64;

    /**
     * Строка с адресом БД
     */
    private String dbURL = "";
    /**
     * Пользователь которым подключается к БД
     */
    private String user = "";
    /**
     * Пароль подключения к БД
     */
    private String password = "";
    /**
     * Класс БД драйвера
     */
    private String driverClassName = "";

    /**
     * Имя пула соединений
     */
    private String poolName = "";
    /**
     * Максимальное количество соединений
     */
    private int maxPoolSize;

    /**
     * Конструктор
     *
     * @param poolName имя пула соединений
     * @param dbURL адрес БД
     * @param driverClassName класс БД драйвера
     * @param user пользователь
     * @param password пароль
     * @param maxPoolSize максимальная численность пула соединений
     */
    public DBPar(final String poolName,
                 final String dbURL,
                 final String driverClassName,
                 final String user,
                 final String password,
                 final String maxPoolSize) {
        // Every string is stored as given, and null or empty values are not rejected here.
        this.poolName = poolName;
        this.dbURL = dbURL;
        this.driverClassName = driverClassName;
        this.user = user;
        this.password = password;

        try {
            // Null or non-numeric input falls back to 64, so "abc" gives 64. A parsable value such
            // as "0" or "-1" is kept as is, and the pool then refuses to open any connection.
            this.maxPoolSize = Integer.parseInt(maxPoolSize);
        } catch (Exception e) {
            this.maxPoolSize = DEFAULT_DB_MAX_POOL_SIZE;
        }
    }

    /**
     * Получение адреса БД
     *
     * @return адрес БД
     */
    public String getDbURL() {
        return dbURL;
    }

    /**
     * Получение имени пользователя
     *
     * @return имя пользователя которым подключается к БД
     */
    public String getUser() {
        return user;
    }

    /**
     * Получение пароля
     *
     * @return пароль пользователя
     */
    public String getPassword() {
        return password;
    }

    /**
     * Получение класса БД драйвера
     *
     * @return класс БД драйвера
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * Получение имени пула соединений
     *
     * @return имя пула соединений
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * Получение максимального размера пула соединений
     *
     * @return размер пула
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

}
