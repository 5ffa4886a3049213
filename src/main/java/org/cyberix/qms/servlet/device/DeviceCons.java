package org.cyberix.qms.servlet.device;

/**
 * Класс содержит констатны свойств объекта {@link Device}
 */
public final class DeviceCons {
	/** Неизвестен */
	public static final String _UNKNOWN						= "Неизвестен";
	/** Неизвестно */
	public static final String _UNKNOWN_E					= "Неизвестено";
	/** Тип продукта */
	public static final String _PRODUCT_TYPE				= "Тип продукта";
	/** Последнее обновление */
	public static final String _LAST_UPDATE					= "Последнее обновление";
	/** Последний аварийный пакет */
	public static final String _LAST_ALARM					= "Последний аварийный пакет";
	/** MAC - адрес */
	public static final String _MAC							= "MAC - адрес";
	/** Серийный номер */
	public static final String _SERIAL						= "Серийный номер";
	/** IP - адрес*/
	public static final String _IP							= "IP - адрес";
	/** Некорректный ip */
	public static final String _INCORRECT_IP				= "Некорректный ip";
	/** Группа */
	public static final String _GROUP						= "Группа";
	/** Некорректная группа */
	public static final String _INCORRECT_GROUP				= "Некорректная группа";
	/** Версия ПО*/
	public static final String _SOFTWARE					= "Версия ПО";
	/** Данные по счетчику */
	public static final String _COUNTER_DATA				= "Данные по счетчику";
}
