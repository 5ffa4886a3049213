/*
 * Serves a paged JSON grid API over the per-protocol blacklist of cast URLs. Request parameters
 * arrive one at a time through setParamValue and are kept in fields. ShowResponse then either
 * returns a page of entries read from BlackListStorage (SEARCH) or applies an add, delete or edit
 * through BlackCastCache (UPDATE). Template output is filtered by the user's edit right for the
 * protocol's CastAction, and the %cast_type placeholder is replaced by a protocol label.
 */
package org.cyberix.qms.servlet.cast;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.engine.BlackListStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.logic.BlackUrl;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.service.memory.BlackCastCache;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.EditType;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QmsBlackList extends Statistic {
	/**
	 * Both arguments are required; action can still be null if no CastAction has this protocol,
	 * and then TemplateProcess prints neither template.
	 */
	public QmsBlackList(UserInfo user, ProtocolType protocolType) {
		if (user == null)
			throw new IllegalArgumentException("Illegal argument user\t");
		if (protocolType == null)
			throw new IllegalArgumentException("Illegal argument protocolType\t");
		
		this.user = user;
		this.protocolType = protocolType;
		this.action = CastAction.getActionByProtocol(protocolType);
	}
	
	/**
	 * Stays 0 when the parameter is absent or "_empty", which DEL and EDIT reject as below 1.
	 */
	private long id;
	private EditType editType;
	/**
	 * Both default to 0; rows of 0 makes the reported page total 0.
	 */
	private int rows, page;
	private OrderField sidx;
	private OrderType sord;
	private String url;
	private UserInfo user;
	private ProtocolType protocolType;
	private CastAction action;
	
	@Override
	protected void setParamValue(String paramName, String paramValue) {
		if (paramName.equals("url") && paramValue != null && !paramValue.isEmpty()) {
			url = QmsUTFCoder.decodeUTF(paramValue);
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', url));
		} else if (paramName.equals("rows") && paramValue != null && !paramValue.isEmpty()) {
			rows = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', rows));	
		} else if (paramName.equals("id") && paramValue != null && !paramValue.isEmpty()
				&& !paramValue.equals("_empty")) {
			id = Long.parseLong(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', id));
		} else if (paramName.equals("oper") && paramValue != null && !paramValue.isEmpty()) {
			// Upper-casing lets "add", "del" or "edit" match the EditType constants used in
			// editBlackUrl.
			editType = EditType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', editType));
		} else if (paramName.equals("page") && paramValue != null && !paramValue.isEmpty()) {
			page = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', page));
		} else if (paramName.equals("sidx") && paramValue != null && !paramValue.isEmpty()) {
			sidx = new OrderField(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', sidx.getOrderField()));
		} else if (paramName.equals("sord") && paramValue != null && !paramValue.isEmpty()) {
			sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', sord));
		}
	}
	
	// Users without edit rights get the read-only "view" template, editors get "edit"
	@Override
	protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
		if (tmpl_name.equals("view") && action != null && !action.checkEditAccess(user))
			out.println(tmpl);
		else if (tmpl_name.equals("edit") && action != null && action.checkEditAccess(user))
			out.println(tmpl);
	}
	
	@Override
	public void ShowResponse(RequestVariable variable, HttpServletResponse response)
			throws IOException, CyberixException {
		PrintWriter out = Utils.getPrintWriter(response);
		
		// Any variable other than SEARCH or UPDATE writes nothing, but the writer is still closed.
		if (variable.equals(RequestVariable.SEARCH)) {
			out.println(getBlackList().toJSONString());
		} else if (variable.equals(RequestVariable.UPDATE)) {
			// A missing oper fails as BAD_PARAMETER before any change is attempted.
			if (editType == null)
				throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "editType"));

			// Locks on the class, so the exists check and insert of ADD cannot interleave with
			// another instance's update.
			synchronized (QmsBlackList.class) {
				out.println(editBlackUrl().toJSONString());
			}
		}
		
		Utils.close(out);
	} // ShowResponse

	@SuppressWarnings("unchecked")
	private JSONObject editBlackUrl() throws CyberixException {
		JSONObject object = new JSONObject();
		BlackUrl blackUrl;
		
		Connection connection = null;
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();

			switch (editType) {
			case ADD:
				if (url != null && !url.isEmpty()) {
					// Duplicates are checked per URL and protocol code; the catch below rethrows
					// this or reports it as success=false depending on its code.
					if (BlackCastCache.getInstance().exists(url, protocolType.getCode()))
						throw new CyberixException("Такой элемент существует!");
					
					blackUrl = new BlackUrl(url, protocolType.getCode());
					BlackCastCache.getInstance().addItem(blackUrl);
					
					object.put("success", true);
					object.put("message", "");
					// The id is read only after addItem has run, so the reply carries the id the
					// entry holds at that point.
					object.put("id", blackUrl.getId());
				} else {
					throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "url"));
				}
				
				break;
			case DEL:
				if (id < 1)
					throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "id"));				
				
				// Deletion is keyed by id and protocol code; the URL is passed as null.
				blackUrl = new BlackUrl(id, null, protocolType.getCode());
				BlackCastCache.getInstance().deleteItem(blackUrl);

				object.put("success", true);
				object.put("message", "");
				object.put("id", "");
				
				break;
			case EDIT:
				if (id < 1)
					throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "id"));
				
				if (url != null && !url.isEmpty()) {
					// EDIT needs both an id of at least 1 and a non-empty URL.
					blackUrl = new BlackUrl(id, url, protocolType.getCode());
					
					BlackCastCache.getInstance().updateItem(blackUrl);
					
					object.put("success", true);
					object.put("message", "");
					object.put("id", blackUrl.getId());
				} else {
					throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "url"));
				}
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			if (e instanceof CyberixException && ((CyberixException)e).getCode() == CyberixException.BAD_PARAMETER)
				throw (CyberixException)e;
			
			object.put("success", false);
			object.put("message", e.getMessage());
			object.put("id", null);
		} finally {
			// Receives null if getConnectionCnt threw before assignment.
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		
		return object;
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject getBlackList() {
		Long castCount = null;
		Collection<BlackUrl> blackUrls = null;

		Connection connection = null;
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			
			castCount = BlackListStorage.getInstance().getItemsCount(connection, protocolType.getCode());
			
			if (castCount != null && castCount > 0) {
				if (sidx != null)
					sidx.setOrderType(sord);

				blackUrls = BlackListStorage.getInstance().getItems(connection, protocolType.getCode(), sidx, page, rows);
			}
		} catch (ServerCyberixException e) {
			LogWriter.db.error(e.getMessage(), e);
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		
		JSONObject object = new JSONObject();
		// Page count example: 23 records with rows=10 gives 23/10=2, plus 1 for the remainder 3,
		// so total is 3; a null count or rows of 0 gives 0.
		object.put("page", page);
		// number of pages, rounded up
		object.put("total", castCount == null || rows == 0 ? 0 : (castCount / rows + (((castCount % rows) > 0) ? 1 : 0)));
		object.put("records", castCount == null ? 0 : castCount);

		if (blackUrls == null)
			object.put("rows", new JSONArray());
		else {
			JSONArray cellArray = new JSONArray();
			for (BlackUrl cast : blackUrls) {
				JSONObject cellObject = new JSONObject();
				JSONObject castObject = new JSONObject();
				
				// Each row is emitted as {id, cell:{url}}, with the URL passed through
				// Convert.fromSqlString.
				castObject.put("url", Convert.fromSqlString(cast.getUrl()));
				cellObject.put("id", cast.getId());
				cellObject.put("cell", castObject);
				
				cellArray.add(cellObject);
			}
			object.put("rows", cellArray);
		}
				
		return object;
	}
	
	@Override
	protected void templateMethod(String readLine, PrintWriter out) {
		if (readLine.contains("%cast_type")) {
			if (protocolType.equals(ProtocolType.HLS))
				readLine = readLine.replace("%cast_type", "HLS каналов");
			else if (protocolType.equals(ProtocolType.UDP))
				readLine = readLine.replace("%cast_type", "MC каналов");
			else if (protocolType.equals(ProtocolType.HTTP))
				readLine = readLine.replace("%cast_type", "HTTP каналов");
			else if (protocolType.equals(ProtocolType.RTP))
				readLine = readLine.replace("%cast_type", "RTP каналов");
			out.println(readLine);
		} else {
			out.println(readLine);
		}
	}
}
