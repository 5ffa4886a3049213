package org.cyberix.qms.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

	/**
	 * Класс доступа к вспомогательным функциям разных пакетов, библиотек,
	 * но которые обладают единственным признаком - в большей или меньшей степени
	 * универсальны в использовании в своей сфере деятельности
	 */
	public class Convert {
	
	/**
	 * Функция конкатенации массива произвольных объектов
	 * @return String - строковый результат конкатенации всех элементов массива Object - при условии реализации для них метода toString()
	 * @param Object ...mess - массив произвольных объектов
	 */
	public static String concatObj(Object...mess){
		// A null element is appended as the text "null"; with no arguments the result is an empty
		// string.
		StringBuilder result = new StringBuilder();
		for(Object mes : mess) {
			result.append(mes);
		}
		return result.toString();
	}
	
	/**
	 * Функция получения байтового массива октетов IP адреса из представления long
	 * @param long address - представление IP адреса как long
	 * @return byte[] addr - байтовый массив октетов
	 */	
	public static byte[] getAddress(long address) {
		// Only the low 32 bits are used, highest octet first. For example, 3232235777L
		// (0xC0A80101) gives {0xC0, 0xA8, 0x01, 0x01}, which as signed Java bytes is {-64, -88, 1,
		// 1}. Higher bits are dropped.
		byte[] addr = new byte[4];
		addr[0] = (byte) ((address >>> 24) & 0xFF);
		addr[1] = (byte) ((address >>> 16) & 0xFF);
		addr[2] = (byte) ((address >>> 8) & 0xFF);
		addr[3] = (byte) (address & 0xFF);
		return addr;
	}
	
	/**
	 * Функция замены в передаваемой строке "*" и "?" на "%" и "_" соответственно для возможности применения
	 * шаблонов sql внутри sql запроса
	 * Для обратной функции - см. fromSqlString
	 * @param String param - строка для предобработки
	 * @return String - результат замены вхождений "*", "?" на "%", "_"
	 */
	public static String toSqlString(String param) {
		// replaceAll takes a regex, so "*" and "?" must be escaped here. The replacements hold no
		// "$" or "\", so they are inserted literally. Any "%" or "_" already in the input stays
		// and also acts as an SQL wildcard. A null param throws NullPointerException.
		param = param.replaceAll("\\*", "%");
		param = param.replaceAll("\\?", "_");
		return param;
	}
	
	/**
	 * Функция замены в передаваемой строке "%" и "_" на "*" и "?" соответственно для возможности применения
	 * шаблонов sql внутри sql запроса
	 * Обратная функция для toSqlString
	 * @param String param - строка для предобработки
	 * @return String - результат замены вхождений "%", "_" на "*", "?"
	 */
	public static String fromSqlString(String param) {
		// A round trip through toSqlString and then this method returns the input unchanged only
		// if the input had no "%" or "_". Those would come back as "*" and "?".
		param = param.replaceAll("\\%", "*");
		param = param.replaceAll("\\_", "?");
		return param;
	}
	
	/**
	 * Функция транслитерации русских символов в передаваемой строке
	 * @param String ruText - строка для обработки
	 * @return String - результат транслитерации
	 */
	public static String translit(String ruText) {
        // Works one char at a time. Chars not listed below, such as Latin letters, digits,
        // punctuation and other scripts, are copied unchanged. A null argument throws
        // NullPointerException.
        int i;
        int length = ruText.length();
        StringBuffer result = new StringBuffer();
        // The output can be longer than the input (Ж→ZH, Ч→CH, Ш/Щ→SH, Я→YA). The mapping cannot
        // be reversed: Е, Ё and Э all give E, И and Й give I, and Ш and Щ both give SH. Two-letter
        // forms of capitals are fully upper case, so "Жук" becomes "ZHuk".
        for (i = 0; i < length; i++) {
            char ch = ruText.charAt(i);
            switch (ch) {
                case 'А':
                    result.append('A');
                    break;
                case 'а':
                    result.append('a');
                    break;
                case 'Б':
                    result.append('B');
                    break;
                case 'б':
                    result.append('b');
                    break;
                case 'В':
                    result.append('V');
                    break;
                case 'в':
                    result.append('v');
                    break;
                case 'Г':
                    result.append('G');
                    break;
                case 'г':
                    result.append('g');
                    break;
                case 'Д':
                    result.append('D');
                    break;
                case 'д':
                    result.append('d');
                    break;
                case 'Е':
                    result.append('E');
                    break;
                case 'е':
                    result.append('e');
                    break;
                case 'Ё':
                    result.append('E');
                    break;
                case 'ё':
                    result.append('e');
                    break;
                case 'Ж':
                    result.append("ZH");
                    break;
                case 'ж':
                    result.append("zh");
                    break;
                case 'З':
                    result.append('Z');
                    break;
                case 'з':
                    result.append('z');
                    break;
                case 'И':
                    result.append('I');
                    break;
                case 'и':
                    result.append('i');
                    break;
                case 'Й':
                    result.append('I');
                    break;
                case 'й':
                    result.append('i');
                    break;
                case 'К':
                    result.append('K');
                    break;
                case 'к':
                    result.append('k');
                    break;
                case 'Л':
                    result.append('L');
                    break;
                case 'л':
                    result.append('l');
                    break;
                case 'М':
                    result.append('M');
                    break;
                case 'м':
                    result.append('m');
                    break;
                case 'Н':
                    result.append('N');
                    break;
                case 'н':
                    result.append('n');
                    break;
                case 'О':
                    result.append('O');
                    break;
                case 'о':
                    result.append('o');
                    break;
                case 'П':
                    result.append('P');
                    break;
                case 'п':
                    result.append('p');
                    break;
                case 'Р':
                    result.append('R');
                    break;
                case 'р':
                    result.append('r');
                    break;
                case 'С':
                    result.append('S');
                    break;
                case 'с':
                    result.append('s');
                    break;
                case 'Т':
                    result.append('T');
                    break;
                case 'т':
                    result.append('t');
                    break;
                case 'У':
                    result.append('U');
                    break;
                case 'у':
                    result.append('u');
                    break;
                case 'Ф':
                    result.append('F');
                    break;
                case 'ф':
                    result.append('f');
                    break;
                case 'Х':
                    result.append('H');
                    break;
                case 'х':
                    result.append('h');
                    break;
                case 'Ц':
                    result.append('C');
                    break;
                case 'ц':
                    result.append('c');
                    break;
                case 'Ч':
                    result.append("CH");
                    break;
                case 'ч':
                    result.append("ch");
                    break;
                case 'Ш':
                    result.append("SH");
                    break;
                case 'ш':
                    result.append("sh");
                    break;
                case 'Щ':
                    result.append("SH");
                    break;
                case 'щ':
                    result.append("sh");
                    break;
                case 'Ъ':
                    // Both hard and soft signs become an apostrophe, so the result of
                    // processFileName can contain one.
                    result.append('\'');
                    break;
                case 'ъ':
                    result.append('\'');
                    break;
                case 'Ы':
                    result.append('Y');
                    break;
                case 'ы':
                    result.append('y');
                    break;
                case 'Ь':
                    result.append('\'');
                    break;
                case 'ь':
                    result.append('\'');
                    break;
                case 'Э':
                    result.append('E');
                    break;
                case 'э':
                    result.append('e');
                    break;
                case 'Ю':
                    result.append('U');
                    break;
                case 'ю':
                    result.append('u');
                    break;
                case 'Я':
                    result.append("YA");
                    break;
                case 'я':
                    result.append("ya");
                    break;
                default:
                    result.append(ch);
                    break;
            }
        } // for
        return result.toString();
    }

    /**
     * Функция преобразования строки для возможности использования ее в качестве имени файла в файловой системе,
     * используется транслитерация
     * @param String name - строка, из которой необходимо получить валидное имя файла
     * @return String result результат преобразования переданной в функцию строки name
     */
    public static String processFileName(String name){
    	String result;
    	// A null name gives null instead of an exception.
    	if (name==null){
    		result=null;
    	}else{
    		// Replacements run before translit. translit only emits Latin letters and apostrophes
    		// for Cyrillic, so it cannot bring these characters back. The dot is replaced too, so
    		// any extension must be added by the caller. For example, "Отчёт 1.2/a" gives
    		// "Otchet_1_2_a".
    		result=name.replace(' ', '_');    		
    		result=result.replace('/', '_');
    		result=result.replace('\\', '_');
    		result=result.replace(':', '_');
    		result=result.replace('.', '_');
    		result=result.replace('\n', '_');
    		result=result.replace('\r', '_');		
    		result = translit(result);
    	}	
    	return result;
    }
    
    public static long ipToLong(String ip) throws UnknownHostException{
        // A host name may trigger a DNS lookup; an unknown host throws UnknownHostException. For
        // an IPv6 address only its first four bytes are read.
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        long oct1 = 0xFF&bytes[0];
        oct1 = oct1 << 24;
        long oct2 = 0xFF&bytes[1];
        oct2 = oct2 << 16;
        long oct3 = 0xFF&bytes[2];
        oct3 = oct3 << 8;
        long oct4 = 0xFF & bytes[3];
    	return (oct1 | oct2 | oct3 | oct4);
    }
    
    public static String ipToString(long ip) throws UnknownHostException{    	
    	// getAddress always returns 4 bytes, so getByAddress builds an IPv4 address with no
    	// lookup. Bits above 32 in ip are ignored.
    	return InetAddress.getByAddress(getAddress(ip)).getHostAddress();
    }
}
