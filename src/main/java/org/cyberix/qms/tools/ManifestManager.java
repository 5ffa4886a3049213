package org.cyberix.qms.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.cyberix.qms.logger.LogWriter;

	/**
	 * Класс доступа к информации в манифесте
	 */
	public class ManifestManager {
		/**
		 * Основной метод получения из файла MANIFEST.MF параметра, указанного в параметре-объекте класса Attributes.Name
		 * @param String jarFullPath - полный путь до Jar файла, из которого следует извлечь параметр
		 * @param Attributes.Name parameterName - имя параметра Attributes.Name, который нужно извлечь из файла MANIFEST.MF
		 * @return String result - значение параметра из файла MANIFEST.MF
		 */ 
		public static String getParameter(String jarFullPath,Attributes.Name parameterName) {
			// Returns null when the parameter is absent or on any error; errors are logged.
			String result=null;	
			try {
				java.net.URL url =
			    new java.net.URL(Convert.concatObj("jar:file:", jarFullPath, "!/META-INF/MANIFEST.MF"));
					java.net.JarURLConnection jurlConn =
					(java.net.JarURLConnection)url.openConnection();
					// For a jar with no manifest, the following call throws NullPointerException,
					// which is caught, so null is returned.
					java.util.jar.Manifest manifest = jurlConn.getManifest();
					// сначала ищем в секции 'common', затем в основных атрибутах
					Attributes attributes = manifest.getAttributes("common");
					if ((attributes!=null)&&(attributes.containsKey(parameterName))) {
					    result=attributes.getValue(parameterName);
					}
					if (result==null) {
					  Attributes attributesMain = manifest.getMainAttributes();
						if ((attributesMain!=null)&&(attributesMain.containsKey(parameterName))) {
							result=attributesMain.getValue(parameterName);
						}
					}
				}catch(Exception e) {LogWriter.l.error(Convert.concatObj("Системная ошибка получения параметра из манифеста '", parameterName, "' :\n"), e);}
			
			return result;
		}
		
	public  String getParameterFromJar(String jarPath, String parameterName) {
        try {
                // getResource resolves a path without a leading "/" against this class's package.
                // Only IOException is caught. A missing resource (null url) or a non-jar URL
                // (failed cast) throws out of the method.
                URL url = this.getClass().getResource(jarPath);
                System.out.println("URL: " + url.getPath());
                JarURLConnection jurlConn = (JarURLConnection) url.openConnection();
                Manifest mf = jurlConn.getManifest();
                // основные атрибуты манифеста
                Attributes attr = mf.getMainAttributes();
               return attr.getValue(parameterName);
        } catch (IOException ex) {
        	return null;
        }
	}
	
	/**
	 * Метод получения информации о сборке из файла свойств в ресурсах
	 * @param String filename - имя ресурса с файлом свойств
	 * @return String result - строка с датой, версией и номером сборки
	 */
	public static String getVersionFromResource(String filename) {
		// This text is returned when the resource is missing or empty, or when reading fails;
		// exceptions are swallowed.
		String result = "Version file or data not found.";
		try {
			InputStream in = ManifestManager.class.getResourceAsStream(filename);
			if (in == null)
				return result;
	
			Properties props = new Properties();
			props.load(in);
	
			if (!props.isEmpty()) {
				// A missing key is formatted as "null".
				result = String.format("Дата сборки '%s', версия %s, сборка %s", props.getProperty("build.date"), props.getProperty("build.version"), props.getProperty("build.number"));
			}
			in.close();
		} catch (Exception e) {
			}
		return result;
	}
	}
