/*
 * Handles group-management requests for a viewer servlet: creating, renaming, deleting, moving and
 * searching groups, and moving devices between groups. setParamValue first fills the per-request
 * fields from decoded request parameters, and ShowResponse then checks the fields the chosen
 * RequestVariable needs and calls one private handler. Handlers call GroupStorage, DeviceStorage
 * and FilterStorage, copy successful changes into the in-memory cache through MemoryDataUpdater,
 * and write a short text reply ("OK", "ERROR", an id or a message). Handlers that change data run
 * under a lock on QmsGroup.class, so two of them never run at the same time, even from different
 * instances.
 */
package org.cyberix.qms.servlet.group;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.HitMode;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.FilterStorage;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.CompareCause;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Класс для представения viewer-servlet данных о работе над группами
 */
@SuppressWarnings("hiding")
public class QmsGroup extends Statistic {

	//
	// Лист параметров переданных из JavaScript
	//
	protected int page;
	/**
	 * Page number and page size, passed unchanged to QmsAvailableDevices; they stay 0 when the
	 * parameters are absent.
	 */
	protected int rows;
	protected boolean search;
	/**
	 * Stays null until a "sidx" parameter arrives; repeated "sidx" parameters append to the same
	 * list.
	 */
	protected ArrayList<OrderField> orderFields;
	protected OrderType sord;
	protected CompareCause cause;
	protected UserInfo user;
	private String groupName;
	private String oldName;
	/**
	 * Defaults to 0 when "groupid" is not sent; each request kind checks its own range in
	 * ShowResponse.
	 */
	private long groupId;
	/**
	 * Accumulates ids from every "device_id" parameter of the request.
	 */
	private ArrayList<Long> deviceIds;
	private HitMode hitMode;
	/**
	 * Defaults to 0, which SWAP rejects, so a move always needs an explicit "parent"; -1 stands
	 * for the top level.
	 */
	private long parentId;
	
	
	/** Конструктор ендсервлета */
	public QmsGroup(UserInfo user) {
		this.user = user;
		// Created here so setParamValue can append to it; the no-argument constructor also reaches
		// this line.
		deviceIds = new ArrayList<Long>();
	}

	/** Конструктор ендсервлета */
	public QmsGroup() {
		this(null);
	}
	
	/**
	 * Reads only the fields that setParamValue filled, so parameters must be set before this call;
	 * an unmatched variable writes nothing to the response.
	 */
	@Override
	public void ShowResponse(RequestVariable variable, HttpServletResponse response) throws IOException, CyberixException {

		if (variable.equals(RequestVariable.RENAME)) {
			if (groupName == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupName"));
			if (oldName == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "oldName"));
			
			// Lock on the class object, not the instance, because each request may use its own
			// QmsGroup.
			synchronized (QmsGroup.class) {
				renameGroup(response);
			}
		} else if (variable.equals(RequestVariable.GROUPS)) {
			// Accepts 0, unlike DELETE, SWAP and CHANGE_GROUP, which need an id of at least 1.
			if (groupId < 0)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupId"));
			
			availableGroups(response);
		} else if (variable.equals(RequestVariable.DEVICES)) {
			availableDevices(response);
		} else if (variable.equals(RequestVariable.SEARCH)) {
			if (groupName == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupName"));
			
			searchGroup(response);
		} else if (variable.equals(RequestVariable.DELETE_FROM_GROUPS)) {
			if (deviceIds == null || deviceIds.isEmpty())
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "devicesIds"));
			
			synchronized (QmsGroup.class) {
				deleteFromGroups(response);
			}
		
		} else if (variable.equals(RequestVariable.DELETE)) {
			if (groupId < 1)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupId"));
			
			synchronized (QmsGroup.class) {
				removeGroup(response);
			}
			
		} else if (variable.equals(RequestVariable.SWAP) ) {
			if (groupId < 1)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupId"));
						
			// Only -1 (top level) or a positive id passes; swapGroups turns -1 into 0.
			if (parentId == 0 || parentId < -1)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "parentId"));
						
			if (hitMode == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "hitMode"));
			
			synchronized (QmsGroup.class) {
				swapGroups(response);
			}
			
		} else if (variable.equals(RequestVariable.CHANGE_GROUP) ) {
			if (groupId < 1)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupId"));
						
			if (deviceIds == null || deviceIds.isEmpty())
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "devicesIds"));
			
			synchronized (QmsGroup.class) {
				changeGroup(response);
			}
			
		} else if (variable.equals(RequestVariable.INSERT)) {
			if (groupName == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupName"));
			
			// Allows -1 or any id from 0 up; createGroup maps -1 to parent 0.
			if (groupId < -1)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "groupId"));
				
			synchronized (QmsGroup.class) {
				createGroup(response);			
			}
		}
	}
	
	
	/**
	 * Метод выполняет создание группы
	 * @param response
	 * @throws IOException 
	 */
	private void createGroup(HttpServletResponse response) throws IOException {		
		Group group = new Group(groupName);
		
		// -1 and 0 both end up as parent id 0, so the new group is created at the top level.
		if (groupId == -1)
			groupId = 0;
		group.setPid(groupId);
		
		ResponseObj obj = GroupStorage.addGroup(group);
		PrintWriter out = Utils.getPrintWriter(response);
		
		// The cache is changed only after storage reports OK; on failure the client gets the bare
		// text "ERROR".
		if ( !obj.getCode().equals( ResponseCode.OK ) ) {
			LogWriter.db.error(obj.getFullMessage());
			out.println("ERROR");
		} else {
			MemoryDataUpdater.putGroup(group);
			// Writes the id that the group object holds after addGroup returns.
			out.println(group.getId());		
		}
		
		Utils.close(out);
	}
	
	
	/**
	 * Метод выполняет перемещение устройств в другую группу
	 * @param response
	 * @throws IOException
	 */
	private void changeGroup(HttpServletResponse response) throws IOException {	
		Group group = new Group();
		group.setId(groupId);
		PrintWriter out = Utils.getPrintWriter(response);
		// Checks that the target group exists before any device is touched; on failure the storage
		// message is returned and nothing changes.
		ResponseObj obj = GroupStorage.getGroupOnId(group);
		
		if ( !obj.getCode().equals( ResponseCode.OK ) ) {
			LogWriter.db.error(obj.getFullMessage());
			
			out.println(obj.getMessage());
			Utils.close(out);
			
			return;
		}
		
		// A failing device is only logged and the loop moves on, so the reply is "OK" even if some
		// devices were not moved.
		for ( long deviceId : deviceIds ) {
			Device device = new Device();
			device.setId(deviceId);
			
			try {
				obj = DeviceStorage.getInstance().updateGroup(device, group);
				
				if ( !obj.getCode().equals( ResponseCode.OK ) ) {
					LogWriter.db.error(obj.getFullMessage());
				}
				
				
				// Reloads the device from storage so the cache gets the stored state rather than
				// the bare id-only object.
				obj = DeviceStorage.getInstance().getDeviceById(device);
				
				if (obj.getCode().equals(ResponseCode.OK)) {
					MemoryDataUpdater.updateCPEItem(device);
				}
			} catch (Exception ex) {
				LogWriter.db.error(ex, ex.getMessage());
			}
		}
		
		out.print("OK");
		Utils.close(out);
	}

	
	/**
	 * Метод выполняет перемещение групп
	 * @param response
	 * @throws IOException
	 */
	private void swapGroups(HttpServletResponse response) throws IOException {		
		PrintWriter out = Utils.getPrintWriter(response);
		Group son = new Group();
		Group parent = new Group();
		son.setId(groupId);
		// Same -1 to 0 mapping as in createGroup.
		parent.setId(parentId == -1 ? 0 : parentId);
		// For modes other than BEFORE and AFTER the target group itself becomes the new parent.
		long trueParent = parent.getId();
		
		
		// BEFORE and AFTER place the group next to the target, so the real new parent is the
		// target's own parent, read from storage.
		if ( hitMode.equals(HitMode.BEFORE) || hitMode.equals(HitMode.AFTER) ) {
			ResponseObj obj = GroupStorage.getGroupOnId(parent);
			
			if ( !obj.getCode().equals( ResponseCode.OK ) ) {
				LogWriter.db.error(obj.getFullMessage());
				
				out.println(obj.getMessage());
				Utils.close(out);
				
				return;
			}
			
			trueParent = parent.getPid();
		}
		
		//------------------------------------------------
		// проверим зависимость фильтров при перемещении
		//------------------------------------------------
		ArrayList<Filter> sonFilters = FilterStorage.getFiltersForGroup(son.getId(), null);
		
		if ( sonFilters != null ) {
			//------------------------------------------------------
			// проверим возможность добавления фильтра к родителю
			//------------------------------------------------------
			ArrayList<Filter> parentFilters = FilterStorage.getFiltersForGroup(trueParent, null);
			
			if ( parentFilters != null )
				for ( Filter sonFilter : sonFilters ) {
					for ( Filter parentFilter : parentFilters ) {
						if ( ! checkDepends(sonFilter, parentFilter, true) ) {
							out.println("Не соблюдены зависимости фильтров при перемещении");
							Utils.close(out);
							
							return;
						}
					}
				}
			
			//---------------------------------------------------------
			// проверим возможность добавления фильтра к соседям
			//---------------------------------------------------------
			Collection<Group> sons = GroupStorage.getSons( new Group( trueParent, 0, null ) );
			
			for ( Group currentSon : sons ) {
				ArrayList<Filter> currentSonFilters = FilterStorage.getFiltersForGroup(currentSon.getId(), null);
				
				if ( currentSonFilters != null )
					for ( Filter sonFilter : sonFilters ) {
						for ( Filter currentSonFilter : currentSonFilters ) {
							if ( ! checkDepends(sonFilter, currentSonFilter, false) ) {
								out.println("Не соблюдены зависимости фильтров при перемещении");
								Utils.close(out);
								
								return;
							}
						}
					}
			}
		}
		
		// Reached only when every filter check passes or the moved group has no filters.
		ResponseObj obj = GroupStorage.swapItem(son, parent, hitMode);
		
		if ( !obj.getCode().equals( ResponseCode.OK ) ) {
			LogWriter.db.error(obj.getFullMessage());
			
			out.println(obj.getMessage());
			Utils.close(out);
			return;
		}
		
		out.println("OK");
		Utils.close(out);
	}


	/**
	 * Метод выполняет проверку на выполнимость зависимостей фильров при перемещении
	 * @param movedFilter - перемещаемый фильтр.
	 * @param parent - фильтр с которым сопоставляется. Предок или сосед.
	 * @param isParent - true - eсли сопоставляются parent-son, false - при сопоставлении
	 * соседей по маске. Одинаковые маски вернут true.
	 * @return true - если зависимости соблюдены. Иначе - false.
	 * @throws UnknownHostException
	 */
	private boolean checkDepends(Filter movedFilter, Filter parent, boolean isParent) 
			throws UnknownHostException {
		// Masks and networks are compared as numbers from Convert.ipToLong, and each network is
		// its address ANDed with its own mask.
		long sonMask = Convert.ipToLong( movedFilter.getMask() );
		long parentMask = Convert.ipToLong( parent.getMask() );
		
		long sonNetwork = Convert.ipToLong( movedFilter.getIp() ) & sonMask; 
		long parentNetwork = Convert.ipToLong( parent.getIp() ) & parentMask; ;
		
		// Let A be "parent network holds the son network and parentMask < sonMask", and B be "son
		// network holds the parent network and parentMask > sonMask"; this branch fails only when
		// B is true and A is false. Example with masks converting to 0xFF000000 (parent) and
		// 0xFFFF0000 (son), networks 0x0A000000 and 0x0A010000: 0x0A010000 & 0xFF000000 =
		// 0x0A000000, so A is true and the result is true.
		if ( isParent ) {
			return (
					( ( (parentNetwork == (sonNetwork & parentMask) ) && parentMask < sonMask )
							|| !( ((parentNetwork & sonMask) == sonNetwork) && ( parentMask > sonMask ) ) 
					)
				);
		}
		
		// For neighbours the result is !A || B, so it fails when A holds and B does not; in the
		// example above a neighbour pair returns false. Equal masks make A and B both false,
		// because the comparisons are strict, so either branch returns true.
		return (
				!( parentNetwork == (sonNetwork & parentMask) && ( parentMask < sonMask ) ) 
				|| ( (( (parentNetwork & sonMask) == sonNetwork ) && ( parentMask > sonMask )) )
			);
	}

	
	/**
	 * Метод выполняет удаление группы
	 * @param response
	 * @throws IOException
	 */
	private void removeGroup(HttpServletResponse response) throws IOException {
		PrintWriter out = Utils.getPrintWriter(response);
		
		//--------------------------------------------------------
		// получаем дочерные группы для удаления
		//--------------------------------------------------------
		Group group = new Group();
		group.setId(groupId);
		// The group itself is added to its children so the same cleanup loop deletes it too.
		Collection<Group> sonGroups = GroupStorage.getSons(group);
		sonGroups.add(group);
		
		//--------------------------------------------------------
		// удаляем фильтры группы
		//--------------------------------------------------------
		for (Group son : sonGroups) {
			// A filter is dropped from the cache only when its storage delete succeeds; failures
			// are logged and the remaining filters are still tried.
			ArrayList<Filter> filters = FilterStorage.getFiltersForGroup(son.getId(), null);
			
			if (filters != null) {
				for (Filter filter : filters) {
					ResponseObj obj = FilterStorage.deleteFilter(filter);
					
					if (obj.getCode().equals(ResponseCode.OK)) {
						MemoryDataUpdater.removeFilter(filter);
						continue;
					}
					
					LogWriter.db.error(obj.getFullMessage());
				}
			}
			ResponseObj obj;
			//--------------------------------------------------------
			// обновляем группы устройств
			//--------------------------------------------------------
			try {
				// Clears the device assignments of this group before the group row is deleted; a
				// failure is logged and the delete still goes ahead.
				obj = DeviceStorage.getInstance().deleteGroup(son);
				
				if (obj.getCode().equals(ResponseCode.OK)) {
					MemoryDataUpdater.updateCPEItem(son);
				} else {
					LogWriter.db.error(obj.getFullMessage());
				}
				
			} catch (ServerCyberixException e) {
				LogWriter.db.error(e, e.getMessage());
			}	
			
			obj = GroupStorage.deleteGroupOnId(son);
			
			if (obj.getCode().equals(ResponseCode.OK)) {
				MemoryDataUpdater.removeGroup(son);
				// One "OK" or "ERROR" line is written per group, so deleting a group with children
				// gives a multi-line reply.
				out.println("OK");
			} else {
				LogWriter.db.error(obj.getFullMessage());
				out.println("ERROR");
			}
		}
		
		Utils.close(out);
	}
		
	
	/**
	 * Метод исключает устройства из группы.
	 * @param response
	 * @throws IOException
	 */
	private void deleteFromGroups(HttpServletResponse response) throws IOException {		
		PrintWriter out = Utils.getPrintWriter(response);
		
		// Stops at the first device whose removal fails, or throws, and returns that message.
		// Devices handled earlier stay changed.
		for (Long devId : deviceIds) {
			Device device = new Device();
			device.setId(devId);
			
			// группа по умолчанию
			device.setGroupId(0);
			
			try {
				ResponseObj obj = DeviceStorage.getInstance().deleteFromGroup(device);
				
				if ( obj.getCode().equals( ResponseCode.OK ) ) {
					//-----------------------------------
					// получим данные устройства из БД
					//-----------------------------------
					obj = DeviceStorage.getInstance().getDeviceById(device);
					
					if (obj.getCode().equals(ResponseCode.OK)) {
						MemoryDataUpdater.updateCPEItem(device);
					}
					
				} else {
					LogWriter.db.error(obj.getFullMessage());
					
					out.println(obj.getMessage());
					Utils.close(out);
					
					return;
				}
				
			} catch (Exception ex) {
				LogWriter.db.error(ex, ex.getMessage());
				out.println(ex.getMessage());
				Utils.close(out);
				return;
			}
		}
		
		out.println("OK");
		Utils.close(out);
	}
	
	
	/**
	 * Метод выполняет поиск группы по названию
	 * @param response
	 * @throws IOException
	 */
	private void searchGroup(HttpServletResponse response) throws IOException {
		PrintWriter out = Utils.getPrintWriter(response);
		// The reply is whatever getPathToSearchNode builds for a group holding only the searched
		// name.
		out.print(QmsAvailableGroups.getPathToSearchNode(new Group(groupName)));
		Utils.close(out);
	}
	
	
	/**
	 * Метод получает список устройств выбранной группы
	 * @param response
	 * @throws IOException 
	 */
	private void availableDevices(HttpServletResponse response) throws IOException {
		// The single "sord" direction goes to the last sort field only; if "sord" was not sent,
		// null is set there.
		if (orderFields != null)
			orderFields.get(orderFields.size() - 1).setOrderType(sord);
		
		PrintWriter out = Utils.getPrintWriter(response);
		// The constructor writes the device list to out itself; the object is not kept.
		new QmsAvailableDevices(groupId, cause, orderFields, search, page, rows, out);
		Utils.close(out);
	}
	
	
	/**
	 * Метод получает список переназначаемых групп
	 * @param response
	 * @throws IOException 
	 */
	private void availableGroups(HttpServletResponse response) throws IOException {		
		PrintWriter out = Utils.getPrintWriter(response);
		
		Group group = new Group();
		group.setId(groupId);

		// As with devices, the constructor writes the group list to out.
		new QmsAvailableGroups(group, out);
		Utils.close(out);
	}

	
	/** 
	 * Метод производит переименование группы
	 * @param response
	 * @throws IOException
	 */
	private void renameGroup(HttpServletResponse response) throws IOException {
		PrintWriter out = Utils.getPrintWriter(response);
		
		// Same name: reply "OK" at once, with no storage or cache access.
		if (groupName.equals(oldName)) {
			out.print("OK");
			Utils.close(out);
			return;
		}
		
		Group group = null;
		
		try {
			// Tries the cache first and falls back to a lookup by name in storage when the cache
			// throws NoSuchElementException.
			group = MemoryDataSelector.getGroup(oldName);
			
		} catch (NoSuchElementException ex) {
			group = new Group(oldName);
			ResponseObj obj = GroupStorage.getGroupOnName(group);
			
			if ( !obj.getCode().equals( ResponseCode.OK ) ) {
				LogWriter.db.error(obj.getFullMessage());
				
				out.print("ERROR");
				Utils.close(out);
				
				return;
			}
		}
		
		// The group may be the cached instance, so the name is changed on it directly.
		group.setName(groupName);
		ResponseObj obj = GroupStorage.updateGroupName(group);
		
		if ( !obj.getCode().equals( ResponseCode.OK ) ) {
			LogWriter.db.error(obj.getFullMessage());
			// Restores the old name because the object may still be in the cache and must not show
			// a name that storage rejected.
			group.setName(oldName);
			out.print("ERROR");
		} else {
			MemoryDataUpdater.replaceGroup(group);
			out.print("OK");
		}
		
		Utils.close(out);
	}


	@Override
	protected void templateMethod(String readLine, PrintWriter out) {
		// Each template line is passed through unchanged.
		out.print(readLine);
	}

	@Override
	protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
		// "view" is written only for users without group-edit rights and "edit" only for users
		// with them; any other template name writes nothing.
		if ( tmpl_name.equals("view") && !user.isEditGroups() )
			out.println(tmpl);
		else if (tmpl_name.equals("edit") && user.isEditGroups())
			out.println(tmpl);
	}
	

	
	@Override
	protected void setParamValue(String paramName, String paramValue) {
		// Every branch ignores null or empty values, which leaves the field at its previous value;
		// a badly formed number makes parseInt or parseLong throw.
		if ( paramName.compareTo("_search") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			search = Boolean.parseBoolean( QmsUTFCoder.decodeUTF(paramValue) );
			LogWriter.qms.debug(paramName + " = " + search);
			
		} else if ( paramName.compareTo("page") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			page = Integer.parseInt( QmsUTFCoder.decodeUTF(paramValue) );
			LogWriter.qms.debug(paramName + " = " + page);
			
		} else if ( paramName.compareTo("sord") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			// Upper-cased before valueOf, so "asc" becomes ASC; a name OrderType lacks makes
			// valueOf throw IllegalArgumentException.
			sord = OrderType.valueOf( QmsUTFCoder.decodeUTF(paramValue).toUpperCase() );
			LogWriter.qms.debug(paramName + " = " + sord.toString() );
			
		} else if ( paramName.compareTo("sidx") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			LogWriter.qms.debug(paramName + " = " + paramValue);
			
			if (orderFields == null)
				orderFields = new ArrayList<OrderField>();
			
			// Example "name desc, id": the pieces are "name desc" and " id"; the leading space is
			// stripped, giving OrderField("name", DESC) and OrderField("id"). A piece with three
			// or more words, for example "a  b" with two spaces, is skipped silently.
			String[] fields = QmsUTFCoder.decodeUTF(paramValue).split(",");
				
			for (String field : fields) {
				// пропускаем ведущие пробелы
				while (!field.isEmpty() && field.charAt(0) == ' ')
					field = field.substring(1);
				
				if (field.isEmpty())
					continue;
				
				String[] params = field.split(" ");
				
				if (params.length == 1) {
					OrderField orderField = new OrderField(params[0]);
					orderFields.add(orderField);
					
					LogWriter.qms.debug("orderField = " + orderField.getOrderField());
					continue;
				}
				
				if (params.length == 2) {
					OrderType orderType = OrderType.valueOf(params[1].toUpperCase());
					
					OrderField orderField = new OrderField(params[0], orderType);
					orderFields.add(orderField);
					
					LogWriter.qms.debug("orderField = " + orderField.getOrderField());
				}
			}
			
		} else if ( paramName.compareTo("rows") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			rows = Integer.parseInt( QmsUTFCoder.decodeUTF(paramValue) );
			LogWriter.qms.debug(paramName + " = " + rows);
			
		} else if ( paramName.compareTo("filters") == 0 && paramValue != null && !paramValue.isEmpty() ) {
			LogWriter.qms.debug(paramName + " = " + paramValue);
			
			try {
				// On a ParseException only a debug line is logged, and cause keeps its previous
				// value, which is null unless an earlier "filters" parameter parsed.
				cause = new CompareCause( (JSONObject) new JSONParser().parse( QmsUTFCoder.decodeUTF(paramValue) ) );
				
			} catch (ParseException e) {
				LogWriter.qms.debug(e);
			}
			
			if (cause != null)
				LogWriter.qms.debug(paramName + " = " + cause.getCause());
		
		} else if (paramName.equals("group_name") && paramValue != null && !paramValue.isEmpty() ) {
				// Decoded text is stored as given, with no trimming.
				groupName = QmsUTFCoder.decodeUTF(paramValue);
			
			LogWriter.qms.debug(paramName + " = " + groupName);
		
		} else if (paramName.equals("old_name") && paramValue != null && !paramValue.isEmpty() ) {
			oldName = QmsUTFCoder.decodeUTF(paramValue);
			
			LogWriter.qms.debug(paramName + " = " + oldName);
		
		} else if (paramName.equals("groupid") && paramValue != null && !paramValue.isEmpty() ) {
			groupId = Long.parseLong( QmsUTFCoder.decodeUTF(paramValue) );
			
			LogWriter.qms.debug(paramName + " = " + groupId);
	
		} else if (paramName.equals("device_id") && paramValue != null && !paramValue.isEmpty() ) {
			// Example "5,7" adds 5 and 7 to deviceIds; a space after a comma makes parseLong
			// throw.
			String[] ids = QmsUTFCoder.decodeUTF(paramValue).split(",");
			
			for (String id : ids) {
				deviceIds.add(Long.parseLong(id));
			}
			
			LogWriter.qms.debug(paramName + " = " + deviceIds);
	
		} else if (paramName.equals("parent") && paramValue != null && !paramValue.isEmpty() ) {
			parentId = Long.parseLong( QmsUTFCoder.decodeUTF(paramValue) );
			
			LogWriter.qms.debug(paramName + " = " + parentId);
		
		}  else if (paramName.equals("hitMode") && paramValue != null && !paramValue.isEmpty() ) {
			// The decoded text is turned into a HitMode by HitMode.getHitMode; ShowResponse
			// rejects SWAP when hitMode stays null.
			hitMode = HitMode.getHitMode( QmsUTFCoder.decodeUTF(paramValue) );
			LogWriter.qms.debug(paramName + " = " + hitMode.toString());
		}
	}
}
