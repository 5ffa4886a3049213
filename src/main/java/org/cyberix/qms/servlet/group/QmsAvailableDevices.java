/*
 * Writes one JSON grid page of the devices in a group, and does all its work in the constructor.
 * The constructor first normalises the filter. The filter is dropped when search is off or has no
 * cause. When it is kept, it is given a group_name equality condition that holds the group's name.
 * getGroup resolves the group from memory, falls back to storage, and then caches the group.
 * getDevices counts the matching devices and fetches the requested page, using one pooled
 * connection that is always returned.
 */
package org.cyberix.qms.servlet.group;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.CompareCause;
import org.cyberix.qms.servlet.common.EqualField;
import org.cyberix.qms.servlet.common.EqualType;
import org.cyberix.qms.servlet.common.OrderField;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QmsAvailableDevices {

    public QmsAvailableDevices(final long groupId, CompareCause cause, final ArrayList<OrderField> orderFields, final boolean search, final int page, final int rows, final PrintWriter out) {
        // Because && binds tighter than ||, the filter is discarded whenever search is false, or
        // when a filter is given whose getCause is null.
        if (cause != null && cause.getCause() == null || !search) {
            cause = null;
        }
        if (cause != null) {
            // A group_name condition with empty data is filled with the group's name, and
            // non-empty data is kept as given. When the condition is missing, an EQ condition is
            // added. The group is resolved in every case, so an unknown id throws here.
            EqualField field = cause.getField("group_name");
            Group group = getGroup(groupId);
            if (field != null) {
                if (field.getData().isEmpty()) {
                    field.setData(group.getName());
                }
            } else {
                field = new EqualField("group_name", EqualType.EQ, group.getName());
                cause.addEqualField(field);
            }
        }
        out.println(getDevices(groupId, cause, orderFields, page, rows).toJSONString());
    }

    /**
     * A miss in the memory cache shows up as a NoSuchElementException. The group is then loaded by
     * id from storage and cached with putGroup, so the next call for that id is served from
     * memory.
     */
    private Group getGroup(long id) {
        Group group;
        try {
            group = MemoryDataSelector.getGroup(id);
        }catch (NoSuchElementException ex) {
            group = new Group();
            group.setId(id);
            ResponseObj obj = GroupStorage.getGroupOnId(group);
            if (!obj.getCode().equals(ResponseCode.OK)) {
                LogWriter.l.error(obj.getFullMessage());
                // A storage lookup that fails stops the whole response with an unchecked
                // exception.
                throw new IllegalArgumentException("Illegal argument group id\t");
            }
            MemoryDataUpdater.putGroup(group);
        }
        return group;
    }

    protected JSONObject getDevices(final long groupId, final CompareCause cause, final ArrayList<OrderField> orderFields, final int page, final int rows) {
        Collection<Device> devices = null;
        Long count = null;
        Connection connection = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            // The count is taken first, and the page query runs only when the count is positive.
            // With a null or zero count, "rows" is written as an empty array.
            count = DeviceStorage.getInstance().getCountDevicesByGroup(connection, cause, groupId);
            if (count != null && count > 0) {
                devices = DeviceStorage.getInstance().getDevicesByGroup(connection, cause, groupId, orderFields, page, rows);
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e);
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The connection goes back to the pool even when a query fails, and it is still null
            // here if getConnectionCnt itself threw.
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        final JSONObject object = new JSONObject();
        object.put("page", page);
        // Ceiling division, e.g. 45 records with 20 rows give 2 + 1 = 3 pages. Without rows there
        // are no pages.
        object.put("total", count == null || rows == 0 ? 0L : (count / rows + (count % rows > 0 ? 1 : 0)));
        object.put("records", count == null ? 0L : count);
        if (devices == null) {
            object.put("rows", new JSONArray());
        } else {
            final JSONArray cellArray = new JSONArray();
            for (final Device device : devices) {
                final JSONObject cellObject = new JSONObject();
                // Each row id is the device id, and its cell holds the five columns built by
                // getRow.
                cellObject.put("id", device.getId());
                cellObject.put("cell", getRow(device));
                cellArray.add(cellObject);
            }
            object.put("rows", cellArray);
        }
        return object;
    }

    protected JSONObject getRow(final Device dev) {
        final JSONObject object = new JSONObject();
        object.put("mac", dev.getMac());
        object.put("serial", dev.getSerial());
        object.put("product_type", dev.getProductType());
        object.put("ip", dev.getIp());
        object.put("group_name", dev.getGroupName());
        return object;
    }
}
