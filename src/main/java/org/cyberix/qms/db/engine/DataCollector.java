/*
 * Keeps a product id and a device id for one collector and uses them to register products,
 * devices, casts, counters and applications, and to stamp incoming data. Product, device, cast and
 * counter registration goes through the storage classes on a pooled connection. Counter values,
 * cast switches, alarms and application links are only stamped with the device id and queued in
 * memory. The device id must be set, by setDeviceId or a successful registerDevice, before the
 * queueing methods accept anything, and the product id must be set before registerCounter.
 * Failures come back as a ResponseObj; only the setters and getProductId throw.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.db.logic.AlarmDevice;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.db.logic.application.ApplicationLink;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.memory.AlarmQueue;
import org.cyberix.qms.service.memory.ApplicationCache;
import org.cyberix.qms.service.memory.ApplicationLinkQueue;
import org.cyberix.qms.service.memory.SwitchQueue;
import org.cyberix.qms.service.memory.ValueDBLQueue;
import org.cyberix.qms.tools.Convert;

public class DataCollector {
	/**
	 * Product id used by registerCounter. It stays 0 until setProductId or a successful
	 * registerProduct sets it, and every check treats a value below 1 as unset.
	 */
	private long productId;
	/**
	 * Device id stamped onto alarms, cast switches, counter values and application links. It stays
	 * 0 until setDeviceId or a successful registerDevice sets it.
	 */
	private long deviceId;
	
	public void setDeviceId(long deviceId) {
		if(deviceId < 1)
			throw new IllegalArgumentException(Convert.concatObj("Illegal argument device id: ", deviceId));
		
		this.deviceId = deviceId; 
	}
	
	public void setProductId(long productId) {
		if(productId < 1)
			throw new IllegalArgumentException(Convert.concatObj("Illegal argument product id: ", productId));
		
		this.productId = productId; 
	}
	
	/**
	 * Unlike the field checks elsewhere, this throws when no product is set instead of giving 0.
	 */
	public long getProductId() {
		if(productId < 1)
			throw new IllegalArgumentException(Convert.concatObj("Illegal argument product id: ", productId));
		
		return this.productId; 
	}
	
	/**
	 * Method to register product in DB
	 * @param product - object
	 * @return ResponseObj - OK or ERROR 
	 */
	public ResponseObj registerProduct(Product product) {
		Connection connection = null;
		ResponseObj msg;
		try {	
			connection = ConnectionsDB.getInstance().getConnectionCnt();						
			// The storage call reports failures as an error code. Only exceptions, such as a pool
			// failure, reach the catch below, which gives DB_COMMON.
			ResponseErrorCode errorCode = ProductStorage.putProduct(connection, product);
			
			if(errorCode.equals(ResponseErrorCode.NONE)) {//if errorCode is NONE - Product is up to date in DB 
				// The id is remembered only on NONE and is read from the product after storage, so
				// a failed registration keeps the earlier id.
				productId = product.getId();
				msg = new ResponseObj(ResponseCode.OK, errorCode);
				msg.setMessage("Product ID = "+Long.toString(productId));
			}else {
				msg = new ResponseObj(ResponseCode.ERROR, errorCode);
				msg.setMessage("Failed adding new product in DB");
			}
				
		}catch (Exception ex) {
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);			
			msg.setMessage(ex.getMessage());
			// Returning from the catch still runs finally, so the connection is handed back to the
			// pool on this path too.
			return msg;
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		
		return msg;
	}
	
	/**
	 * Method to register device in DB
	 * @param device - object
	 * @return ResponseObj - OK or ERROR 
	 */
	public ResponseObj registerDevice(Device device) {
		Connection connection = null; 
		ResponseObj msg;
		
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = DeviceStorage.getInstance().putDevice(connection, device);
			
			if(errorCode.equals(ResponseErrorCode.NONE)){				
				deviceId = device.getId();
				msg = new ResponseObj(ResponseCode.OK, errorCode);
				msg.setMessage("Device ID = "+deviceId);
			}else {
				msg = new ResponseObj(ResponseCode.ERROR, errorCode);
				msg.setMessage("Failed adding new device in DB");				
			}
		}catch(Exception ex){			
			// Exceptions here give INTERNAL, where registerProduct and the other register methods
			// give DB_COMMON.
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			msg.setMessage(ex.getMessage());
			return msg;
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		
		return msg;
	}
	
	
	public ResponseObj updateDevice(Device device) {
		// A device without its own id (below 1) falls back to the id this collector holds. For
		// example, id 0 with deviceId 42 updates device 42.
		if(device.getId() < 1)
			device.setId(deviceId);
		
		Connection connection = null;
		ResponseObj msg;
		try {
			// If neither source gave an id, this exception is caught below and becomes DB_COMMON
			// with this message. That happens before any connection is taken.
			if(device.getId() < 1)
				throw new CyberixException("Invalid value of Device ID!");
			
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			
			ResponseErrorCode errorCode = DeviceStorage.getInstance().updateDevice(connection, device);
			
			if(errorCode.equals(ResponseErrorCode.NONE)) {
				msg = new ResponseObj(ResponseCode.OK, errorCode);
				msg.setMessage("Update Device is successfully, ID = "+device.getId());
			}else {
				msg = new ResponseObj(ResponseCode.ERROR, errorCode);
				msg.setMessage("Failed updating device in DB");
			}
			
		}catch(Exception e) {
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			msg.setMessage(e.getMessage());
			return msg;
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		
		return msg;
	}
	
	/**
	 * Method to register cast in DB
	 * @param cast - object
	 * @return ResponseObj - OK or ERROR 
	 */
	public ResponseObj registerCast(Cast cast) {	
		Connection connection = null;
		ResponseObj msg;
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = CastStorage.getInstance().putCast(connection, cast);
		
			if(errorCode.equals(ResponseErrorCode.NONE)) {				
				msg = new ResponseObj(ResponseCode.OK, errorCode);
				msg.setMessage("Cast ID = "+cast.getId());
			}else {
				msg = new ResponseObj(ResponseCode.ERROR, errorCode);
				msg.setMessage("Failed adding new cast in DB");
			}
		}catch(Exception e) {
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			msg.setMessage(e.getMessage());
			return msg;
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		return msg;
	}
	
	/**
	 * Method to register counter in DB
	 * @param counter - object
	 * @return ResponseObj - OK or ERROR 
	 */
	public ResponseObj registerCounter(Counter counter) {
		// The check comes before a connection is taken, so a collector without a product answers
		// INTERNAL without touching the pool.
		if(productId < 1) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);			
			msg.setMessage("Invalid value of Product ID!");
			return msg;
		}
		
		Connection connection = null;
		ResponseObj msg;
		try {		
			// The counter is tied to the stored product id, overwriting whatever product id it
			// held.
			counter.setProductId(productId);
			connection = ConnectionsDB.getInstance().getConnectionCnt();

			ResponseErrorCode errorCode = CounterStorage.getInstance().putCounterItem(connection, counter);
		
			if(errorCode.equals(ResponseErrorCode.NONE)) {				
				msg = new ResponseObj(ResponseCode.OK, errorCode);
				msg.setMessage("Counter ID = "+Long.toString(counter.getId()));
			}else {
				msg = new ResponseObj(ResponseCode.ERROR, errorCode);
				msg.setMessage("Failed adding new counter in DB");
			}
		}catch(Exception e) {
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			msg.setMessage(e.getMessage());
			return msg;
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		return msg;
	}
	
	public ResponseObj registerAlarmCounter(AlarmDevice alarmDevice) {
		// A missing device gives DB_COMMON here, while a missing product in registerCounter gives
		// INTERNAL.
		if(deviceId < 1) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);			
			msg.setMessage("Invalid value of Device ID!");
			return msg;
		}
		alarmDevice.setDevId(deviceId);
		
		// The alarm is only queued, not written, so OK means it was accepted into AlarmQueue.
		AlarmQueue.getInstance().addValue(alarmDevice);
		
		return new ResponseObj(ResponseCode.OK, ResponseErrorCode.NONE);
	}
	
	public ResponseObj registerCastSwitch(CastSwitch castSwitch) {
		if(deviceId < 1) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);			
			msg.setMessage("Invalid value of Device ID!");
			return msg;
		}
		
		// Both times must be on or after JsonCons.LOWEST_VALID_DATE. A rejected switch is left
		// without a device id and is not queued.
		if(castSwitch.getTimeStart().before(JsonCons.LOWEST_VALID_DATE) || castSwitch.getTimeEnd().before(JsonCons.LOWEST_VALID_DATE)) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);			
			msg.setMessage("Invalid values of time start and time end!");
			return msg;
		}
		
		castSwitch.setDevId(deviceId);
		
		SwitchQueue.getInstance().addValue(castSwitch);

		return new ResponseObj(ResponseCode.OK, ResponseErrorCode.NONE);
	}
	
	/**
	 * Method to save counter value in DB
	 * @param value - object
	 * @return ResponseObj - OK or ERROR 
	 */
	public ResponseObj putCounterValue(ValueDBL value) {
		if(deviceId < 1) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);			
			msg.setMessage("Invalid value of Device ID!");
			return msg;
		}
		
		value.setDevId(deviceId);
		
		// The value is queued for later writing, so OK reports acceptance into the queue only.
		ValueDBLQueue.getInstance().addValue(value);	

		return new ResponseObj(ResponseCode.OK, ResponseErrorCode.NONE);
	}
	
	/** 
	 * Method to register application in the application cache
	 * @param application - application object; filled from the cache if already known
	 * @return ResponseObj - OK or ERROR
	 */
	public ResponseObj registerApplication(Application application) {
		ResponseObj msg;
		try {		
			// Applications are looked up in the cache by name and type; no database connection is
			// used here.
			Application app = ApplicationCache.getInstance().getApplication(application.getName(), application.getAppType());
			
			if(app == null)	
				ApplicationCache.getInstance().addItem(application);
			else {
				// For a known application, the cached icon path, short name and id are copied onto
				// the caller's object, so the reply carries the cached id.
				application.setIconPath(app.getIconPath());
				application.setShortName(app.getShortName());
				application.setId(app.getId());
			}
				
			msg = new ResponseObj(ResponseCode.OK, ResponseErrorCode.NONE);
			msg.setMessage("Application ID = "+application.getId());
		}catch(Exception e) {
			msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			msg.setMessage(e.getMessage());
			return msg;
		}
		
		return msg;
	}
		
	
	/**
	 * Method for linking application with the current device
	 * @param applicationLink - link to application
	 * @return ResponseObj - OK or ERROR
	 */
	public ResponseObj registerApplicationLink(ApplicationLink applicationLink) {	
		if(deviceId < 1) {
			ResponseObj msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);			
			msg.setMessage("Invalid value of Device ID!");
			return msg;
		}
		
		applicationLink.setDevId(deviceId);
		
		// Stamped with the device and queued, as with counter values; OK means only that it was
		// queued.
		ApplicationLinkQueue.getInstance().addValue(applicationLink);
		
		return new ResponseObj(ResponseCode.OK, ResponseErrorCode.NONE);
	}	
}
