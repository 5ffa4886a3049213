/*
 * Turns one device report (a JSON object plus the sender's IP) into in-memory history and database
 * records. collect first resolves or creates the cached device item, and getCPEItem sets the
 * single updateTime used for every record of this report. It then parses the stats blocks into a
 * CPEData snapshot, appends it to the device's serialized history and trims it, and registers the
 * product and device, applications, group activity, casts and counters. Finally it merges the cast
 * blocks into pending cast switches whose aggregated counters are written when a switch closes.
 * Fields carry state between these steps: statusList, the two change flags and the product id held
 * by dataCollector.
 */
package org.cyberix.qms.service;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.SizeOfAgent;
import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.db.engine.DataCollector;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.AlarmDevice;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.db.logic.application.ApplicationLink;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.memory.ApplicationCache;
import org.cyberix.qms.service.memory.BlackCastCache;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Класс для сбора дыннных в базу данных
 * @see DataCollector
 */
public class MemoryDataCollector {
  /**
   * The whole device report; collect reads its device fields and stats array.
   */
  private JSONObject jsonObject;

  /**
   * Numeric form of the sender's IP, compared with the cached item's IP and matched against the
   * group filters.
   */
  private long ip;

  /**Время загрузки в milliseconds since 01/01/1970*/
  private long updateTime;

  /**
   * Per-report database writer; registerDevice stores the product and device ids in it, and
   * registerCounter and aggregateCounterData read the product id back, so registerDevice must run
   * before them.
   */
  private DataCollector dataCollector;

  /**
   * Set by getCPEItem when the cached item had another IP; registerDevice nulls the IP in the
   * update when this stays false.
   */
  private boolean isChangeIp;

  /**
   * Set by getCPEItem when the software version is new or differs; read by registerDevice the same
   * way as isChangeIp.
   */
  private boolean isChangeSoft;

  /**Список состояний приложений*/
  private ArrayList<ApplicationStatus> statusList;

  /**
   * Rejects a null or empty report and an IP that is empty or that Convert.ipToLong cannot parse,
   * so an instance always holds a report and a numeric IP.
   */
  public MemoryDataCollector(JSONObject jsonObject, String ip) {
    if ((jsonObject == null) || (jsonObject.isEmpty()))
      throw new IllegalArgumentException("Incorrect json data from device\t");
    // One exception object serves both IP failures, so an empty string and an unparseable address
    // give the same message.
    IllegalArgumentException ipException = new IllegalArgumentException("Incorrect ip adress of device\t");
    if ((ip == null) || (ip.isEmpty()))
      throw ipException;
    long ipAsLong;
    try {
      ipAsLong = Convert.ipToLong(ip);
    } 
    catch (UnknownHostException e) {
      throw ipException;
    }
    this.jsonObject = jsonObject;
    this.ip = ipAsLong;
    this.dataCollector = new DataCollector();
  }

  /**
   * Метод переносящий данные из памяти в БД
   * @throws ServerCyberixException
   */
  public void collect() throws ServerCyberixException {
    // Any failure in the steps below is wrapped in ServerCyberixException, so a problem with the
    // report reaches the caller as one exception type.
    try {
      CPEItem item = getCPEItem(jsonObject, ip);
      DeviceType deviceType = DeviceType.getTypeByProductName(item.getDeviceType());

      CPEData cpeData;
      // The serialized history in Par.CPEData is read, extended and written back under the item's
      // lock object, so two reports from one device cannot overwrite each other's entries.
      synchronized (item.getLockObject()) {
        ArrayList<CPEData> data = getItemData(item.getDeviceMac());
        // getCPEData receives the history before the new snapshot is added; for counters of
        // unknown protocol it averages over these earlier entries only.
        cpeData = getCPEData((JSONArray) getFieldFromJSON(JsonCons.STATS, jsonObject), item, data, deviceType);
        data.add(cpeData);
        trimDeviceData(data);
        // getItemData puts an entry for a device without one, so replace always finds a key for it
        // here.
        Par.CPEData.replace(item.getDeviceMac(), SerializationUtils.serialize(data));
      }
      // Order matters: registerDevice sets the product id that registerData needs for counters,
      // and registerApplications uses the statusList that getCPEData filled.
      registerDevice(item);
      registerApplications(item);
      registerGroupActivity(item);
      registerData(cpeData);
      // The pending cast switches live on the item as a byte array, so they are deserialized,
      // updated and serialized back under the item's monitor.
      synchronized (item) {
        ArrayList<CPECastSwitch> castSwitches;
        byte serialArray[] = item.getCastSwitchData();
        if (serialArray != null)
          castSwitches = SerializationUtils.deserialize(serialArray);
        else
          castSwitches = new ArrayList<CPECastSwitch>();
        // A null result means the report had no cast data and every pending switch has been
        // written, so the item's switch data is cleared.
        castSwitches = registerCastSwitch(castSwitches, cpeData, deviceType);
        if (castSwitches != null) {
          serialArray = SerializationUtils.serialize(castSwitches);
          castSwitches = null;
          item.setCastSwitchData(serialArray);
        }
        else {
          item.setCastSwitchData(null);
        }
      }
    } 
    catch (Exception ex) {
      throw new ServerCyberixException(ex, "Failed to collect data\t", ex);
    }
  }

  /**
   * Регистрирует приложения и начисляет рейтинг по времени между показом и скрытием
   */
  private void registerApplications(CPEItem item) {
    // statusList stays null when the report had no application block, and then nothing is
    // registered.
    if ((statusList == null) || (statusList.isEmpty()))
      return;
    // Every reported application is registered; each hidden one also gets a link row stamped with
    // updateTime.
    for (ApplicationStatus curStatus : statusList) {
      Application application = curStatus.getApplication();
      ResponseObj response = dataCollector.registerApplication(application);
      if (!response.getCode().equals(ResponseCode.OK)) {
        LogWriter.db.error(response.getFullMessage());
      } else if (!curStatus.isOn()) {
        ApplicationLink applicationLink =
          new ApplicationLink(application.getId(), -1L, new Date(updateTime));
        dataCollector.registerApplicationLink(applicationLink);
      }
    }

    // The item holds at most one pending shown status from an earlier report; it is moved into the
    // list so that a hide in this report can close it.
    ApplicationStatus currentApplication = item.getApplicationStatus();
    item.setApplicationStatus(null);
    if (currentApplication != null)
      statusList.add(currentApplication);
    // Pairing below relies on the list order that ApplicationStatus's natural ordering gives.
    Collections.sort(statusList);

    // Each shown entry is paired with the entry right after it, whatever that entry's status. Both
    // are removed, and the seconds between them go to the application's rating. Example: shown at
    // 10:00:00 and hidden at 10:05:00 add 300. Entries that are not shown and do not follow a
    // shown one are skipped.
    Iterator<ApplicationStatus> iterator = statusList.iterator();
    while (iterator.hasNext()) {
      ApplicationStatus showedElement = iterator.next();
      if (!showedElement.isOn()) {
        continue;
      }

      // A shown entry with nothing after it stays open; it is parked on the item for the next
      // report.
      if (!iterator.hasNext()) {
        item.setApplicationStatus(showedElement);
        return;
      }

      iterator.remove();
      ApplicationStatus hidedElement = iterator.next();
      iterator.remove();

      Application application = hidedElement.getApplication();
      // A pair with different application names, or with either time not after LOWEST_VALID_DATE,
      // is dropped without adding rating.
      if (!application.getName().equals(showedElement.getApplication().getName()))
        continue;
      if (!hidedElement.getTime().after(JsonCons.LOWEST_VALID_DATE) || !showedElement.getTime().after(JsonCons.LOWEST_VALID_DATE)) {
        continue;
      }

      long secCount = (hidedElement.getTime().getTime() - showedElement.getTime().getTime()) / 1000L;
      try {
        if (!ApplicationCache.getInstance().incrementRating(application, secCount)) {
          LogWriter.l.error("Failed increment counter in application: " + application.toString());
        }
      } 
      catch (Exception ex) {
        LogWriter.db.error(ex, ex.getMessage());
      }
    }
  }

  /**
   * Marks the device as active in its group and, when this report raised an alarm, as an alarm
   * device too.
   */
  private void registerGroupActivity(CPEItem item) {
    synchronized (item) {
      // A group id of 0 means the device belongs to no group.
      if (item.getGroupId() == 0L)
        return;
      Group group;
      try {
        // A group that is not cached is loaded from storage by id and cached. If loading fails,
        // the item's group is reset to 0, so later reports skip this lookup.
        group = MemoryDataSelector.getGroup(item.getGroupId());
      } 
      catch (NoSuchElementException ex) {
        group = new Group();
        group.setId(item.getGroupId());
        ResponseObj response = GroupStorage.getGroupOnId(group);
        if (response.getCode().equals(ResponseCode.OK)) {
          MemoryDataUpdater.putGroup(group);
        } else {
          item.setGroupId(0L);
          return;
        }
      }

      synchronized (group) {
        group.addActiveDevice(item.getDbId());
        // getCPEData sets lastAlarmSession to updateTime when a counter breaks its limits, so
        // equality means an alarm came in this very report.
        if (item.getLastAlarmSession() == updateTime)
          group.addAlarmDevice(item.getDbId());
      }
    }
  }

  /**
   * Entries are appended in arrival order, so the oldest are at the front. They are removed from
   * the front while they are older than now minus Par.MEMORY_SAVE_TIME, or while the measured size
   * of the list reaches the average memory RAMCounter reports. Removal stops at the first entry
   * that passes both tests.
   */
  private ArrayList<CPEData> trimDeviceData(ArrayList<CPEData> dataAsList) {
    long maxMemory = RAMCounter.getInstance().getAverageMemory();
    Iterator<CPEData> iterator = dataAsList.iterator();
    CPEData removingData;
    long oldestTime = CalendarTools.getCurrentDate().getTime() - Par.MEMORY_SAVE_TIME;
    try {
      while (iterator.hasNext()) {
        removingData = iterator.next();
        if ((removingData.getServerTime() < oldestTime) ||
          (SizeOfAgent.fullSizeOf(dataAsList) >= maxMemory)) {
          iterator.remove();
          removingData = null;
        } else {
          break;
        }
      }
    } 
    catch (Exception ex) {
      // If measuring the size throws, entries are removed from the iterator's position until fewer
      // than 10 remain; for example, 25 entries leave 9.
      while ((dataAsList.size() >= 10)) {
        removingData = iterator.next();
        iterator.remove();
        removingData = null;
      }
    }
    dataAsList.trimToSize();
    return dataAsList;
  }

  /**
   * A device without history gets an empty list and a serialized empty entry in Par.CPEData.
   */
  private ArrayList<CPEData> getItemData(String deviceKey) throws ServerCyberixException {
    ArrayList<CPEData> dataAsList;
    try {
      dataAsList = MemoryDataSelector.getDeviceData(deviceKey);
    } 
    catch (NoSuchElementException e) {
      dataAsList = new ArrayList<CPEData>();
      Par.CPEData.put(deviceKey, SerializationUtils.serialize(dataAsList));
    }
    return dataAsList;
  }

  /**
   * A missing key and a JSON null both throw IllegalArgumentException naming the field; callers
   * catch it to skip the block or the counter.
   */
  private Object getFieldFromJSON(String field, JSONObject jsonObject) {
    Object fieldValue = jsonObject.get(field);
    if (fieldValue == null) {
      throw new IllegalArgumentException("Field '" + field + "' not exists in json\t");
    }
    return fieldValue;
  }

  /**
   * Builds one snapshot stamped with updateTime from the stats blocks. Application blocks fill
   * statusList, and every other block becomes a CPECastData with per-counter values and alarm
   * flags. A bad block or counter is logged and skipped, and the rest of the report goes on.
   */
  private CPEData getCPEData(JSONArray stats, CPEItem item, ArrayList<CPEData> cpeData, DeviceType deviceType) {
    if ((stats == null) || (stats.isEmpty()))
      return new CPEData(updateTime, 0);
    CPEData data = new CPEData(updateTime, stats.size());
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    Iterator iterator = stats.iterator();

    while (iterator.hasNext()) {
      JSONObject jsonObject = (JSONObject) iterator.next();
      try {
        // A block whose subsystem is unknown is rejected by the exception below and logged at the
        // outer catch.
        SubsystemType subsystem = SubsystemType.getSubsystem((String) getFieldFromJSON(JsonCons.SUBSYSTEM, jsonObject));
        if (subsystem == SubsystemType.UNKNOWN) {
          throw new IllegalArgumentException("Illegal field " + JsonCons.SUBSYSTEM + " in json\t");
        }

        if (subsystem.getBlockType() == SubsystemType.BlockType.APPLICATION) {
          // Each application block replaces statusList, so only the last such block in a report is
          // kept.
          collectApplications(jsonObject, dateFormat, deviceType);
        } else {
          String url = (String) getFieldFromJSON(subsystem.getCastField(), jsonObject);
          JSONArray counters = (JSONArray) getFieldFromJSON(JsonCons.COUNTERS, jsonObject);
          String tStartStr = (String) getFieldFromJSON(JsonCons.TIME_START, jsonObject);
          String tEndStr = (String) getFieldFromJSON(JsonCons.TIME_END, jsonObject);

          Date timeStart = TimeTools.parseDate(tStartStr, dateFormat);
          Date timeEnd = TimeTools.parseDate(tEndStr, dateFormat);
          Date compareTime = JsonCons.LOWEST_VALID_DATE;
          int channel = Integer.parseInt((String) getFieldFromJSON(JsonCons.CHANNEL, jsonObject));

          // A block with equal start and end counts as one minute, as a partial minute does, so
          // the per-minute rates below have a divisor.
          int diffInMins = Math.max(TimeTools.getDiffInMinutes(timeStart, timeEnd), 1);

          // A block longer than JsonCons.MAX_MINUTES, or with either time before
          // LOWEST_VALID_DATE, is flagged; each of its counters starts with this alarm set.
          boolean timeAlarm = (diffInMins < 0) || (diffInMins > JsonCons.MAX_MINUTES) || timeEnd.before(compareTime) || timeStart.before(compareTime);

          CPECastData castData = new CPECastData(url, counters.size());
          castData.setProtocolCode(subsystem.getCode());
          castData.setTimeEnd(timeEnd.getTime());
          castData.setTimeStart(timeStart.getTime());
          castData.setChannel(channel);

          Iterator counterIterator = counters.iterator();
          while (counterIterator.hasNext()) {
            JSONObject counterObject = (JSONObject) counterIterator.next();
            try {
              String counterName = ((String) getFieldFromJSON(JsonCons.NAME, counterObject)).intern();
              String valueType = ((String) getFieldFromJSON(JsonCons.TYPE, counterObject)).intern();
              // The value goes through toString, so both numeric and string JSON values are
              // parsed.
              Double value = Double.parseDouble(getFieldFromJSON(JsonCons.VALUE, counterObject).toString());

              CPECounterData counterData = new CPECounterData(counterName, value);
              counterData.setValueType(valueType);
              counterData.setAlarm(timeAlarm);

              try {
                ServerCounter serverCounter = QmsCounters.getInstance()
                  .getCounter(counterName, deviceType, subsystem.getProtocolType());

                // A time-alarmed counter of a known protocol enters this branch and does nothing
                // in it. It keeps its alarm without range checks and without touching the item's
                // last alarm session.
                if ((subsystem.getProtocolType().equals(ProtocolType.UNKNOWN)) || (counterData.isAlarm())) {
                  if (subsystem.getProtocolType().equals(ProtocolType.UNKNOWN)) {
                    // For an unknown protocol, the counter's values across the earlier history are
                    // averaged and then divided by this block's minutes. Example: earlier values
                    // 120 and 180 average 150; over 5 minutes that is 30, which alarms against a
                    // max of 25. With no earlier values, 0.0/0 gives NaN, the comparison is false
                    // and no alarm is set.
                    double sumValue = 0.0D;
                    int count = 0;
                    for (CPEData cpe : cpeData) {
                      for (CPECastData cpeCastData : cpe.getCastData()) {
                        double curData = cpeCastData.getCounterData(counterName);
                        if (!Double.isNaN(curData)) {
                          sumValue += curData;
                          count++;
                        }
                      }
                    }
                    Double max = serverCounter.getMax();
                    // Double.equals treats NaN as equal to NaN, so this test detects a server
                    // counter with no max configured.
                    if (!max.equals(Double.NaN)) {
                      counterData.setAlarm(max < sumValue / count / diffInMins);
                    }
                  }
                }
                else {
                  // For a known protocol, the per-minute rate is checked against max, then against
                  // min. Example: 600 over 10 minutes is 60, which alarms against max 50, or
                  // against min 70 when no max is set.
                  Double max = serverCounter.getMax();
                  Double min = serverCounter.getMin();
                  if (!max.equals(Double.NaN)) {
                    counterData.setAlarm(max < value.doubleValue() / diffInMins);
                  }
                  if ((!counterData.isAlarm()) && (!min.equals(Double.NaN))) {
                    counterData.setAlarm(min > value.doubleValue() / diffInMins);
                  }
                  if (counterData.isAlarm()) {
                    // Stamping the item here is what registerGroupActivity later compares with
                    // updateTime.
                    item.setLastAlarmSession(updateTime);
                  }
                }
              }
              catch (Exception ex) {
                // When no server counter is found, only the limit checks are skipped; the counter
                // is still added with its time alarm.
                LogWriter.json.info(ex.getMessage());
              }

              castData.addCounterData(counterData);
            } catch (Exception ex) {
              LogWriter.json.info("Incorrect counter: ", counterObject.toJSONString(), ". ex = ", ex.getMessage());
            }
          }

          data.addCastData(castData);
        }
      } catch (Exception ex) {
        LogWriter.json.info("Incorrect subsystem: ", jsonObject.toJSONString(), ". ex = ", ex.getMessage());
      }
    }

    return data;
  }

  /**
   * Rebuilds statusList from one application block; entries with missing fields are logged and
   * skipped.
   */
  private void collectApplications(JSONObject jsonObject, SimpleDateFormat format, DeviceType deviceType) {
    JSONArray applications = (JSONArray) getFieldFromJSON(JsonCons.APPLICATION, jsonObject);
    statusList = new ArrayList<ApplicationStatus>();
    Iterator appIter = applications.iterator();
    while (appIter.hasNext()) {
      JSONObject application = (JSONObject) appIter.next();
      try {
        String applicationName = ((String) getFieldFromJSON(JsonCons.NAME, application)).intern();
        Application app = new Application(applicationName, deviceType.getApplicationCode());
        String applicationStatus = ((String) getFieldFromJSON(JsonCons.STATUS, application)).intern();
        String timeStr = (String) getFieldFromJSON(JsonCons.TIME, application);
        Date time = TimeTools.parseDate(timeStr, format);

        // The status string is interned, so this identity comparison with JsonCons.SHOWED matches
        // when that constant is an interned string such as a literal; any other status counts as
        // hidden.
        statusList.add(new ApplicationStatus(app, applicationStatus == JsonCons.SHOWED, time));
      }
      catch (Exception ex) {
        LogWriter.db.error(ex, ex.getMessage(), application.toJSONString());
      }
    }
  }

  private void putCounterValue(ValueDBL value) {
    ResponseObj response = this.dataCollector.putCounterValue(value);
    if (!response.getCode().equals(ResponseCode.OK))
      LogWriter.db.error(response.getFullMessage());
  }

  /**
   * Writes a closed switch. Each aggregated counter is stored as one value over the switch's time
   * range, with the server time at which collection began. The switch record itself is then
   * registered, even when some counters failed and were skipped.
   */
  private void registerCastSwitch(CPECastSwitch castSwitch, DeviceType deviceType){
    for(CPEAgrCounter agrCounter : castSwitch.getAgrCounters()){

      ServerCounter serverCounter;
      try{
        Counter counter = MemoryDataSelector.getCounter(agrCounter.getCounterId());
        serverCounter = QmsCounters.getInstance().getCounter(counter.getName(), deviceType, counter.getProtocolType());
      } catch (Exception ex) {
        LogWriter.qms.error(ex);
        continue;
      }

      ValueDBL value = new ValueDBL(serverCounter.getProtocolType(), new Date(castSwitch.getTimeStart()), new Date(castSwitch.getTimeEnd()));
      value.setServerTime(new Date(castSwitch.getServerTimeBeginCollection()));
      value.setCounterId(agrCounter.getCounterId());
      value.setCastId(castSwitch.getCastId());
      value.setChannel(castSwitch.getChannel());
      try{
        value.setValue(agrCounter.getAgrData(serverCounter.getAggregationType()));
      }catch (IllegalArgumentException ex){
        LogWriter.qms.error(ex.getMessage());
        continue;
      }
      putCounterValue(value);
    }

    CastSwitch cast = new CastSwitch(castSwitch.getCastId(), castSwitch.getChannel(), new Date(castSwitch.getTimeStart()), new Date(castSwitch.getTimeEnd()));
    ResponseObj response = this.dataCollector.registerCastSwitch(cast);
    if (!response.getCode().equals(ResponseCode.OK))
      LogWriter.db.error(response.getFullMessage());
  }

  /**
   * Merges this report's cast blocks into the pending switches and writes those that are finished.
   * The surviving list is returned to be stored on the item. When the report has no cast data, all
   * pending switches are written and null is returned.
   */
  private ArrayList<CPECastSwitch> registerCastSwitch(ArrayList<CPECastSwitch> castSwitches, CPEData data, DeviceType deviceType)
  {
    ArrayList<CPECastData> castDataList = data.getCastData();
    if (!castDataList.isEmpty()) {
      for (CPECastData castData : castDataList)
        try {
          // getCast throws for a URL that registerData could not register, such as a blacklisted
          // one; that block is then logged and skipped.
          long castId = MemoryDataSelector.getCast(castData.getCastUrl()).getId();
          boolean wasAggregate = false;
          for (CPECastSwitch castSwitch : castSwitches) {
            // A block extends the first pending switch for the same cast and channel that ended no
            // more than 5 s before the block starts. Example: a switch ending at 12:00:00 absorbs
            // a block starting at 12:00:04, but a block starting at 12:00:06 opens a new switch.
            if ((castSwitch.getCastId() == castId) && (castSwitch.getChannel() == castData.getChannel()) &&
              (castSwitch.getTimeEnd() >= castData.getTimeStart() - 5000L)) {
              castSwitch.setTimeEnd(castData.getTimeEnd());
              aggregateCounterData( castData, castSwitch, deviceType);
              wasAggregate = true;
              break;
            }
          }
          if (!wasAggregate) {
            CPECastSwitch newSwitch = new CPECastSwitch(castId, castData.getChannel(), castData.getTimeStart(), castData.getTimeEnd());
            newSwitch.setServerTimeBeginCollection(data.getServerTime());
            aggregateCounterData( castData, newSwitch, deviceType);
            castSwitches.add(newSwitch);
          }
        } catch (Exception e) {
          LogWriter.json.error(e.getMessage());
        }
    } else {
      if (!castSwitches.isEmpty()) {
        for (CPECastSwitch castSwitch : castSwitches)
          try {
            registerCastSwitch(castSwitch, deviceType);
          } catch (Exception ex) {
            LogWriter.l.error(ex);
          }
      }
      return null;
    }

    // First, the latest start among all pending switches is found, and any switch spanning at
    // least the maximum aggregation time is written.
    long maxTimeStart = 0L;
    Iterator<CPECastSwitch> iterator = castSwitches.iterator();
    while (iterator.hasNext()) {
      CPECastSwitch castSwitch = iterator.next();
      if (castSwitch.getTimeStart() > maxTimeStart)
        maxTimeStart = castSwitch.getTimeStart();
      if (castSwitch.getTimeEnd() - castSwitch.getTimeStart() >= QmsCounters.getInstance().getMaxAggregationTime()) {
        registerCastSwitch(castSwitch, deviceType);
        iterator.remove();
      }
    }

    // Then, every switch that ended no later than the latest start is written. Example: A from
    // 10:00 to 10:10 is closed once B starts at 10:10. A zero-length switch is closed by its own
    // start as well.
    if (maxTimeStart > 0L) {
      iterator = castSwitches.iterator();
      while (iterator.hasNext()) {
        CPECastSwitch castSwitch = iterator.next();
        if (maxTimeStart >= castSwitch.getTimeEnd()) {
          registerCastSwitch(castSwitch, deviceType);
          iterator.remove();
        }
      }
    }

    return castSwitches;
  }

  /**
   * Sorts each counter of a block by its aggregation type. NONE writes non-zero values at once
   * over the block's time range. NO_SAVE and UNKNOWN are dropped. Every other type accumulates
   * into the switch's counter with the same id; that counter is created when getAgrCounter throws
   * IllegalArgumentException.
   */
  private void aggregateCounterData(CPECastData castData, CPECastSwitch castSwitch, DeviceType deviceType)
  {
    Date timeStart = new Date(castData.getTimeStart());
    Date timeEnd = new Date(castData.getTimeEnd());
    ProtocolType protocolType = ProtocolType.getProtocolByCode(castData.getProtocolCode());
    for (CPECounterData counterData : castData.getCounterData()) {
      Counter counter;
      ServerCounter serverCounter;
      try{
        counter = MemoryDataSelector.getCounter(counterData.getCounterName(),
          dataCollector.getProductId(), protocolType);

        serverCounter = QmsCounters.getInstance().getCounter(counter.getName(), deviceType, protocolType);

      }catch (Exception ex){
        LogWriter.qms.error(ex.getMessage());
        continue;
      }

      switch (serverCounter.getAggregationType()){
        case NONE:
          if (counterData.getCounterData() != 0.0D){
            ValueDBL value = new ValueDBL(serverCounter.getProtocolType(), timeStart, timeEnd);
            value.setCounterId(counter.getId());
            value.setChannel(castData.getChannel());
            value.setCastId(castSwitch.getCastId());
            value.setValue(counterData.getCounterData());
            value.setServerTime(new Date(updateTime));
            putCounterValue(value);
          }
          break;
        case NO_SAVE:
        case UNKNOWN:
          break;
        default:
          try{
            CPEAgrCounter agrCounter = castSwitch.getAgrCounter((int) counter.getId());
            agrCounter.addData(serverCounter.getAggregationType(), counterData.getCounterData());
          }catch (IllegalArgumentException ex){
            CPEAgrCounter agrCounter = new CPEAgrCounter((int)counter.getId(), ValueType.getByCodeStr(counterData.getValueType()));
            agrCounter.addData(serverCounter.getAggregationType(), counterData.getCounterData());
            castSwitch.addAgrCounter(agrCounter);
          }
      }
    }
  }

  /**
   * For each block, the cast is registered or looked up and credited with the block's seconds. If
   * the cast cannot be registered, the block's counters are skipped. Each counter is then
   * registered, with an alarm row for each alarmed one.
   */
  private void registerData(CPEData cpeData) {
    for (CPECastData castData : cpeData.getCastData()) {
      try {
        long secCount = (castData.getTimeEnd() - castData.getTimeStart()) / 1000L;
        registerCast(castData.getCastUrl(), secCount, castData.getProtocolCode());
      }
      catch (ServerCyberixException ex) {
        LogWriter.db.error(ex);
        continue;
      }
      if (castData.getCounterData() == null) {
        continue;
      }

      ProtocolType protocolType = ProtocolType.getProtocolByCode(castData.getProtocolCode());
      for (CPECounterData counterData : castData.getCounterData()) {
        try {
          long counterId = registerCounter(counterData.getCounterName(), ValueType.getByCodeStr(counterData.getValueType()), protocolType);
          if (counterData.isAlarm())
            registerAlarmCounter(counterId);
        }
        catch (ServerCyberixException ex) {
          LogWriter.db.error(ex);
        }
      }
    }
  }

  /**
   * Records one alarm row for the counter, stamped with updateTime; a non-OK response is turned
   * into an exception that registerData logs.
   */
  private void registerAlarmCounter(long counterId)
    throws ServerCyberixException
  {
    AlarmDevice alarmDevice = new AlarmDevice();
    alarmDevice.setServerTime(new Date(updateTime));
    alarmDevice.setCounterId(counterId);
    ResponseObj retCode = this.dataCollector.registerAlarmCounter(alarmDevice);
    if (!retCode.getCode().equals(ResponseCode.OK))
      throw new ServerCyberixException("Failed adding alarm counter in DB: " + retCode.getFullMessage());
  }

  /**
   * Looks the counter up by name, product and protocol in memory. An unknown counter is registered
   * in the database and cached only after that succeeds, so a failed insert is retried on the next
   * report.
   */
  private long registerCounter(String counterName, ValueType valueType, ProtocolType protocolType)
    throws ServerCyberixException
  {
    long productId = dataCollector.getProductId();
    Counter counter;
    try {
      counter = MemoryDataSelector.getCounter(counterName, productId, protocolType);
    }
    catch (NoSuchElementException ex) {
      counter = new Counter(counterName, productId, valueType, protocolType);
      ResponseObj retCode = dataCollector.registerCounter(counter);
      if (!retCode.getCode().equals(ResponseCode.OK)) {
        throw new ServerCyberixException("Failed adding counter in DB: " + retCode.getFullMessage());
      }
      Par.COUNTERS.add(counter);
    }
    return counter.getId();
  }

  /**
   * New URLs are rejected if blacklisted for this protocol or longer than 250 characters, before
   * any database write; registered casts are cached by URL.
   */
  private void registerCast(String url, long secCount, int protocolCode)
    throws ServerCyberixException
  {
    Cast cast;
    try {
      cast = MemoryDataSelector.getCast(url);
    }
    catch (NoSuchElementException ex) {
      if (BlackCastCache.getInstance().isBlackUrl(url, protocolCode)) {
        throw new ServerCyberixException("Url is unwanted: " + url);
      }
      if (url.length() > 250) {
        throw new ServerCyberixException("Url is too long: " + url);
      }

      cast = new Cast(url);
      cast.setType(protocolCode);

      ResponseObj retCode = dataCollector.registerCast(cast);
      if (!retCode.getCode().equals(ResponseCode.OK)) {
        throw new ServerCyberixException("Failed add Cast in DB: " + retCode.getFullMessage());
      }
      Par.CASTS.put(url, cast);
    }
    // Only durations with 0 < secCount < JsonCons.MAX_SECONDS are credited; for example, a 300 s
    // block adds 300, while a block that ends before it starts adds nothing.
    if ((secCount > 0L) && (secCount < JsonCons.MAX_SECONDS))
      cast.incrementCounter(secCount);
  }

  private CPEItem getCPEItem(JSONObject object, long ip){
    String mac = ((String)getFieldFromJSON(JsonCons.SERIAL, object)).intern();
    String softwareVersion = ((String)getFieldFromJSON(JsonCons.SOFTWARE_VERSION, object)).intern();

    // The one timestamp used for history, alarms, links and counter values of this report;
    // getCPEItem runs first in collect so that it is set before getCPEData.
    updateTime = System.currentTimeMillis();

    CPEItem item;
    try {
      item = MemoryDataSelector.getCPEItem(mac);
    } catch (NoSuchElementException ex) {
      // These fields are read only for an unseen device, so reports for a cached device need just
      // the key and the software version.
      String serial = (String)getFieldFromJSON(JsonCons.FACTORY_NUMBER, object);
      String deviceType = ((String)getFieldFromJSON(JsonCons.PRODUCT_CLASS, object)).intern();
      String oui = ((String)getFieldFromJSON(JsonCons.OUI, object)).intern();
      String hardVersion = ((String)getFieldFromJSON(JsonCons.HARDWARE_VERSION, object)).intern();

      item = new CPEItem(mac, serial, deviceType);
      item.setHardwareVersion(hardVersion);
      item.setOUI(oui);

      // New devices are cached before any DB registration and increase the RAM device count. Of
      // two reports of one new device, the second takes the item the first cached.
      CPEItem cached = Par.DEVICES.putIfAbsent(mac, item);
      if (cached == null)
        RAMCounter.getInstance().incrementDeviceCount();
      else
        item = cached;
    }

    // A matching filter (positive id) overrides the item's group; with no match, the existing
    // group is kept.
    long groupId = getGroup(ip);
    synchronized (item) {
      if (groupId > 0L)
        item.setGroupId(groupId);
      if (ip != item.getDeviceIp()) {
        item.setDeviceIp(ip);
        isChangeIp = true;
      }
      item.setLastSession(updateTime);

      if ((item.getSoftwareVersion() == null) || (!softwareVersion.equals(item.getSoftwareVersion()))) {
        item.setSoftwareVersion(softwareVersion);
        isChangeSoft = true;
      }
    }

    return item;
  }

  /**
   * Resolves the product id and then inserts or updates the device record. A new product is
   * registered and cached first, and a product failure stops the whole step.
   */
  private void registerDevice(CPEItem item){
    long productId;
    try {
      productId = MemoryDataSelector.getProductId(item.getDeviceType());
      dataCollector.setProductId(productId);
    } catch (NoSuchElementException ex) {
      Product product = item.getProduct();
      ResponseObj response = dataCollector.registerProduct(product);
      if (!response.getCode().equals(ResponseCode.OK)) {
        LogWriter.db.error("Failed add product in DB:" + response.getFullMessage());
        return;
      }
      else {
        Par.PRODUCTS.put(item.getDeviceType(), product.getId());
        productId = product.getId();
      }
    }

    Device device;
    try {
      device = item.getDevice();
    } catch (Exception ex) {
      LogWriter.l.error(ex, ex.getMessage());
      return;
    }

    device.setProductId(productId);

    // A device with no database id yet is inserted. The item then takes the stored id, group and
    // last alarm session from the device object after the insert.
    if (item.getDbId() <= 0L) {
      try {
        device.setGroupName(MemoryDataSelector.getGroup(device.getGroupId()).getName());
      }
      catch (Exception e) {
        // The group name is only for the inserted record; a missing group falls back to "None".
        device.setGroupName("None");
      }

      ResponseObj response = dataCollector.registerDevice(device);
      if (!response.getCode().equals(ResponseCode.OK)) {
        LogWriter.db.error("Failed add device in DB " + response.getFullMessage());
        return;
      }

      item.setDbId(device.getId());
      item.setGroupId(device.getGroupId());
      if (device.getLastAlarmSession() != null)
        item.setLastAlarmSession(device.getLastAlarmSession().getTime());
    } else {
      dataCollector.setDeviceId(item.getDbId());

      // Software version and IP are set to null when they did not change in this report.
      if (!isChangeSoft)
        device.setSoftwareVersion(null);
      if (!isChangeIp)
        device.setIp(null);
      // The alarm session is kept only when it equals the device's last session; otherwise it is
      // set to null.
      if ((device.getLastAlarmSession() != null) && 
        (!device.getLastAlarmSession().equals(device.getLastSession()))) {
        device.setLastAlarmSession(null);
      }
      ResponseObj response = dataCollector.updateDevice(device);
      if (!response.getCode().equals(ResponseCode.OK))
        LogWriter.db.error("Failed update device in DB" + response.getFullMessage());
    }
  }

  private long getGroup(long ip){
    long groupId = 0L;
    long maxMask = 0L;

    for (Filter filter : Par.FILTERS) {
      long mask;
      long groupIp;
      try {
        mask = Convert.ipToLong(filter.getMask());
        groupIp = Convert.ipToLong(filter.getIp());
      } catch (UnknownHostException e) {
        LogWriter.l.error("Illegal filter in filter list: mask = " + filter.getMask() + ", ip = " + filter.getIp());
        continue;
      }
      if (ipBelongsToFilter(ip, groupIp, mask)) {
        if (maxMask < mask) {
          groupId = filter.getGroupId();
          maxMask = mask;
        }
      }
    }
    return groupId;
  }

  public boolean ipBelongsToFilter(long devIp, long filterIp, long mask) {
    long mask_filterIp = mask & filterIp;
    long mask_ip = mask & devIp;
    return mask_ip == mask_filterIp;
  }
}
