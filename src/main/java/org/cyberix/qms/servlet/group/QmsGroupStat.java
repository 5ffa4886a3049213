/*
 * Serves one group's statistics page and its filter editor. Request parameters are stored in
 * fields one at a time through setParamValue, so that must run before ShowResponse, which picks a
 * handler by request variable and writes JSON or a graph to the response. Each handler finds its
 * group by name or id through an in-memory cache, falling back to the database and caching a found
 * group. Filter edits hold a class-wide lock and use a pooled connection that is returned in every
 * case. Table rows sum a group and its sons over a window chosen by timeType and show each count
 * with a percentage.
 */
package org.cyberix.qms.servlet.group;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.FilterStorage;
import org.cyberix.qms.db.engine.GroupStatisticStorage;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.db.logic.GroupStatistic;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.graph.GroupGraph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.EditType;
import org.cyberix.qms.servlet.common.MaskType;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Класс формирует параметры статистики групп и устройств
 * и обрабатывает запросы, поступающие от клиентской части 
 * системы по данной статистике.
 */
public class QmsGroupStat extends Statistic{

	/**
	 * Filter id for deletion; it stays 0 when the parameter is absent or "_empty", which the DEL
	 * branch rejects as below 1.
	 */
	private long id;
	private EditType editType;
	/**
	 * Page size for the filter grid; 0 makes the reported page total 0.
	 */
	private int rows;
	private int page;
	private OrderField sidx;
	private OrderType sord;
	private String groupName;
	/**
	 * Tree node whose subgroups are asked for; 0 selects the root group named by groupName, and
	 * negative values are rejected.
	 */
	private long nodeId;
	/**
	 * Level of the requested node; its children are reported one level deeper.
	 */
	private int nodeLevel;
	private UserInfo user;
	private String ip;
	private MaskType mask;
	/**
	 * Window for statistics and graphs; LAST_4_HOURS unless a time_type parameter replaces it.
	 */
	private TimeType timeType;

	/**
	 * The user's edit right decides which template TemplateProcess emits.
	 */
	public QmsGroupStat(UserInfo user) {
		this.user = user;
		timeType = TimeType.LAST_4_HOURS;
	}

	/**
	 * Leaves user null, so TemplateProcess, which reads the user's edit right, needs the other
	 * constructor.
	 */
	public QmsGroupStat() {
		this(null);
	}

	/**
	 * Empty values are ignored. For group_name the literal text "null" is ignored too, which keeps
	 * the field null so ShowResponse rejects the request. Numbers go through parseLong or parseInt
	 * and enums through valueOf, so malformed input throws instead of being stored. Unknown names
	 * are skipped.
	 */
	@Override
	protected void setParamValue(String paramName, String paramValue) {
		if (paramName.compareTo("group_name") == 0
				&& !paramValue.equals("null") && !paramValue.isEmpty()) {
			groupName = QmsUTFCoder.decodeUTF(paramValue);
			LogWriter.qms.debug("group_name = " + groupName);
		} else if (paramName.compareTo("nodeid") == 0 && !paramValue.isEmpty()) {
			nodeId = Long.parseLong(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug("nodeid = " + nodeId);
		} else if (paramName.compareTo("n_level") == 0 && !paramValue.isEmpty()) {
			nodeLevel = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug("n_level = " + nodeLevel);
		} else if (paramName.compareTo("ip") == 0 && !paramValue.isEmpty()) {
			ip = QmsUTFCoder.decodeUTF(paramValue);
			LogWriter.qms.debug("ip = " + ip);
		} else if (paramName.compareTo("mask") == 0 && !paramValue.isEmpty()) {
			mask = MaskType.getMaskType(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug("mask = " + mask.getMask());
		} else if (paramName.equals("id") && paramValue != null
				&& !paramValue.isEmpty() && !paramValue.equals("_empty")) {
			// "_empty" is treated like a missing id, so id stays at 0.
			id = Long.parseLong(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(paramName + " = " + id);
		} else if (paramName.equals("oper") && paramValue != null
				&& !paramValue.isEmpty()) {
			// Upper-cased before valueOf so "add" or "del" match the ADD and DEL constants.
			editType = EditType.valueOf(QmsUTFCoder.decodeUTF(paramValue)
					.toUpperCase());
			LogWriter.qms.debug(paramName + " = " + editType.toString());
		} else if (paramName.compareTo("time_type") == 0 && paramValue != null
				&& !paramValue.isEmpty()) {
			timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug("time_type = " + timeType.toString());
		} else if (paramName.equals("rows") && paramValue != null
				&& !paramValue.isEmpty()) {
			rows = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(paramName + " = " + rows);
		} else if (paramName.equals("page") && paramValue != null
				&& !paramValue.isEmpty()) {
			page = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(paramName + " = " + page);
		} else if (paramName.equals("sidx") && paramValue != null
				&& !paramValue.isEmpty()) {
			sidx = new OrderField(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(paramName + " = "
					+ sidx.getOrderField());
		} else if (paramName.equals("sord") && paramValue != null
				&& !paramValue.isEmpty()) {
			sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue)
					.toUpperCase());
			LogWriter.qms.debug(paramName + " = " + sord.toString());
		}
	}

	/**
	 * Emits the read-only template only to users without the group edit right and the edit
	 * template only to users with it; other template names produce nothing.
	 */
	@Override
	protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
		if (tmpl_name.compareTo("view") == 0 && (!user.isEditGroups()))
			out.println(tmpl);
		else if (tmpl_name.compareTo("edit") == 0 && user.isEditGroups())
			out.println(tmpl);
	}	
	
	/**
	 * Every request needs groupName. The variable then selects listing filters, editing one, the
	 * statistics table or the graph, and any other variable writes nothing.
	 */
	@Override
	public void ShowResponse(RequestVariable variable, HttpServletResponse response) throws IOException, CyberixException {
		if (groupName == null)
			throw new CyberixException(CyberixException.BAD_PARAMETER, String.format(
					"Illegal parameter '%s'\t", "groupName"));
		if (variable.equals(RequestVariable.SEARCH)) {
			PrintWriter out = Utils.getPrintWriter(response);
			out.println(getFilters().toJSONString());
			Utils.close(out);
		} else if (variable.equals(RequestVariable.UPDATE)) {
			// EDIT is refused here, so editFilter only meets ADD, DEL or a value that falls to its
			// default branch.
			if (editType == null || editType.equals(EditType.EDIT))
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format(
						"Illegal parameter '%s'\t", "editType"));
			// Locking on the class serializes filter edits across all instances, since each edit
			// is a check-then-write sequence over shared storage and the memory cache.
			synchronized (QmsGroupStat.class) {
				PrintWriter out = Utils.getPrintWriter(response);
				out.println(editFilter().toJSONString());
				Utils.close(out);
			}
		} else if (variable.equals(RequestVariable.GROUPS)) {
			if (timeType == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format(
						"Illegal parameter '%s'\t", "time_type"));
			PrintWriter out = Utils.getPrintWriter(response);
			out.println(getTableStatistic().toJSONString());
			Utils.close(out);
		} else if (variable.equals(RequestVariable.GROUP_GRAPH)) {
			if (timeType == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format(
						"Illegal parameter '%s'\t", "time_type"));
			OutputStream os = Utils.getOutputStream(response);
            groupGraph(os);
            Utils.close(os);
		}
	}

	/**
	 * Returns success, message and id as JSON. Any exception, including the argument and conflict
	 * checks, is caught and reported as success false with its message. The connection goes back
	 * to the pool in finally, even when it is still null.
	 */
	private JSONObject editFilter() {
		JSONObject object = new JSONObject();
		Connection connection = null;
		Filter filter;
		ResponseErrorCode errorCode;
		try {
			Group group = getGroupOnName(groupName);
			if (group == null)
				throw new NullPointerException("Group object is null\t");
			// Runs before a connection is taken; anything it throws ends in the failure JSON.
			Convert.ipToLong(ip);
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			switch (editType) {
			case ADD:
				if (ip == null || ip.isEmpty())
					throw new IllegalArgumentException(
							"Illegal argument 'IP'");
				if (mask == null)
					throw new IllegalArgumentException(
							"Illegal argument 'Mask'");
				filter = new Filter(ip, mask.getMask());
				filter.setGroupId(group.getId());
				errorCode = FilterStorage.getFilterOnUniqueKey(connection,
						filter);
				// A NONE code means the lookup found a filter with the same key, so the new one
				// would be a duplicate.
				if (errorCode.equals(ResponseErrorCode.NONE))
					throw new CyberixException("Такой фильтр уже существует!");
				//проверка на зависимость
				List<Long> parentIds = FilterStorage.getParentGroupsByFilter(
						connection, filter);
				// Every group id reported as parent by this filter must be one of the group's own
				// parents. For example, parentIds [3, 7] against parents {3, 7, 9} passes, while
				// [5] raises the conflict.
				Collection<Group> parentsGroup = GroupStorage.getParents(
						connection, group);
				for (long parentId : parentIds) {
					boolean contains = false;
					for (Group parent : parentsGroup) {
						if (parent.getId() == parentId) {
							contains = true;
							break;
						}
					}
					if (!contains)
						throw new CyberixException(
								"Конфликт, фильтр зависим от другого(родительского)!");
				}
				// Mirror check downward: every group id reported as son by this filter must be
				// among this group's sons.
				List<Long> sonIds = FilterStorage
						.getSonGroupsByFilter(connection, filter);
				Collection<Group> sons = GroupStorage
						.getSons(connection, group);
				for (long sonId : sonIds) {
					boolean contains = false;
					for (Group son : sons) {
						LogWriter.db.debug(son.getId());
						if (sonId == son.getId()) {
							contains = true;
							break;
						}
					}

					if (!contains)
						throw new CyberixException(
								"Конфликт, фильтр должен быть родительским для другого!");
				}
				// The filter goes to storage first, then to the memory cache, and only then are
				// devices reassigned.
				errorCode = FilterStorage.putFilter(connection, filter);
				if (!(errorCode.equals(ResponseErrorCode.NONE)))
					throw new CyberixException("Ошибка при добавлении фильтра!");
				MemoryDataUpdater.addFilter(filter);
				// Runs changeGroupByFilter with the new filter and this group; a non-NONE code
				// aborts the edit with an error.
				errorCode = FilterStorage.changeGroupByFilter(connection,
						filter, group);
				if (!(errorCode.equals(ResponseErrorCode.NONE)))
					throw new CyberixException(
							"Не удалось перераспределить устройства!");
				// перессобираем фильтра устройств
				Collection<Group> sonGroups = GroupStorage.getSons(group);
				for (Group son : sonGroups) {
					ArrayList<Filter> filters = FilterStorage
							.getFiltersForGroup(connection, son.getId(), null);
					// A null list means the son has no filters to re-apply.
					if (filters == null) {
					} else
						for (Filter fil : filters) {
							errorCode = FilterStorage.changeGroupByFilter(
									connection, fil, son);
							if (!(errorCode.equals(ResponseErrorCode.NONE)))
								throw new CyberixException(
										"Не удалось перераспределить устройства!");
						}

				}
				object.put("success", true);
				object.put("message", "");
				// Reports the id the filter holds after putFilter.
				object.put("id", filter.getId());
				break;
			case DEL:
				// id is 0 when no usable id parameter arrived, so this rejects a missing id as
				// well as negative ones.
				if (id < 1)
					throw new IllegalArgumentException("Illegal argument id\t");
				filter = new Filter();
				filter.setId(id);
				errorCode = FilterStorage.removeFilterById(connection, filter);
				if (!(errorCode.equals(ResponseErrorCode.NONE)))
					throw new CyberixException("Не удалось удалить фильтр!\t");
				MemoryDataUpdater.removeFilter(filter);
				// After removal, the filters of each parent of the named group are re-applied,
				// walking the list from last to first, so the parent at index 0 has its filters
				// applied last.
				ArrayList<Group> parents = GroupStorage.getParents(connection,
						group);
				if (!parents.isEmpty())
					for (int i = parents.size() - 1; i > -1; i--) {
						ArrayList<Filter> filters = FilterStorage
								.getFiltersForGroup(connection,
										parents.get(i).getId(), null);
						if (filters == null) {
						} else
							for (Filter fil : filters) {
								errorCode = FilterStorage
										.changeGroupByFilter(connection, fil,
												parents.get(i));
								if (!(errorCode.equals(ResponseErrorCode.NONE)))
									throw new CyberixException("Не удалось перераспределить устройства!");
							}
					}
				object.put("success", true);
				object.put("message", "");
				object.put("id", null);
				break;
			// Reached for edit types other than ADD and DEL, which get an empty JSON object back.
			default:
				break;
			}
			return object;
		} catch (Exception ex) {
			object.put("success", false);
			object.put("message", ex.getMessage());
			object.put("id", null);
			return object;
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
	}

	/**
	 * Draws the group graph for the window that ends now and reaches back
	 * timeType.getMaxInterval(). A ServerCyberixException while drawing is only logged, and the
	 * caller still closes the stream.
	 */
	private void groupGraph(OutputStream out) throws IOException {
		Group group = getGroupOnName(groupName);
		if (group == null) {
			throw new NullPointerException("Group object is null\t");
		}
		long currentTime = CalendarTools.getCurrentDate().getTime();
		Graph graph = new GroupGraph(group);
		try {
			graph.showGraph(out, new Date(currentTime
					- timeType.getMaxInterval()), new Date(currentTime));
		} catch (ServerCyberixException e) {
			LogWriter.l.error(e, e.getMessage());
		}
	}

	/**
	 * On the line that quotes the current time type, "selected" is inserted before value=, which
	 * preselects that option; with LAST_DAY, value="LAST_DAY" becomes selected value="LAST_DAY".
	 * The quotes keep LAST_DAY from matching inside LAST_4_DAYS. Only one branch runs per line,
	 * and the group name is HTML-escaped before substitution.
	 */
	@Override
	protected void templateMethod(String readLine, PrintWriter out) {
		if (readLine.contains("\"" + timeType.toString() + "\"")) {
			readLine = readLine.replace("value=", "selected value=");
		} else if (readLine.contains("%group")) {
			readLine = readLine.replace("%group", (groupName == null ? "" : StringEscapeUtils.escapeHtml4(groupName)));
		}
		out.println(readLine);
	}

	/**
	 * Builds grid JSON for the group's filters, sorted by sidx with sord attached when sidx is
	 * set. The rows array holds every filter returned, and page is echoed back unchanged.
	 */
	private JSONObject getFilters() {
		Group group = getGroupOnName(groupName);
		if (group == null) {
			throw new NullPointerException("Group object is null\t");
		}
		if (sidx != null) {
			sidx.setOrderType(sord);
		}
		Collection<Filter> filters = FilterStorage.getFiltersForGroup(
				group.getId(), sidx);
		JSONObject object = new JSONObject();
		// paging params
		object.put("page", page);
		// Total pages is the ceiling of records over rows: 25 filters with rows 10 give 2 + 1 = 3.
		// Rows 0 or a null list give 0.
		object.put("total", (filters == null || rows == 0 ? 0
				: (filters.size() / rows + (filters.size() % rows > 0 ? 1 : 0))));
		object.put("records", filters == null ? 0 : filters.size());
		if (filters == null) {
			object.put("rows", new JSONArray());
		} else {
			JSONArray cellArray = new JSONArray();
			for (Filter filter : filters) {
				JSONObject cellObject = new JSONObject();
				JSONObject rowObject = new JSONObject();
				rowObject.put("ip", filter.getIp());
				rowObject.put("mask", filter.getMask());
				cellObject.put("id", filter.getId());
				cellObject.put("cell", rowObject);
				cellArray.add(cellObject);
			}
			object.put("rows", cellArray);
		}
		return object;
	}

	/**
	 * nodeId 0 asks for the single root row, and any positive id asks for that node's children.
	 */
	public JSONArray getTableStatistic() {
		if (nodeId == 0) {
			return getRootNode();
		} else if (nodeId < 1) {
			throw new IllegalArgumentException("Illegal argument nodeid\t");
		}
		return getSubGroups();
	}

	/**
	 * One tree row per direct subgroup, each with the counts summed by getGroupStatistic. loaded,
	 * expanded and isLeaf are true only for subgroups without sons.
	 */
	private JSONArray getSubGroups() {
		Group group = getGroupOnID(nodeId);
		if (group == null) {
			throw new NullPointerException("Group object is null\t");
		}
		List<Group> subgroups = GroupStorage.getSubGroups(group);
		// The UK format uses a dot separator with one or two fraction digits, so 75 prints as 75.0
		// and 100/3 as 33.33.
		NumberFormat nf = NumberFormat.getInstance(Locale.UK);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(1);
		JSONArray children = new JSONArray();
		for (Group subgroup : subgroups) {
			GroupStatistic statistic = getGroupStatistic(subgroup);
			boolean hasSons = GroupStorage.isHasSons(subgroup);
			JSONObject object = new JSONObject();
			object.put("group_name", subgroup.getName());
			object.put("expanded", !GroupStorage.isHasSons(subgroup));
			object.put("id", subgroup.getId());
			object.put("parent", nodeId);
			object.put("level", nodeLevel + 1);
			object.put("loaded", !hasSons);
			// Overwrites the expanded value put above with the same result.
			object.put("expanded", !hasSons);
			object.put("isLeaf", !hasSons);
			object.put("all_count", statistic.getAllCount());
			// Active and inactive are shares of all devices, and alarm is a share of active ones.
			// A zero divisor is swapped for 1, so the share prints 0.0. With all 8, active 6 and
			// alarm 3 this gives "6, 75.0%", "2, 25.0%" and "3, 50.0%".
			object.put(
					"active",
					statistic.getActiveCount()
							+ ", "
							+ nf.format(((double) statistic.getActiveCount()
									/ (statistic.getAllCount() == 0 ? 1
											: statistic.getAllCount()) * 100))
							+ "%");
			object.put("inactive", (statistic.getAllCount() - statistic
					.getActiveCount())
					+ ", "
					+ nf.format(((double) (statistic.getAllCount() - statistic
							.getActiveCount()) / (statistic.getAllCount() == 0 ? 1
							: statistic.getAllCount()) * 100)) + "%");
			object.put("alarm",
					statistic.getAlarmCount()
							+ ", "
							+ nf.format(((double) statistic.getAlarmCount()
									/ (statistic.getActiveCount() == 0 ? 1
											: statistic.getActiveCount()) * 100))
							+ "%");
			children.add(object);
		}
		return children;
	}

	/**
	 * Sums a group and its sons: each member's device count goes into allCount, and its active and
	 * alarm counts come from the aggregate that timeType selects. Longer windows read coarser
	 * aggregates, for example LAST_WEEK reads four-day aggregates from eight days back. A member
	 * with a null aggregate adds nothing, not even its devices.
	 */
	private GroupStatistic getGroupStatistic(Group group) {
		GroupStatistic statistic = new GroupStatistic(group.getId(), null);
		Collection<Group> sons = GroupStorage.getSons(group);
		// The group is added to the collection returned by getSons, so it is counted with its
		// sons.
		sons.add(group);
		for (Group son : sons) {
			GroupStatistic currentSonStatistic;
			switch (timeType) {
			case LAST_DAY:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregate4HoursStatistic(
								CalendarTools.getDateSeveralDaysAgo(1),
								son.getId());
				break;
			case LAST_2_DAYS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateDayStatistic(
								CalendarTools.getDateSeveralDaysAgo(2),
								son.getId());
				break;
			case LAST_4_DAYS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateDayStatistic(
								CalendarTools.getDateSeveralDaysAgo(4),
								son.getId());
				break;
			case LAST_WEEK:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregate4DaysStatistic(
								CalendarTools.getDateSeveralDaysAgo(8),
								son.getId());
				break;
			case LAST_MONTH:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateWeekStatistic(
								CalendarTools.getDateSeveralMonthsAgo(1),
								son.getId());
				break;
			case LAST_3_MONTHS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateWeekStatistic(
								CalendarTools.getDateSeveralMonthsAgo(3),
								son.getId());
				break;
			case LAST_6_MONTHS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateWeekStatistic(
								CalendarTools.getDateSeveralMonthsAgo(6),
								son.getId());
				break;
			case ALL_TIME:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateWeekStatistic(
								CalendarTools.getDateSeveralMonthsAgo(12),
								son.getId());
				break;
			case LAST_4_HOURS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregate10MinsStatistic(
								CalendarTools.getDateSeveralHoursAgo(4),
								son.getId());
				break;
			case LAST_8_HOURS:
				currentSonStatistic = GroupStatisticStorage.getInstance()
						.aggregateHourStatistic(
								CalendarTools.getDateSeveralHoursAgo(8),
								son.getId());
				break;
			default:
				currentSonStatistic = null;
				break;
			}
			if (currentSonStatistic != null) {
				// Uses the current device count, not limited to the window. A failed count adds 0
				// and is logged.
				long deviceCount;
				try {
					deviceCount = DeviceStorage.getInstance()
							.getCountDevicesByGroup(son);
				} catch (ServerCyberixException ex) {
					deviceCount = 0;
					LogWriter.l.error(ex, ex.getMessage());
				}
				statistic.setAllCount(statistic.getAllCount() + deviceCount);
				statistic.setAlarmCount(statistic.getAlarmCount()
						+ currentSonStatistic.getAlarmCount());
				statistic.setActiveCount(statistic.getActiveCount()
						+ currentSonStatistic.getActiveCount());
			}
		}
		return statistic;
	}
	
	/**
	 * Same row format as getSubGroups, for the named group at level 0 with an empty parent,
	 * wrapped in a one-element array.
	 */
	private JSONArray getRootNode() {
		Group group = getGroupOnName(groupName);
		if (group == null) {
			throw new NullPointerException("Group object is null\t");
		}
		GroupStatistic statistic = getGroupStatistic(group);
		boolean hasSons = GroupStorage.isHasSons(group);

		JSONObject rootNode = new JSONObject();
		rootNode.put("id", group.getId());
		rootNode.put("group_name", group.getName());
		rootNode.put("loaded", !hasSons);
		rootNode.put("expanded", !hasSons);
		rootNode.put("isLeaf", !hasSons);
		rootNode.put("parent", "");
		rootNode.put("level", 0);
		rootNode.put("all_count", statistic.getAllCount());
		NumberFormat nf = NumberFormat.getInstance(Locale.UK);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(1);
		rootNode.put(
				"active",
				statistic.getActiveCount()
						+ ", "
						+ nf.format(((double) statistic.getActiveCount()
								/ (statistic.getAllCount() == 0 ? 1 : statistic
										.getAllCount()) * 100)) + "%");
		rootNode.put("inactive", (statistic.getAllCount() - statistic
				.getActiveCount())
				+ ", "
				+ nf.format(((double) (statistic.getAllCount() - statistic
						.getActiveCount())
						/ (statistic.getAllCount() == 0 ? 1 : statistic
								.getAllCount()) * 100)) + "%");
		rootNode.put("alarm", statistic.getAlarmCount()
				+ ", "
				+ nf.format(((double) statistic.getAlarmCount()
						/ (statistic.getActiveCount() == 0 ? 1 : statistic
								.getActiveCount()) * 100)) + "%");
		JSONArray nodes = new JSONArray();
		nodes.add(rootNode);
		return nodes;
	}

	/**
	 * Looks in the memory cache first. On a miss, GroupStorage fills a new Group by name, which is
	 * cached when the code is OK. Otherwise it logs and returns null, which callers turn into a
	 * NullPointerException.
	 */
	private Group getGroupOnName(String groupName) {
		Group group;
		try {
			group = MemoryDataSelector.getGroup(groupName);
		} catch (NoSuchElementException ex) {
			group = new Group(groupName);
			ResponseObj obj = GroupStorage.getGroupOnName(group);
			if (obj.getCode().equals(ResponseCode.OK)) {
				MemoryDataUpdater.putGroup(group);
			} else {
				LogWriter.db.error(obj.getFullMessage());
				return null;
			}
		}
		return group;
	}

	/**
	 * Same cache-then-database lookup, keyed by id.
	 */
	private Group getGroupOnID(long id) {
		Group group;
		try {
			group = MemoryDataSelector.getGroup(id);
		} catch (NoSuchElementException ex) {
			group = new Group();
			group.setId(id);
			ResponseObj obj = GroupStorage.getGroupOnId(group);
			if (obj.getCode().equals(ResponseCode.OK)) {
				MemoryDataUpdater.putGroup(group);
			} else {
				LogWriter.db.error(obj.getFullMessage());
				return null;
			}
		}
		return group;
	}
}
