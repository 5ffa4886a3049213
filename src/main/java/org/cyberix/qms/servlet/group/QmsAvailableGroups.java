/*
 * Writes the JSON nodes for a lazily loaded tree of groups. Group id 0 produces an array holding
 * one root folder, NO_GROUP, whose children are the top-level groups. A positive id produces a
 * bare array of that group's direct children, and a negative id writes nothing. Each child carries
 * an isLazy flag from GroupStorage.isHasSons, which marks whether it has children of its own.
 * getPathToSearchNode builds a slash-separated path of ids from the ancestors of a named group
 * down to that group.
 */
package org.cyberix.qms.servlet.group;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.MemoryDataSelector;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QmsAvailableGroups {
    public QmsAvailableGroups(final Group group, final PrintWriter out) {
        if (group.getId() == 0) {
            //Корневой узел NO_GROUP со списком групп верхнего уровня
            createRootNode(out);
        } else if (group.getId() > 0) {
            //Создаем список дочерних групп
            createChildNode(group, out);
        }
    }

    /**
     * Top-level groups are obtained by asking for the subgroups of a group object with id 0. The
     * root's key is the string "0", while child keys are numeric ids.
     */
    private void createRootNode(final PrintWriter writer) {
        final JSONArray nodes = new JSONArray();
        final JSONArray children = new JSONArray();
        final JSONObject rootObject = new JSONObject();
        rootObject.put("title", "NO_GROUP");
        rootObject.put("key", "0");
        rootObject.put("isFolder", true);
        Group group = new Group();
        group.setId(0);
        List<Group> groups = GroupStorage.getSubGroups(group);
        for (Group currentGroup : groups) {
            final JSONObject childrenNode = new JSONObject();
            childrenNode.put("title", currentGroup.getName());
            childrenNode.put("isLazy", GroupStorage.isHasSons(currentGroup));
            childrenNode.put("isFolder", true);
            childrenNode.put("key", currentGroup.getId());
            children.add(childrenNode);
        }
        rootObject.put("children", children);
        nodes.add(rootObject);
        writer.println(nodes.toJSONString());
    }

    private void createChildNode(final Group parentGroup, final PrintWriter writer) {
        final JSONArray children = new JSONArray();
        // The node fields match createRootNode's children, so both levels render the same way.
        Collection<Group> groups = GroupStorage.getSubGroups(parentGroup);
        for (Group group : groups) {
            final JSONObject childrenNode = new JSONObject();
            childrenNode.put("title", group.getName());
            childrenNode.put("isLazy", GroupStorage.isHasSons(group));
            childrenNode.put("isFolder", true);
            childrenNode.put("key", group.getId());
            children.add(childrenNode);
        }
        writer.println(children.toJSONString());
    }

    /**
     * The group is looked up by name, in memory first. On a miss, the passed object is handed to
     * GroupStorage.getGroupOnName, and that same object's id is used for the path. A failed lookup
     * returns "ERROR" instead of a path.
     */
    public static String getPathToSearchNode(Group group) {
        try {
            group = MemoryDataSelector.getGroup(group.getName());
        }catch (NoSuchElementException ex) {
            ResponseObj obj = GroupStorage.getGroupOnName(group);
            if (!obj.getCode().equals(ResponseCode.OK)) {
                LogWriter.db.error(obj.getFullMessage());
                return "ERROR";
            }
        }
        String path = "/" + group.getId();
        Collection<Group> groups = GroupStorage.getParents(group);
        for (Group curGroup : groups) {
            // Each parent is prepended, so the path reverses the order of iteration. For example,
            // parents returned as 5 then 2 for group 7 give "/2/5/7".
            path = "/" + curGroup.getId() + path;
        }
        return path;
    }
}
