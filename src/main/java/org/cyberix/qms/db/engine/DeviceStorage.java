package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.CompareCause;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;

/**
 * Работа с таблицей устройств devices.
 * <p>
 * Устройство ищется по mac (уникальный ключ) или по id. Группа хранится в самой строке:
 * group_id и group_name, группа по умолчанию имеет id 0 и имя "None" (см. Group()).
 * Значения в SQL передаются только параметрами PreparedStatement.
 */
public class DeviceStorage {

    /**
     * Singleton
     * volatile is used to provide double-checked locks
     */
    private static volatile DeviceStorage instance;

    /** id группы по умолчанию, она есть только в памяти */
    private static final long DEFAULT_GROUP_ID = 0L;

    /** Имя группы по умолчанию, совпадает с new Group().getName() и с DEFAULT столбца */
    private static final String DEFAULT_GROUP_NAME = "None";

    /**
     * Имя группы для записи в group_name: переданное имя, иначе имя из таблицы groups по id,
     * иначе "None". Параметры: 1 - имя (может быть null), 2 - id группы, 3 - "None".
     */
    private static final String GROUP_NAME_EXPR = String.format(
            "COALESCE(?, (SELECT g.name FROM %s g WHERE g.id = ?), ?)",
            DBCons.GROUP_TABLE_NAME);

    private final String tableName = DBCons.DEVICE_TABLE_NAME;

    /**
     * Столбцы таблицы devices. Это же список допустимых полей поиска (CompareCause) и
     * сортировки (OrderField) в таблицах устройств.
     */
    private enum Field {
        id,
        mac,
        serial,
        product_id,
        product_type,
        ip,
        group_id,
        group_name,
        last_session,
        last_alarm_session,
        software_version,
        hardware_version,
        oui
    }

    /** Список всех столбцов для SELECT, в порядке Field */
    private static final String ALL_COLUMNS = joinFields();

    /**
     * Function is used to get access to instance
     * Throws ServerCyberixException if the table check failed
     *
     * @return instance of class
     */
    public static DeviceStorage getInstance() throws ServerCyberixException {
        DeviceStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (DeviceStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // If the constructor throws, instance stays null and the next call tries again.
                    instance = localInstance = new DeviceStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Constructor is private because of singleton.
     * devices is not in DBUtils.checkQmsMainTables, so the table is checked here.
     *
     * @throws ServerCyberixException no connection or no table
     */
    private DeviceStorage() throws ServerCyberixException {
        checkTableOnExists();
    }

    private void checkTableOnExists() throws ServerCyberixException {
        Connection connection = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            DBUtils.checkTable(connection, tableName);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Регистрация и обновление устройства (DataCollector)
    // ------------------------------------------------------------------------------------------

    /**
     * Регистрация устройства: ищет строку по mac, а если её нет - вставляет новую.
     * Найденная строка обновляется непустыми полями устройства (ip, версии, last_session ...);
     * её группа меняется, только если группа устройства найдена по фильтру (groupId > 0).
     * После NONE у устройства заполнены id, groupId, groupName и (если не был задан)
     * lastAlarmSession из строки.
     *
     * @param conn   соединение с БД
     * @param device устройство, mac обязателен
     * @return NONE или код ошибки
     * @throws SQLException ошибка БД
     */
    public ResponseErrorCode putDevice(Connection conn, Device device) throws SQLException {
        if (device == null || device.getMac() == null) {
            throw new IllegalArgumentException("Illegal argument device\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        long id = getIdByMac(conn, device.getMac());
        if (id < 1) {
            id = insertDevice(conn, device);
            if (id < 1) {
                // Another thread has inserted the same mac in between: take its row.
                id = getIdByMac(conn, device.getMac());
                if (id < 1) {
                    return ResponseErrorCode.DB_NOT_FOUND_DEVICE;
                }
                updateRow(conn, id, device, device.getGroupId() > 0);
            }
        } else {
            updateRow(conn, id, device, device.getGroupId() > 0);
        }

        device.setId(id);
        return readGroupAndAlarm(conn, device);
    }

    /**
     * Обновление строки устройства по device.getId().
     * Поля со значением null (и productId/groupId меньше 0) не меняются. При groupId >= 0
     * пишутся group_id и group_name (groupName или имя группы из таблицы groups).
     *
     * @param conn   соединение с БД
     * @param device устройство с id >= 1
     * @return NONE, DB_NOT_FOUND_DEVICE если строки нет
     * @throws SQLException ошибка БД
     */
    public ResponseErrorCode updateDevice(Connection conn, Device device) throws SQLException {
        if (device == null || device.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument device\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }
        return updateRow(conn, device.getId(), device, device.getGroupId() >= 0) > 0
                ? ResponseErrorCode.NONE
                : ResponseErrorCode.DB_NOT_FOUND_DEVICE;
    }

    /**
     * @return id устройства с этим mac или -1
     */
    private long getIdByMac(Connection conn, String mac) throws SQLException {
        PreparedStatement stat = null;
        ResultSet rs = null;
        String sql = String.format("SELECT %s FROM %s WHERE %s = ?", Field.id, tableName, Field.mac);
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, mac);
            rs = stat.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Вставка нового устройства.
     *
     * @return сгенерированный id, или -1 если такой mac уже есть
     */
    private long insertDevice(Connection conn, Device device) throws SQLException {
        long groupId = device.getGroupId() < 0 ? DEFAULT_GROUP_ID : device.getGroupId();
        String sql = String.format(
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "
                        + "VALUES (?, ?, ?, ?, ?, ?, %s, ?, ?, ?, ?, ?)",
                tableName,
                Field.mac, Field.serial, Field.product_id, Field.product_type, Field.ip,
                Field.group_id, Field.group_name, Field.last_session, Field.last_alarm_session,
                Field.software_version, Field.hardware_version, Field.oui,
                GROUP_NAME_EXPR);

        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            DBUtils.setParams(stat, Arrays.<Object>asList(device.getMac(), device.getSerial(),
                    device.getProductId() < 0 ? 0L : device.getProductId(), device.getProductType(),
                    device.getIp(), groupId, device.getGroupName(), groupId, DEFAULT_GROUP_NAME,
                    device.getLastSession(), device.getLastAlarmSession(), device.getSoftwareVersion(),
                    device.getHardwareVersion(), device.getOui()));
            stat.executeUpdate();
            rs = stat.getGeneratedKeys();
            if (rs != null && rs.next()) {
                return rs.getLong(1);
            }
            throw new SQLException("Failed to get generated key of " + tableName);
        } catch (SQLException e) {
            if (DBUtils.isDuplicate(e)) {
                LogWriter.db.debug("Device already exists, mac = ", device.getMac());
                return -1L;
            }
            throw e;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * UPDATE строки по id: только столбцы с непустыми значениями устройства.
     *
     * @param withGroup писать ли group_id и group_name
     * @return число найденных строк (0 - строки нет)
     */
    private int updateRow(Connection conn, long id, Device device, boolean withGroup) throws SQLException {
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<Object>();

        addSet(set, params, Field.serial, device.getSerial());
        if (device.getProductId() >= 0) {
            addSet(set, params, Field.product_id, device.getProductId());
        }
        addSet(set, params, Field.product_type, device.getProductType());
        addSet(set, params, Field.ip, device.getIp());
        addSet(set, params, Field.last_session, device.getLastSession());
        addSet(set, params, Field.last_alarm_session, device.getLastAlarmSession());
        addSet(set, params, Field.software_version, device.getSoftwareVersion());
        addSet(set, params, Field.hardware_version, device.getHardwareVersion());
        addSet(set, params, Field.oui, device.getOui());
        if (withGroup) {
            addSet(set, params, Field.group_id, device.getGroupId());
            set.append(", ").append(Field.group_name).append(" = ").append(GROUP_NAME_EXPR);
            params.add(device.getGroupName());
            params.add(device.getGroupId());
            params.add(DEFAULT_GROUP_NAME);
        }
        if (set.length() == 0) {
            // Nothing to change: a no-op SET still tells whether the row exists.
            set.append(", ").append(Field.id).append(" = ").append(Field.id);
        }
        params.add(id);

        String sql = String.format("UPDATE %s SET %s WHERE %s = ?",
                tableName, set.substring(2), Field.id);

        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParams(stat, params);
            return stat.executeUpdate();
        } finally {
            DBUtils.closeSql(stat);
        }
    }

    /**
     * Заполняет groupId, groupName и, если он не задан, lastAlarmSession устройства из строки с
     * device.getId().
     */
    private ResponseErrorCode readGroupAndAlarm(Connection conn, Device device) throws SQLException {
        PreparedStatement stat = null;
        ResultSet rs = null;
        String sql = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ?",
                Field.group_id, Field.group_name, Field.last_alarm_session, tableName, Field.id);
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, device.getId());
            rs = stat.executeQuery();
            if (!rs.next()) {
                return ResponseErrorCode.DB_NOT_FOUND_DEVICE;
            }
            device.setGroupId(rs.getLong(1));
            device.setGroupName(rs.getString(2));
            // The device's own alarm time is the one just written; DATETIME drops its milliseconds.
            if (device.getLastAlarmSession() == null) {
                device.setLastAlarmSession(DBUtils.toDate(rs.getTimestamp(3)));
            }
            return ResponseErrorCode.NONE;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Чтение одного устройства
    // ------------------------------------------------------------------------------------------

    /**
     * Заполняет устройство из строки с его mac.
     *
     * @param device устройство с mac
     * @return OK или ERROR (DB_NOT_FOUND_DEVICE, если такого mac нет)
     */
    public ResponseObj getDeviceByMac(final Device device) {
        return DBUtils.execute(conn -> {
            if (device == null || device.getMac() == null) {
                throw new IllegalArgumentException("Illegal argument device\t");
            }
            return selectDevice(conn, Field.mac, device.getMac(), device);
        }, () -> "Failed to get device on mac = " + device.getMac());
    }

    /**
     * Заполняет устройство (mac, группа и остальное) из строки с его id.
     *
     * @param device устройство с id >= 1
     * @return OK или ERROR (DB_NOT_FOUND_DEVICE, если такого id нет)
     */
    public ResponseObj getDeviceById(final Device device) {
        return DBUtils.execute(conn -> {
            if (device == null || device.getId() < 1) {
                throw new IllegalArgumentException("Illegal argument device\t");
            }
            return selectDevice(conn, Field.id, device.getId(), device);
        }, () -> "Failed to get device on id = " + device.getId());
    }

    private ResponseErrorCode selectDevice(Connection conn, Field key, Object value, Device device)
            throws SQLException {
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }
        PreparedStatement stat = null;
        ResultSet rs = null;
        String sql = String.format("SELECT %s FROM %s WHERE %s = ?", ALL_COLUMNS, tableName, key);
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParam(stat, 1, value);
            rs = stat.executeQuery();
            if (!rs.next()) {
                return ResponseErrorCode.DB_NOT_FOUND_DEVICE;
            }
            fillDevice(rs, device);
            return ResponseErrorCode.NONE;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Группы устройств (QmsGroup)
    // ------------------------------------------------------------------------------------------

    /**
     * Перемещает устройство (по id) в группу: group_id и group_name.
     *
     * @param device устройство с id >= 1
     * @param group  группа с id >= 0; имя, если не задано, берётся из таблицы groups
     * @return OK или ERROR (DB_NOT_FOUND_DEVICE, если устройства нет)
     */
    public ResponseObj updateGroup(final Device device, final Group group) {
        return DBUtils.execute(conn -> {
            if (device == null || device.getId() < 1) {
                throw new IllegalArgumentException("Illegal argument device\t");
            }
            if (group == null || group.getId() < 0) {
                throw new IllegalArgumentException("Illegal argument group\t");
            }
            ResponseErrorCode code = setGroupOnId(conn, device.getId(), group.getId(), group.getName());
            if (code.equals(ResponseErrorCode.NONE)) {
                device.setGroupId(group.getId());
            }
            return code;
        }, () -> "Failed to change group of device id = " + device.getId());
    }

    /**
     * Исключает устройство из группы: переводит его в группу по умолчанию (0, "None").
     *
     * @param device устройство с id >= 1
     * @return OK или ERROR (DB_NOT_FOUND_DEVICE, если устройства нет)
     */
    public ResponseObj deleteFromGroup(final Device device) {
        return DBUtils.execute(conn -> {
            if (device == null || device.getId() < 1) {
                throw new IllegalArgumentException("Illegal argument device\t");
            }
            ResponseErrorCode code = setGroupOnId(conn, device.getId(), DEFAULT_GROUP_ID, DEFAULT_GROUP_NAME);
            if (code.equals(ResponseErrorCode.NONE)) {
                device.setGroupId(DEFAULT_GROUP_ID);
                device.setGroupName(DEFAULT_GROUP_NAME);
            }
            return code;
        }, () -> "Failed to delete device from group, device id = " + device.getId());
    }

    /**
     * Удаление группы: все её устройства переходят в группу по умолчанию (0, "None").
     * Группа без устройств - тоже OK.
     *
     * @param group удаляемая группа, id >= 1
     * @return OK или ERROR
     */
    public ResponseObj deleteGroup(final Group group) {
        return DBUtils.execute(conn -> {
            if (group == null || group.getId() < 1) {
                throw new IllegalArgumentException("Illegal argument group\t");
            }
            if (conn == null) {
                throw new IllegalArgumentException("Illegal argument connection\t");
            }
            String sql = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?",
                    tableName, Field.group_id, Field.group_name, Field.group_id);
            LogWriter.db.debug(" sql = ", sql);
            PreparedStatement stat = null;
            try {
                stat = conn.prepareStatement(sql);
                stat.setLong(1, DEFAULT_GROUP_ID);
                stat.setString(2, DEFAULT_GROUP_NAME);
                stat.setLong(3, group.getId());
                stat.executeUpdate();
                return ResponseErrorCode.NONE;
            } finally {
                DBUtils.closeSql(stat);
            }
        }, () -> "Failed to move devices out of group id = " + group.getId());
    }

    private ResponseErrorCode setGroupOnId(Connection conn, long deviceId, long groupId, String groupName)
            throws SQLException {
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }
        String sql = String.format("UPDATE %s SET %s = ?, %s = %s WHERE %s = ?",
                tableName, Field.group_id, Field.group_name, GROUP_NAME_EXPR, Field.id);
        LogWriter.db.debug(" sql = ", sql);
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, groupId);
            DBUtils.setParam(stat, 2, groupName);
            stat.setLong(3, groupId);
            stat.setString(4, DEFAULT_GROUP_NAME);
            stat.setLong(5, deviceId);
            return stat.executeUpdate() > 0 ? ResponseErrorCode.NONE : ResponseErrorCode.DB_NOT_FOUND_DEVICE;
        } finally {
            DBUtils.closeSql(stat);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Количество устройств по группам
    // ------------------------------------------------------------------------------------------

    /**
     * Число устройств с group_id = group.getId(), на соединении из пула.
     *
     * @param group группа
     * @return число устройств
     * @throws ServerCyberixException нет соединения или ошибка БД
     */
    public long getCountDevicesByGroup(Group group) throws ServerCyberixException {
        if (group == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Group is null\t");
        }
        Connection connection = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            if (connection == null) {
                throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
            }
            List<Object> params = new ArrayList<Object>();
            params.add(group.getId());
            Long count = selectCount(connection, Field.group_id + " = ?", params);
            return count == null ? 0L : count;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
    }

    /**
     * Число устройств для каждой группы: group_id -> count.
     * Группы из таблицы groups без устройств и группа по умолчанию 0 входят с нулём.
     *
     * @param conn соединение с БД
     * @return отображение, не null
     * @throws ServerCyberixException ошибка БД
     */
    public HashMap<Long, Long> getCountDevicesByGroups(Connection conn) throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        HashMap<Long, Long> counts = new HashMap<Long, Long>();
        counts.put(DEFAULT_GROUP_ID, 0L);

        // groups with their device counts (0 for none), plus the group ids that only devices carry
        String sql = String.format(
                "SELECT g.id, COUNT(d.%s) FROM %s g LEFT JOIN %s d ON d.%s = g.id GROUP BY g.id"
                        + " UNION ALL"
                        + " SELECT d.%s, COUNT(*) FROM %s d WHERE d.%s NOT IN (SELECT id FROM %s) GROUP BY d.%s",
                Field.id, DBCons.GROUP_TABLE_NAME, tableName, Field.group_id,
                Field.group_id, tableName, Field.group_id, DBCons.GROUP_TABLE_NAME, Field.group_id);

        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            rs = stat.executeQuery();
            while (rs.next()) {
                counts.put(rs.getLong(1), rs.getLong(2));
            }
            return counts;
        } catch (Exception e) {
            throw selectFailed(sql, e);
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Таблицы устройств (DeviceStatistic, QmsAvailableDevices)
    // ------------------------------------------------------------------------------------------

    /**
     * Число устройств для таблицы всех устройств (или аварийных).
     *
     * @param conn     соединение с БД
     * @param cause    условие поиска или null
     * @param timeType окно: last_session (или last_alarm_session) позже now - интервал; null - без окна
     * @param isAlarm  true - по last_alarm_session
     * @return число устройств
     * @throws ServerCyberixException недопустимое поле или ошибка БД
     */
    public Long getCountDevices(Connection conn, CompareCause cause, TimeType timeType, boolean isAlarm)
            throws ServerCyberixException {
        List<Object> params = new ArrayList<Object>();
        String where = getDevicesWhere(cause, timeType, isAlarm, params);
        return selectCount(conn, where, params);
    }

    /**
     * Одна страница таблицы всех устройств (или аварийных).
     *
     * @param conn        соединение с БД
     * @param cause       условие поиска или null
     * @param timeType    окно времени, см. getCountDevices
     * @param isAlarm     true - аварийные устройства
     * @param orderFields поля сортировки или null
     * @param page        номер страницы, с 1
     * @param rows        строк на странице
     * @return устройства страницы, не null
     * @throws ServerCyberixException недопустимое поле или ошибка БД
     */
    public Collection<Device> getDevices(Connection conn, CompareCause cause, TimeType timeType,
                                         boolean isAlarm, ArrayList<OrderField> orderFields,
                                         int page, int rows) throws ServerCyberixException {
        List<Object> params = new ArrayList<Object>();
        String where = getDevicesWhere(cause, timeType, isAlarm, params);
        return selectPage(conn, where, params, orderFields, page, rows);
    }

    /**
     * Число устройств для таблицы устройств группы. Без условия поиска - устройства группы
     * groupId; с условием - все устройства, подходящие под условие (QmsAvailableDevices сам
     * добавляет в него group_name группы, если пользователь не задал другое).
     *
     * @param conn    соединение с БД
     * @param cause   условие поиска или null
     * @param groupId группа
     * @return число устройств
     * @throws ServerCyberixException недопустимое поле или ошибка БД
     */
    public Long getCountDevicesByGroup(Connection conn, CompareCause cause, long groupId)
            throws ServerCyberixException {
        List<Object> params = new ArrayList<Object>();
        String where = getGroupWhere(cause, groupId, params);
        return selectCount(conn, where, params);
    }

    /**
     * Одна страница таблицы устройств группы, см. getCountDevicesByGroup.
     *
     * @return устройства страницы, не null
     * @throws ServerCyberixException недопустимое поле или ошибка БД
     */
    public Collection<Device> getDevicesByGroup(Connection conn, CompareCause cause, long groupId,
                                                ArrayList<OrderField> orderFields,
                                                int page, int rows) throws ServerCyberixException {
        List<Object> params = new ArrayList<Object>();
        String where = getGroupWhere(cause, groupId, params);
        return selectPage(conn, where, params, orderFields, page, rows);
    }

    private String getDevicesWhere(CompareCause cause, TimeType timeType, boolean isAlarm, List<Object> params)
            throws ServerCyberixException {
        Field timeField = isAlarm ? Field.last_alarm_session : Field.last_session;
        StringBuilder where = new StringBuilder();
        if (timeType != null) {
            where.append(timeField).append(" > ?");
            params.add(new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()));
        } else if (isAlarm) {
            where.append(timeField).append(" IS NOT NULL");
        }
        appendCause(where, cause, params);
        return where.length() == 0 ? null : where.toString();
    }

    private String getGroupWhere(CompareCause cause, long groupId, List<Object> params)
            throws ServerCyberixException {
        StringBuilder where = new StringBuilder();
        appendCause(where, cause, params);
        if (where.length() == 0) {
            where.append(Field.group_id).append(" = ?");
            params.add(groupId);
        }
        return where.toString();
    }

    /**
     * Добавляет условие поиска (в скобках, через AND) и его значения.
     * Поля условия проверяются по Field.
     */
    private void appendCause(StringBuilder where, CompareCause cause, List<Object> params)
            throws ServerCyberixException {
        if (cause == null) {
            return;
        }
        // getCauseAsPrepared builds the values map, so it goes before getPreparedValues.
        String prepared = cause.getCauseAsPrepared();
        if (prepared == null || prepared.trim().isEmpty()) {
            return;
        }
        try {
            cause.checkFields(Field.class);
        } catch (IllegalArgumentException e) {
            throw new ServerCyberixException(e, new Object[]{"Illegal search field: ", e.getMessage()});
        }
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(prepared).append(')');
        Map<Integer, String> values = cause.getPreparedValues();
        for (int i = 1; i <= values.size(); i++) {
            params.add(values.get(i));
        }
    }

    private Long selectCount(Connection conn, String where, List<Object> params) throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        String sql = String.format("SELECT count(*) FROM %s%s", tableName, where == null ? "" : " WHERE " + where);

        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParams(stat, params);
            rs = stat.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            return null;
        } catch (Exception e) {
            throw selectFailed(sql, e);
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    private Collection<Device> selectPage(Connection conn, String where, List<Object> params,
                                          Collection<OrderField> orderFields, int page, int rows)
            throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }

        StringBuilder order = new StringBuilder();
        if (orderFields != null) {
            for (OrderField field : orderFields) {
                try {
                    field.checkField(Field.class);
                } catch (IllegalArgumentException e) {
                    throw new ServerCyberixException(e, new Object[]{"Illegal order field: ", e.getMessage()});
                }
                order.append(field.getOrderField()).append(", ");
            }
        }
        // id last, so that pages do not overlap when the sort values repeat
        order.append(Field.id);

        String sql = String.format("SELECT %s FROM %s%s ORDER BY %s LIMIT ?, ?",
                ALL_COLUMNS, tableName, where == null ? "" : " WHERE " + where, order);

        List<Object> allParams = new ArrayList<Object>(params);
        // Pages are 1-based: page 3 with 20 rows gives LIMIT 40, 20.
        allParams.add((page - 1) * (long) rows);
        allParams.add((long) rows);

        LogWriter.db.debug(" sql = ", sql);

        ArrayList<Device> devices = new ArrayList<Device>();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParams(stat, allParams);
            rs = stat.executeQuery();
            while (rs.next()) {
                Device device = new Device();
                fillDevice(rs, device);
                devices.add(device);
            }
            return devices;
        } catch (Exception e) {
            throw selectFailed(sql, e);
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    private ServerCyberixException selectFailed(String sql, Exception e) {
        return new ServerCyberixException(e,
                new Object[]{Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql), e});
    }

    // ------------------------------------------------------------------------------------------
    // Вспомогательные методы
    // ------------------------------------------------------------------------------------------

    private static void fillDevice(ResultSet rs, Device device) throws SQLException {
        device.setId(rs.getLong(Field.id.toString()));
        device.setMac(rs.getString(Field.mac.toString()));
        device.setSerial(rs.getString(Field.serial.toString()));
        device.setProductId(rs.getLong(Field.product_id.toString()));
        device.setProductType(rs.getString(Field.product_type.toString()));
        device.setIp(rs.getString(Field.ip.toString()));
        device.setGroupId(rs.getLong(Field.group_id.toString()));
        device.setGroupName(rs.getString(Field.group_name.toString()));
        device.setLastSession(DBUtils.toDate(rs.getTimestamp(Field.last_session.toString())));
        // NULL (no alarm yet) is read as 1970, a date that QmsDevice shows as "--"
        Timestamp lastAlarm = rs.getTimestamp(Field.last_alarm_session.toString());
        device.setLastAlarmSession(new Date(lastAlarm == null ? 0L : lastAlarm.getTime()));
        device.setSoftwareVersion(rs.getString(Field.software_version.toString()));
        device.setHardwareVersion(rs.getString(Field.hardware_version.toString()));
        device.setOui(rs.getString(Field.oui.toString()));
    }

    private static String joinFields() {
        StringBuilder sb = new StringBuilder();
        for (Field field : Field.values()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(field);
        }
        return sb.toString();
    }

    /** Добавляет "column = ?" в SET, если значение не null */
    private static void addSet(StringBuilder set, List<Object> params, Field field, Object value) {
        if (value != null) {
            set.append(", ").append(field).append(" = ?");
            params.add(value);
        }
    }
}
