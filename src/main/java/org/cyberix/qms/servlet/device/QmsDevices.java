package org.cyberix.qms.servlet.device;

import org.cyberix.qms.servlet.common.TimeType;

/**
 * Класс обработки статистики по всем устройствам
 *
 */
public class QmsDevices extends DeviceStatistic {
	/**
	 * isAlarm false keeps the session_descr template rows and the non-alarm queries.
	 */
	public QmsDevices(){
		timeType = TimeType.LAST_2_HOURS;
		isAlarm = false;
	}	
}
