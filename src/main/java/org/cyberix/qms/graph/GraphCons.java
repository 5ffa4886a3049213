/*
 * Shared chart strings: name and time labels, the HH:mm time pattern, the no-data series title and
 * a two-placeholder title format.
 */
package org.cyberix.qms.graph;

public class GraphCons {
	
	public static final String CHART = "Chart";
	public static final String TIME = "Time";
	public static final String TIME_FORMAT = "HH:mm";
	public static final String _NO_DATA = "Нет данных";
	public static final String _LABEL = "График для счетчика '%s' устройства '%s'";

}
