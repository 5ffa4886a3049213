/*
 * Loads a properties file into itself when constructed and serves typed lookups over it, plus
 * per-pool database settings. Keys are trimmed before each lookup because getProperty is
 * overridden, and all the readers below go through it. Pool settings are found by walking
 * poolName1, poolName2 and so on until the first missing index, then reading '<poolName>.jdbc.*'
 * keys for each name. getDbPars, getHost, getUser and getPassword all repeat this same walk. A
 * missing or unreadable file fails construction with ServerCyberixException, so a constructed
 * instance always holds a loaded file.
 */
package org.cyberix.qms.db.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cyberix.qms.db.engine.DBPar;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Класс используемый для получения конфигурационных параметров из файла.
 * Создан для чтения конфигурационных параметров сервера
 */
public class ConfigManager extends Properties {

    /**
     * Used only to name the file in the messages thrown by getInt without a default.
     */
    private String configFile;

    /**
     * Конструктор
     * @param filename имя файла
     * @throws ServerCyberixException выброс исключения
     */
    public ConfigManager(String filename) throws ServerCyberixException {
        configFile = filename;
        // try-with-resources closes the stream whether load succeeds or throws.
        try (FileInputStream in = new FileInputStream(filename)) {
            this.load(in);
        } catch (FileNotFoundException e) {
            LogWriter.l.warn("file not found: ", filename );
            // A missing file gets its own message; any other read failure is logged with its cause
            // and rethrown with a generic message.
            throw  new ServerCyberixException( "file not found: ", filename);
        } catch (Exception e) {
            LogWriter.l.error("err", e);
            throw new ServerCyberixException( "read config error for file : ", filename);
        }
        LogWriter.l.info("Loading params from file: ", filename );
        // Pool passwords are masked, as ConnectionPool does.
        Properties shown = (Properties) clone();
        // The masked values go only into the clone, so getProperty on this object still returns
        // the real passwords; for example, key 'main.jdbc.password' is logged as '******'.
        for (String name : stringPropertyNames()) {
            if (name.endsWith(".jdbc.password")) {
                shown.setProperty(name, "******");
            }
        }
        LogWriter.l.info( shown );
    }

    /**
     * Возвращает коллекцию параметров для всех пулов из конфигурационного файла
     * @return коллекцию параметров DBPar
     */
    public List<DBPar> getDbPars(){
        List<DBPar> result= new ArrayList<DBPar>();
        // Pool indices start at 1 and the walk stops at the first gap, so a file with poolName2
        // but no poolName1 yields an empty list.
        int i=1;
        while(true){
            
            String poolName = getProperty("poolName"+i);
   
            if (poolName==null) {
                break;
            }            
            // Any missing jdbc key is passed on as null; nothing here checks these values.
            DBPar dbPar=new DBPar(
                    poolName,
                    getProperty(poolName + ".jdbc.dbUrl"),
                    getProperty(poolName + ".jdbc.driver"),
                    getProperty(poolName + ".jdbc.username"),
                    getProperty(poolName + ".jdbc.password"),
                    getProperty(poolName + ".jdbc.maxPoolSize"));
            result.add(dbPar);
            i++;
        }
        return result;
    }
    

    /**
     * переопределенная функция для добавления trim 
     * @param propName поисковый ключ
     * @return параметр или null
     */
    @Override
    public String getProperty(String propName) {
        if (propName != null) {
            // Only the key is trimmed, so ' port ' finds 'port'; the value is returned as stored.
            propName = propName.trim();
            return super.getProperty(propName);
        } else {
            return null;
        }
    }


    /**
     * читаем целочисленный параметр  
     * @param paramName имя 
     * @return значение
     * @throws ServerCyberixException
     */
    public int getInt(String paramName) throws ServerCyberixException {
        String value = getProperty(paramName);
        // Unlike the overload with a default, a missing key is an error here, and so is a value
        // that Integer.parseInt rejects.
        if (value == null) 
            throw new ServerCyberixException("В конфиг-файле '", configFile, "' отсутствует параметр '", paramName, "'.");
        int result=0;
        try {
            result=Integer.parseInt(value);
        } catch (Exception e) {
            throw new ServerCyberixException("В конфиг-файле '", configFile,
                    "' целочисленный параметр '", paramName, "' имеет ошибочный формат (", value, ").");
        }
        return result;
    }
    
    /**
     * читаем целочисленный параметр или значение по умолчанию
     * @param paramName имя 
     * @return значение
     */
    public int getInt(String paramName, int defaultValue) {
        int result = defaultValue;
        String value = getProperty(paramName);
        if (value != null) {
            try {
                result=Integer.parseInt(value);
            } catch (Exception e) {
                // An unparsable value such as 'abc' silently falls back to the default instead of
                // throwing.
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * читаем логический параметр
     * @param paramName имя
     * @return значение параметра
     */
    public boolean getBoolean(String paramName, boolean defaultValue){
        boolean result = defaultValue;
        String value = getProperty(paramName);
        if (value!=null) {
            // Only 'yes', in any letter case, gives true; any other present value, such as 'true'
            // or '1', gives false rather than the default.
            result = value.equalsIgnoreCase("yes");
        }        
        return result;
    }
    
    public Map<Long, String> getHost() {
    	// Maps each pool index, starting at 1, to that pool's dbUrl; a pool without a dbUrl key
    	// maps to null.
    	Map<Long, String> dbUrls = new HashMap<Long, String>();
    	long i=1;
    	while(true){
            
            String poolName = getProperty("poolName"+i);
            
            if (poolName==null) {
                break;
            }
            String dbUrl = getProperty(poolName + ".jdbc.dbUrl");
            dbUrls.put(i, dbUrl);
            i++;
        }
    	return dbUrls;
    }
    
    public Map<Long, String> getUser() {
    	// Same index walk as getHost, mapping each index to the pool's username.
    	Map<Long, String> usernames = new HashMap<Long, String>();
    	long i=1;
    	while(true){
            
            String poolName = getProperty("poolName"+i);
            
            if (poolName==null) {
                break;
            }
            String username = getProperty(poolName + ".jdbc.username");
            usernames.put(i, username);
            i++;
        }
    	return usernames;
    }
    
    public Map<Long, String> getPassword() {
    	// Same index walk, mapping each index to the pool's password as stored, without the
    	// masking used for logging.
    	Map<Long, String> passwords = new HashMap<Long, String>();
    	long i=1;
    	while(true){
            
            String poolName = getProperty("poolName"+i);
            
            if (poolName==null) {
                break;
            }
            String password = getProperty(poolName + ".jdbc.password");
            passwords.put(i, password);
            i++;
        }
    	return passwords;
    }
}
