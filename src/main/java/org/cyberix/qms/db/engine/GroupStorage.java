/*
 * Reads and changes rows of a groups table that forms a tree, each row linking to its parent
 * through pid. Most operations come in two layers. A worker takes an open Connection, checks its
 * arguments, runs SQL and reports a ResponseErrorCode. A public wrapper borrows a pooled
 * connection from ConnectionsDB, calls the worker, and hands the connection back in a finally
 * block. Wrappers turn NONE into an OK ResponseObj and any other code or caught exception into an
 * ERROR one, and lookups fill the caller's Group in place.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyberix.qms.common.HitMode;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Package methods for DB
 */
public class GroupStorage {
	/**
	 * Looks up a group by exact name and copies the matching row's id and pid into the given
	 * object, returning NONE, or NO_DATA when nothing matches. Columns are read by position, so
	 * the table order must stay id, pid, name. Bad arguments throw IllegalArgumentException, and
	 * database errors propagate as SQLException for the caller to map.
	 */
	public static ResponseErrorCode getGroupOnName(Connection connection, 
			Group group) throws SQLException {
		if(group == null || group.getName() == null) {
			throw new IllegalArgumentException("Illegal argument group");
		}
		
		if(connection == null) {
			throw new IllegalArgumentException("Illegal argument connection");
		}
		
		PreparedStatement stat = null;
		ResultSet rs = null;
		
		String sql = String.format(
				"SELECT * FROM %s WHERE name = ?",
				"groups"			
				);
		try {

			stat = connection.prepareStatement(sql);	
			stat.setString(1, group.getName());
			rs = stat.executeQuery();
			
			// next() is called once, so if several rows share the name, only the first row the
			// query returns supplies the id and pid.
			if (rs.next()) {

				group.setId(rs.getLong(1));
				group.setPid(rs.getLong(2));

				return ResponseErrorCode.NONE;
			} else {
				
				return ResponseErrorCode.NO_DATA;
			}
		} finally {

			// Runs on every return path, including a thrown SQLException, so the statement and
			// result set are always handed to DBUtils.closeSql.
			DBUtils.closeSql(stat, rs);
		}
	}

	/**
	 * NONE becomes OK; NO_DATA becomes ERROR carrying that code and a message with the id; a
	 * rejected argument becomes INTERNAL; a SQL or pool failure becomes DB_COMMON.
	 */
	public static ResponseObj getGroupOnId(Group group) {
		Connection conn = null;
		ResponseObj response;
		try {
			// The pool throws ServerCyberixException when no connection can be had, and that is
			// mapped to DB_COMMON below.
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = GroupStorage.getGroupOnId(conn, group);
			if (errorCode.equals(ResponseErrorCode.NONE)) {
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR,
							    errorCode);
				response.setMessage("Failed to get group on id = " + group.getId());
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool. " + e.getMessage());
		} finally {
			// Reached on every path; when the pool itself threw, conn is still null here.
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}

	/**
	 * Fills pid and name of the group whose id is given, returning NONE, or NO_DATA when no row
	 * has that id. Ids below 1 throw IllegalArgumentException before any query runs.
	 */
	public static ResponseErrorCode getGroupOnId(Connection conn,
				    Group group
				    ) throws SQLException {

		if(group == null || group.getId() < 1){
			throw new IllegalArgumentException("Illegal argument group\t");
		}
		if(conn == null) {
			throw new IllegalArgumentException("Illegal argument connection\t");
		}

		PreparedStatement stat = null;
		ResultSet rs = null;

		String sql = String.format(
					   "SELECT * FROM %s WHERE id = ? ",
					    "groups"
					    );

		try {

			stat = conn.prepareStatement(sql);
			stat.setLong(1, group.getId());
			rs = stat.executeQuery();

			if (rs.next()) {
				// Column 1 holds the id the caller already supplied, so reading starts at column 2
				// (pid) and column 3 (name).
				group.setPid(rs.getLong(2));
				group.setName(rs.getString(3));

				return ResponseErrorCode.NONE;
			} else {
				return ResponseErrorCode.NO_DATA;
			}
		} finally {
			DBUtils.closeSql(stat, rs);
		}
	}

	/**
	 * On success the passed group holds the id and pid of the matching row; results and exceptions
	 * map as in the id wrapper.
	 */
	public static ResponseObj getGroupOnName(Group group) {

		Connection conn = null;
		ResponseObj response;

		try {

			conn = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = GroupStorage.getGroupOnName(conn, group);
			if (errorCode.equals(ResponseErrorCode.NONE)) {
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR,
						errorCode);
				response.setMessage("Failed to get group on name: " + group.getName());
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool " + e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}

	/**
	 * Deletes the group and its direct children.
	 */
	private static ResponseErrorCode deleteGroupOnId(Connection conn, Group group) {
		if(group == null || group.getId() < 1){
			throw new IllegalArgumentException("Illegal argument group\t");
		}
		if(conn == null){
			throw new IllegalArgumentException("Illegal argument connection\t");
		}
		// The id is matched against both columns, so for id 4 the row with id 4 and every row with
		// pid 4 match; rows whose parent is one of those children are not matched. Running the
		// statement and producing the code is left to DBUtils.execQuery.
		String sql = String.format("DELETE FROM %s WHERE id = %d or pid = %d", "groups", group.getId(), group.getId());
		return DBUtils.execQuery(conn, sql);
	}
	
	/**
	 * Reports whether at least one row names this group as parent. False covers both no children
	 * and any failure, pool or query, so callers cannot tell them apart; failures are only logged.
	 */
	public static boolean isHasSons(Group group){
		ResponseErrorCode retCode;
		Connection conn = null;
		boolean retValue = false;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			retCode = isHasSons(conn, group);
			LogWriter.db.debug(retCode.toString());
			if(retCode.equals(ResponseErrorCode.NONE)){
				retValue = true;
			}
		} catch(Exception e){
			LogWriter.db.error(" Error ", e);
			retValue = false;
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return retValue;
	}
	
	/**
	 * Returns NONE when a row with pid equal to the group's id exists, NO_DATA when none does,
	 * INTERNAL for null arguments and DB_COMMON when the query throws; exceptions are caught here
	 * rather than thrown.
	 */
	private static ResponseErrorCode isHasSons(Connection conn, Group group) {
		Statement stat = null;
		ResultSet rs = null;
		if(conn == null || group == null){
			return ResponseErrorCode.INTERNAL; 
		}
		// Selecting a constant and checking one next() is enough to test existence; no column is
		// read.
		String sql = String.format("select 1 FROM %s WHERE pid = %d ", "groups", group.getId());
		ResponseErrorCode retCode; 
		try {
			stat = conn.createStatement();
			rs = stat.executeQuery(sql);
			if (rs.next()) {
				retCode = ResponseErrorCode.NONE;
			} else {
				retCode = ResponseErrorCode.NO_DATA;
			}
		} catch (Exception e) {
			LogWriter.db.debug(" sql = ", sql);
			LogWriter.db.error(" Error in select from groups", e);
			retCode = ResponseErrorCode.DB_COMMON;
		} finally {
			DBUtils.closeSql(stat, rs);
		}
		return retCode;
	}
	
	/**
	 * There is no SQLException catch because the worker declares none; whatever code
	 * DBUtils.execQuery returns is passed on as the error code.
	 */
	public static ResponseObj deleteGroupOnId(Group group) {
		ResponseErrorCode retCode;
		Connection conn = null;
		ResponseObj response;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			retCode = deleteGroupOnId(conn, group);
			if(retCode.equals(ResponseErrorCode.NONE)){
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR, retCode);
				response.setMessage("Failed to delete group");
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool\t" + e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}
	
	/**
	 * Inserts one row with the group's pid and name and returns NONE when at least one row was
	 * affected, otherwise DB_NOT_FOUND_GROUP. The insert names no id column and ignores the
	 * Group's own id, so the new id must be read back separately.
	 */
	public static ResponseErrorCode addGroup(Connection connection, 
			Group group) throws SQLException {
		if(group == null || group.getName() == null){
			throw new IllegalArgumentException("Illegal argument group");
		}
		if(connection == null){
			throw new IllegalArgumentException("Illegal argument connection");
		}
		
		PreparedStatement stat = null;
		
		LogWriter.db.debug("Insert into table ", "groups");

		try {

			String sql = "INSERT INTO groups ( pid, name ) VALUES ( ?, ? )";

			LogWriter.db.debug(" sql = ", sql);

			stat = connection.prepareStatement(sql);
			stat.setLong(1, group.getPid());
			stat.setString(2, group.getName());

			if (stat.executeUpdate() > 0) {
				return ResponseErrorCode.NONE;
			} else {
				return ResponseErrorCode.DB_NOT_FOUND_GROUP;
			}

		} finally {

			DBUtils.closeSql(stat);
		}
	}
	
	/**
	 * Inserts the group and then reads back its id by name.
	 */
	public static ResponseObj addGroup(Group group){
		ResponseErrorCode resp;
		Connection conn = null;
		ResponseObj response;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			resp = addGroup(conn, group);
			if(resp.equals(ResponseErrorCode.NONE)){
				// The read-back runs on the same connection and takes the id from the first row
				// matching the name, so with duplicate names the group receives the id of
				// whichever matching row the query returns first.
				resp = getGroupOnName(conn, group);
				if(resp.equals(ResponseErrorCode.NONE)){
					response = new ResponseObj(ResponseCode.OK);
				} else {
					response = new ResponseObj(ResponseCode.ERROR, resp);
					response.setMessage("Failed to add new group\t");
				}
			} else {
				response = new ResponseObj(ResponseCode.ERROR, resp);
				response.setMessage("Failed to add new group\t");
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool\t");
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}
	
	/**
	 * Appends one Group per row to the caller's collection, which is not cleared first. Returns
	 * NONE if at least one row existed, NO_DATA for an empty table, INTERNAL for a null
	 * connection, or DB_COMMON on any exception. Rows read before a failure stay in the
	 * collection.
	 */
	public static ResponseErrorCode getGroups(Connection conn, Collection<Group> groups) {

		Statement stat = null;
		ResultSet rs = null;
		if(conn == null){
			return ResponseErrorCode.INTERNAL;
		}

		boolean is_next;
		ResponseErrorCode retCode;

		String sql = String.format("SELECT * FROM %s", "groups");

		LogWriter.db.debug(" sql = ", sql);

		try {
			stat = conn.createStatement();
			rs = stat.executeQuery(sql);

			// This first next() both decides the return code and positions the cursor on row one,
			// so the loop starts from its result instead of calling next() again.
			is_next = rs.next();
			if (!is_next) {
				retCode = ResponseErrorCode.NO_DATA;
			} else {
				retCode = ResponseErrorCode.NONE;
			}

			while (is_next) {
				Group group = new Group(rs.getLong(1), rs.getLong(2),
					    rs.getString(3));
				groups.add(group);
				is_next = rs.next();
			}
		} catch (Exception e) {

			LogWriter.db.error(" Error ", e);
			retCode = ResponseErrorCode.DB_COMMON;
		} finally {
			DBUtils.closeSql(stat, rs);
		}
		return retCode;
	}

	/**
	 * Every failure, pool included, is only logged and returns whatever was collected, so an empty
	 * list does not prove the table is empty.
	 */
	public static List getGroups() {

		Connection conn = null;
		ResponseErrorCode retCode;
		List<Group> groups = new ArrayList<Group>();
		try {

			conn = ConnectionsDB.getInstance().getConnectionCnt();
			retCode = GroupStorage.getGroups(conn, groups);
			LogWriter.db.debug(retCode.toString());
		} catch (Exception e) {

			LogWriter.db.error("err" ,e);
		} finally {

			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return groups;

	}

	/**
	 * OVER makes son a child of parent, and any other hit mode makes son a sibling of parent. For
	 * a parent with id 7 and pid 2, OVER sets the son's pid to 7, and any other mode sets it to 2.
	 */
	public static ResponseObj swapItem(Group son, Group parent, 
				   HitMode hitMode) {
		ResponseErrorCode retCode;
		Connection conn = null;
		ResponseObj response;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			if (hitMode.equals(HitMode.OVER)) {
				retCode = GroupStorage.swapItemToSelect(conn, son, parent);
			} else {	
				retCode = GroupStorage.swapItemNextSelect(conn, son, parent);
			}

			if (retCode.equals(ResponseErrorCode.NONE)) {
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR, retCode);
				response.setMessage("Failed to swap groups in DB\t");
			}
		} catch (IllegalArgumentException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}

		return response;
	}

	/**
	 * Moves son to the same parent as the given group.
	 */
	private static ResponseErrorCode swapItemNextSelect(Connection conn, 
							Group son, 
							Group parent) {
		if(conn == null){
			throw new IllegalArgumentException("Illegal argument connection\t");
		}
		if(son == null || son.getId() < 1) {
			throw new IllegalArgumentException("Illegal argument son\t");			
		}
		if(parent == null){
			throw new IllegalArgumentException("Illegal argument parent\t");
		}
		// Using parent.getPid() rather than getId() is what places son beside parent instead of
		// under it.
		String sql = String.format(
					   "UPDATE %s SET pid = %d WHERE id = %d",
					   "groups",
					   parent.getPid(),
					   son.getId()
					   );
		return DBUtils.execQuery(conn, sql);
	}

	/**
	 * Makes son a child of the given parent.
	 */
	private static ResponseErrorCode swapItemToSelect(Connection conn,
				    Group son,
				    Group parent) {
		if(conn == null){
			throw new IllegalArgumentException("Illegal argument connection\t");
		}
		if(son == null || son.getId() < 1){
			throw new IllegalArgumentException("Illegal argument son\t");
		}
		if(parent == null){
			throw new IllegalArgumentException("Illegal argument parent\t");
		}
		String sql = String.format(
					   "UPDATE %s SET pid = %d WHERE id = %d",
					   "groups",
					   parent.getId(),
					   son.getId()
					   );
		return DBUtils.execQuery(conn, sql);
	}

	/**
	 * Renames the group and the copy of its name kept on its devices; results and exceptions map
	 * as in the other wrappers.
	 */
	public static ResponseObj updateGroupName(Group group) {
		ResponseErrorCode retCode;
		Connection conn = null;
		ResponseObj response;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			retCode = changeName(conn, group);
			if (retCode.equals(ResponseErrorCode.NONE)) {
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR, retCode);
				response.setMessage("Failed to update group name");
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool " + e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}

	private static ResponseErrorCode changeName(Connection connection,
			Group group) throws SQLException {
		if(group == null || group.getName() == null || group.getId() < 1){
			throw new IllegalArgumentException("Illegal argument group");
		}
		if(connection == null){
			throw new IllegalArgumentException("Illegal argument connection");
		}
		
		PreparedStatement stat = null;

		String name = group.getName();
		String sql = String.format("update %s set name = ? where id = ? ", "groups");

		try {
			stat = connection.prepareStatement(sql);
			// Indexes follow the placeholders, name at 1 and id at 2, whatever order the setter
			// calls come in.
			stat.setLong(2, group.getId());
			stat.setString(1, name);
			
			// When no row has the id, DB_NOT_FOUND_GROUP is returned and the devices table is left
			// untouched.
			if (stat.executeUpdate() > 0) {
				// the devices of the group carry its name too
				DBUtils.closeSql(stat);
				stat = connection.prepareStatement("update devices set group_name = ? where group_id = ?");
				stat.setString(1, name);
				stat.setLong(2, group.getId());
				// The number of device rows changed is ignored, so NONE is returned even when the
				// group has no devices.
				stat.executeUpdate();
				return ResponseErrorCode.NONE;
			} else {
				return ResponseErrorCode.DB_NOT_FOUND_GROUP;
			}
		} finally {
			DBUtils.closeSql(stat);
		}
	}
	
	/**
	 * Builds the ancestor list on the caller's connection; the result code is only logged, so an
	 * error shows up as a shorter or empty list.
	 */
	public static ArrayList<Group> getParents(Connection connection, Group group) {
		ArrayList<Group> parents = new ArrayList<Group>();
		ResponseErrorCode responseErrorCode = GroupStorage.getParents(connection, group, parents);
		LogWriter.db.debug(responseErrorCode.toString());
		return parents;
	}
	
	/**
	 * Failures, pool included, are logged, and whatever was collected is returned.
	 */
	public static ArrayList<Group> getParents(Group group) {

		Connection conn = null;
		ArrayList <Group> parents = new ArrayList<Group>();

		try {
			conn =  ConnectionsDB.getInstance().getConnectionCnt();
			GroupStorage.getParents(conn, group, parents);
		} catch (Exception e) {

			LogWriter.db.error(" Error on select from groups",e); 
		} finally {

			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}

		return parents;
	}

	/**
	 * Fills the group's name and pid, then recursively collects its ancestors.
	 */
	private static ResponseErrorCode getParents(Connection connection, 
						Group group, 
						Collection<Group> parents) {
		
		if(connection == null || group == null){
			return ResponseErrorCode.INTERNAL;
		}

		Statement stat = null;
		ResultSet rs = null;
		boolean is_next;

		// Each call reads its own group's row, appends a new Group carrying only the parent id,
		// and recurses on it, which fills that entry's name and pid. For group 5 with pid 3, and
		// group 3 with pid 0 where no row has id 0, the list ends as [3 with name and pid 0, then
		// 0 with id only]. The starting group is filled but never added.
		String sql = String.format("SELECT pid, name FROM %s WHERE id = %d", "groups", group.getId());

		LogWriter.db.debug(" sql = ", sql);

		try {
			stat = connection.createStatement();
			rs = stat.executeQuery(sql);

			is_next = rs.next();

			// At the top level NO_DATA means the starting id has no row and the list stays empty;
			// deeper down it marks the end of the chain.
			if (!is_next) {
				return ResponseErrorCode.NO_DATA;
			}
			group.setName(rs.getString(2));
			group.setPid(rs.getLong(1));
			Group parentGroup = new Group();
			parentGroup.setId(group.getPid());
			parents.add(parentGroup);

			// This level's statement and result set stay open while the deeper call runs, so one
			// statement is held open per level of depth. The final NO_DATA is turned into NONE
			// here.
			if (getParents(connection, parentGroup, parents).equals(ResponseErrorCode.NO_DATA)) {
				return ResponseErrorCode.NONE;
			} 
		} catch (Exception e) {

			LogWriter.db.error(" Error ", e);
			return ResponseErrorCode.DB_COMMON;
		} finally {

			DBUtils.closeSql(stat, rs);
		}

		return ResponseErrorCode.NONE;
	}

	/**
	 * Recursively collects all descendants of the group.
	 */
	private static ResponseErrorCode getSons(Connection connection, 
						 Group group, 
						 Collection<Group> sons) {

		Statement stat = null;
		ResultSet rs = null;

		if(connection == null){
			return ResponseErrorCode.INTERNAL;
		}

		boolean is_next;	

		// Depth-first walk in which each child is appended before its own descendants. For group 1
		// with children 2 and 4, and 3 under 2, the result is [2, 3, 4]. A group without children
		// yields DB_NOT_FOUND_FILTER, which the caller treats as a leaf.
		String sql = String.format("SELECT * FROM %s WHERE pid = %d", "groups", group.getId());

		LogWriter.db.debug(" sql = ", sql);

		try {
			stat = connection.createStatement();
			rs = stat.executeQuery(sql);

			is_next = rs.next();

			if (!is_next) {
				return ResponseErrorCode.DB_NOT_FOUND_FILTER;
			}

			while (is_next) {
				Group sonGroup = new Group(rs.getLong(1), rs.getLong(2), rs.getString(3));
				sons.add(sonGroup);

				ResponseErrorCode retCode = getSons(connection, sonGroup, sons);

				// Any other code from a deeper level, such as DB_COMMON, stops the walk at once
				// and is passed up, leaving the entries found so far in the list.
				if (retCode.equals(ResponseErrorCode.DB_NOT_FOUND_FILTER)
						|| retCode.equals(ResponseErrorCode.NONE)) {
					is_next = rs.next();
				} else {
					return retCode;
				}
			}
		} catch (Exception e) {

			LogWriter.db.error(" Error ", e);
			return ResponseErrorCode.DB_COMMON;
		} finally {

			DBUtils.closeSql(stat, rs);
		}
		return ResponseErrorCode.NONE;
	}
	
	/**
	 * Collects all descendants on the caller's connection; the code is only logged, so after a
	 * query error the list may be partial.
	 */
	public static Collection<Group> getSons(Connection connection, Group group) {
		Collection<Group> sons = new ArrayList<Group>();
		ResponseErrorCode responseErrorCode = getSons(connection, group, sons);
		LogWriter.db.debug(responseErrorCode.toString());
		return sons;
	}
	
	/**
	 * Returns null, not an empty collection, when no connection can be had; a failed query still
	 * comes back as a possibly partial list.
	 */
	public static Collection<Group> getSons(Group group) {
		Connection connection = null;
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			return getSons(connection, group);
		} catch (ServerCyberixException e) {
			LogWriter.db.error(e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		return null;
	}

	/**
	 * Collects the direct children of the group.
	 */
	private static ResponseErrorCode getSubGroups(Connection connection, 
				Group group, 
				Collection<Group> sons) {
		if(connection == null || group == null){
			LogWriter.db.error("Connection of group is null");
			return ResponseErrorCode.INTERNAL;
		}

		ResponseErrorCode retCode = ResponseErrorCode.NONE;

		Statement stat = null;
		ResultSet rs = null;

		boolean is_next;

		// Reads one level only and reports NO_DATA, not DB_NOT_FOUND_FILTER, when the group has no
		// children.
		String sql = String.format("SELECT * FROM %s WHERE pid = %d", "groups", group.getId());

		LogWriter.db.debug(" sql = ", sql);

		try {

			stat = connection.createStatement();
			rs = stat.executeQuery(sql);

			is_next = rs.next();

			if (!is_next) {
				retCode =  ResponseErrorCode.NO_DATA;
			} else{ 
				retCode = ResponseErrorCode.NONE;

				while (is_next) {

					Group new_group = new Group(rs.getLong(1), rs.getLong(2),
								    rs.getString(3));        

					sons.add(new_group);

					is_next = rs.next();
				}
			}
		} catch (Exception e) {

			LogWriter.db.error(" Error ", e);
			retCode = ResponseErrorCode.DB_COMMON;
		} finally {

			DBUtils.closeSql(stat, rs);
		}

		return retCode;
	}

	/**
	 * Returns the direct children, or an empty list when there are none or any step fails;
	 * failures are logged.
	 */
	public static ArrayList<Group> getSubGroups(Group group) {

		Connection conn = null;
		ArrayList<Group> sons = new ArrayList<Group>();

		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode responseErrorCode = GroupStorage.getSubGroups(conn, group, sons);
			LogWriter.db.debug(responseErrorCode.toString());	
		} catch (Exception e) {

			LogWriter.db.error(" Error on select from groups", e);
		} finally {

			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return sons;
	}
}
