/*
 * Keeps the server's shared in-memory caches held in Par current, and writes each device's
 * buffered cast-switch data to the database. The cast, counter, group, filter and device methods
 * are static synchronized, so they lock the MemoryDataUpdater class and never run at the same time
 * as one another. registerAllCastSwitches is not synchronized on the class; it locks Par.DEVICES
 * instead. For each device it deserializes the stored cast switches, stores one value per
 * aggregated counter through a DataCollector bound to that device, and then registers the switch
 * itself.
 */
package org.cyberix.qms.service;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.db.engine.DataCollector;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;

/**
 * All members are static, and the synchronized ones share the class object as their lock.
 */
public final class MemoryDataUpdater {


    /**
     * Сохранение данных CatSwitches в базу данных.
     */
    public static void registerAllCastSwitches() {
        LogWriter.l.info(
                "========================== Save castSwitches in DB (Run) ==================================");

        // Holding the DEVICES monitor excludes only other blocks that synchronize on this same
        // map; ordinary ConcurrentHashMap puts and removes are not blocked by it.
        synchronized (Par.DEVICES) {
            for (CPEItem cpe : Par.DEVICES.values()) {
                byte[] data = cpe.getCastSwitchData();
                Product product = cpe.getProduct();
                DeviceType type = DeviceType.getTypeByProductName(product.getName());

                // Devices with no buffered cast-switch bytes are skipped.
                if (data == null) {
                    continue;
                }
                try {
                    // The bytes must be a Java-serialized ArrayList of CPECastSwitch; a
                    // deserialization or cast failure falls to the outer catch, which drops only
                    // this device's batch.
                    ArrayList<CPECastSwitch> switches =
                            SerializationUtils.deserialize(data);
                    // One collector per device, bound to its database id, serves every counter
                    // value and switch registration of that device.
                    DataCollector collector = new DataCollector();
                    collector.setDeviceId(cpe.getDbId());

                    for (CPECastSwitch switchItem : switches) {
                        for (CPEAgrCounter counter : switchItem.getAgrCounters()) {
                            // Only IllegalArgumentException is caught here, so one bad counter is
                            // logged and the remaining counters of the switch are still stored.
                            try {
                                Counter dbCounter = MemoryDataSelector.getCounter(counter
                                        .getCounterId());

                                // The counter's name, the device type derived from the product
                                // name and the counter's protocol together select the server-side
                                // counter definition.
                                ServerCounter servCounter = QmsCounters.getInstance().getCounter(
                                        dbCounter.getName(), type, dbCounter.getProtocolType());
                                // Switch start and end are epoch milliseconds, so the stored value
                                // covers exactly the switch interval.
                                ValueDBL value = new ValueDBL(
                                        new Date(switchItem.getTimeStart()),
                                        new Date(switchItem.getTimeEnd()));

                                value.setServerTime(new Date(switchItem
                                        .getServerTimeBeginCollection()));
                                value.setCastId(switchItem.getCastId());
                                value.setChannel(switchItem.getChannel());
                                // The protocol type comes from the server counter definition, not
                                // from the database counter.
                                value.setProtocolType(servCounter.getProtocolType());
                                value.setCounterId(counter.getCounterId());
                                // The server counter's aggregation type chooses which aggregated
                                // figure of the device counter is stored.
                                value.setValue(counter.getAgrData(servCounter.getAggregationType()));

                                ResponseObj response = collector.putCounterValue(value);
                                // A non-OK response is only logged, and processing goes on with
                                // the next counter.
                                if (!response.getCode().equals(ResponseCode.OK)) {
                                    LogWriter.db.error(response.getFullMessage());
                                }
                            } catch (IllegalArgumentException e) {
                                LogWriter.qms.error(e.getMessage());
                            }
                        }

                        // The switch is registered after its counter values, even if some of them
                        // failed.
                        CastSwitch castInfo = new CastSwitch(switchItem.getCastId(),
                                                             switchItem.getChannel(),
                                                             new Date(switchItem.getTimeStart()),
                                                             new Date(switchItem.getTimeEnd()));

                        ResponseObj response = collector.registerCastSwitch(castInfo);
                        if (!response.getCode().equals(ResponseCode.OK)) {
                            LogWriter.db.error(response.getFullMessage());
                        }
                    }
                } catch (Exception e) {
                    // Logs the failure and continues with the next device.
                    LogWriter.l.error(e, e.getMessage());
                }
            }
        }
        LogWriter.l.info(
                "========================== Save castSwitches in DB (Finish) =================================="
        );
    }


    /**
     * Добавление Cast-а в память сервера.
     *
     * @param cast информация об Cast-е который планируется принимать с клиента
     */
    public static synchronized void putCast(Cast cast) {
        // A cast needs an id of at least 1 and a non-empty URL; for example, id 0 or an empty URL
        // is rejected.
        if (cast == null || cast.getId() < 1 || cast.getUrl() == null || cast.getUrl().isEmpty()) {
            throw new IllegalArgumentException("Illegal argument cast\t");
        }

        // Casts are keyed by URL, and an existing entry wins: a second cast with the same URL but
        // another id or name is ignored. Use updateCast to change the name.
        if (!Par.CASTS.containsKey(cast.getUrl())) {
            Par.CASTS.put(cast.getUrl(), cast);
        }
    }


    /**
     * Обновление информации о Cast-е в памяти Qms-сервера (обновляется имя Cast-а).
     *
     * @param cast информация об Cast-е, которая будет обновлена
     */
    public static synchronized void updateCast(Cast cast) {
        // The id is not checked here because the lookup is by URL.
        if (cast == null || cast.getUrl() == null || cast.getUrl().isEmpty()) {
            throw new IllegalArgumentException("Illegal argument cast\t");
        }

        Cast currentCast = MemoryDataSelector.getCast(cast.getUrl());
        // Only the short name is copied onto the cached instance; the other fields of the argument
        // are ignored.
        currentCast.setShortName(cast.getShortName());
    }


    /**
     * Обновление информации о Cast-е в памяти Qms-сервера.
     *
     * @param cast информация об Cast-е, которая будет обновлена
     */
    public static synchronized void updateCastOnId(Cast cast) {
        if (cast == null) {
            throw new IllegalArgumentException("Illegal argument cast\t");
        }

        // The lookup is by id, so the URL of the argument may be null.
        Cast currentCast = MemoryDataSelector.getCast(cast.getId());
        currentCast.setShortName(cast.getShortName());
    }


    /**
     * Добавление нового счетчика в память Qms-сервера.
     *
     * @param counter информация о счетчике который будет добавлен в память сервера
     */
    public static synchronized void addCounter(Counter counter) {
        // No check for an existing id, so the list can hold two counters with the same id; an
        // empty name is accepted.
        if (counter == null || counter.getId() < 1 || counter.getName() == null) {
            throw new IllegalArgumentException("Illegal argument counter\t");
        }
        Par.COUNTERS.add(counter);
    }

    /**
     * Добавление в память Qms-сервера информации о группе.
     *
     * @param group информация о группе, которая будет сохранена
     */
    public static synchronized void putGroup(Group group) {
        if (group == null || group.getId() < 1 || group.getName() == null) {
            throw new IllegalArgumentException("Illegal argument group\t");
        }
        // Put-if-absent: an existing group with the same id is left as it is; replaceGroup is the
        // method that overwrites.
        if (!Par.GROUPS.containsKey(group.getId())) {
            Par.GROUPS.put(group.getId(), group);
        }
    }


    /**
     * Метод обновления информации о группе в памяти сервера.
     * */
    public static synchronized void replaceGroup(Group group) {
        if (group == null || group.getId() < 1 || group.getName() == null) {
            throw new IllegalArgumentException("Illegal argument group\t");
        }
        // An unknown id is a no-op, so replaceGroup never adds a group.
        if (Par.GROUPS.containsKey(group.getId())) {
            Par.GROUPS.replace(group.getId(), group);
        }
    }


    /**
     * Удаление информации о группе в памяти сервера.
     *
     * @param group информация о группе, которая будет удалена
     */
    public static synchronized void removeGroup(Group group) {
        // A full valid group is required even though only its id is used for removal.
        if (group == null || group.getId() < 1 || group.getName() == null) {
            throw new IllegalArgumentException("Illegal argument group\t");
        }
        if (Par.GROUPS.containsKey(group.getId())) {
            Par.GROUPS.remove(group.getId());
        }
    }


    /**
     * Обновление информации об устройствах в котором группа удаляется.
     *
     * @param group информация об удаляемой группе.
     */
    public static synchronized void updateCPEItem(Group group) {
        for (CPEItem cpe : Par.DEVICES.values()) {
            // Each device is locked on its own while its group id is compared and reset to 0.
            synchronized (cpe) {
                if (cpe.getGroupId() == group.getId()) {
                    cpe.setGroupId(0L);
                }
            }
        }
    }


    /**
     * Удаление фильтра по которому идентифицируются устройства.
     *
     * @param filter информация о фильтре.
     */
    public static synchronized void removeFilter(Filter filter) {
        if (filter == null || filter.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument filter\t");
        }
        // The CopyOnWriteArrayList iterator works on a snapshot, so removing inside the loop
        // raises no ConcurrentModificationException.
        synchronized (Par.FILTERS) {
            for (Filter filterFromMemory : Par.FILTERS) {
                if (filterFromMemory.getId() == filter.getId()) {
                    Par.FILTERS.remove(filterFromMemory);
                    // Only the first filter with a matching id is removed; addFilter does not
                    // reject duplicate ids.
                    break;
                }
            }
        }
    }

    /**
     * Обновление информации об устройствах, для которых обновляется группа.
     *
     * @param device - объект,содержащий в себе информацию об устройстве и
     * идентификатор новой группы.
     */
    public static synchronized void updateCPEItem(Device device) {
        // A group id of 0 is accepted here, unlike in addFilter, which requires at least 1.
        if (device == null || device.getGroupId() < 0 || device.getMac() == null) {
            throw new IllegalArgumentException("Illegal argument device\t");
        }
        // Devices are keyed by MAC; an unknown MAC leaves everything unchanged.
        CPEItem cpe = Par.DEVICES.get(device.getMac());
        if (cpe != null) {
            synchronized (cpe) {
                cpe.setGroupId(device.getGroupId());
            }
        }
    }


    public static synchronized void addFilter(Filter filter) {
        // A filter needs non-null mask and IP, and both id and group id must be at least 1.
        if (filter == null || filter.getMask() == null || filter.getIp() == null ||
                filter.getId() < 1 || filter.getGroupId() < 1) {
            throw new IllegalArgumentException("Illegal argument filter\t");
        }

        // Appended without a duplicate check, so order of addition is kept.
        Par.FILTERS.add(filter);
    }
}
