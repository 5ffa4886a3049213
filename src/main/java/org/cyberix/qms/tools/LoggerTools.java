package org.cyberix.qms.tools;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.cyberix.qms.logger.CyberixLogger;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.Par;

public class LoggerTools {
	/**
	 * Функция создания файла дневного логирования
	 * @param String dirName - имя папки в папке logs, в которой будет создаваться файл логирования
	 * @param String logFileName - имя файла логирования
	 * @param String logFileSuffix - расширение для имени файла логирования
	 * @param String msgPattern - строка задающая структуру логирования
	 * @param Level level - уровень логирования
	 */
	public static CyberixLogger createDailyLogger(String dirName, String logFileName, final String logFileSuffix, final String msgPattern, final Level level){
		// A null name returns the shared LogWriter.l unchanged.
		if(logFileName==null) {
			return LogWriter.l;
		}else{
			// The cleaned name serves as logger name, appender name and file name. Names that
			// clean to the same string share one logger.
			logFileName = Convert.processFileName(logFileName);
			CyberixLogger result = (CyberixLogger) CyberixLogger.getLogger(logFileName);
			Appender appender = result.getAppender(logFileName);
			// если аппендер с таким именем уже есть, логгер возвращается как есть
			if(appender == null){
				try {
					// Path is MODULE_HOME/logs/dirName/logFileName.logFileSuffix.
					final String fileName = Convert.concatObj(Par.MODULE_HOME, File.separator, "logs", File.separator, dirName, File.separator, logFileName, ".", logFileSuffix);
					File file = new File(fileName);
					FileTools.createFolder(file.getParentFile());				
					PatternLayout patternLayout = new PatternLayout(msgPattern);
					// Rolls daily; the closed file gets ".yyyy-MM-dd" appended.
					appender = new DailyRollingFileAppender(patternLayout, fileName, "'.'yyyy-MM-dd");
					appender.setName(logFileName);
					result.addAppender(appender);
					// The level is set only when the appender is first created. Later calls with
					// another level leave it unchanged.
					result.setLevel(level);
				} catch (Exception e) {
					// On any failure the shared logger is returned instead.
					result = LogWriter.l;
					LogWriter.l.error("err", e);
				}
			}
			return result;
		}
	}
}
