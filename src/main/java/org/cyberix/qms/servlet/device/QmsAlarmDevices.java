package org.cyberix.qms.servlet.device;

import org.cyberix.qms.servlet.common.TimeType;

/**
 * Класс обработки статистики по устройствам с аварийными пакетами
 *
 */
public class QmsAlarmDevices extends DeviceStatistic {
	/**
	 * isAlarm true switches the storage queries and template rows to the alarm variant.
	 */
	public QmsAlarmDevices(){
		timeType = TimeType.LAST_2_HOURS;
		isAlarm = true;
	}	
}
