package org.cyberix.qms.db.engine;

import java.util.Collection;

import org.cyberix.qms.responce.ResponseErrorCode;
import org.json.simple.JSONObject;

/**
 * Интерфейс для чтения из базы, для последующей записи в CSV файл
 */
public interface ValueReader {

    public ResponseErrorCode initReading();

    public Collection<String> getHeader();

    public long getStrCount();

    public Collection<String> getValuesStr();

    boolean createCsvFile(String filename);

    public JSONObject getValuesAsJSON();

}
