package org.cyberix.qms.service.cronjobs;

import java.util.Collection;

import org.cyberix.qms.db.engine.QueueStorage;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.memory.UpdateQueue;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Класс для просталвения джоба, которая будет проталкивать данные из очередей в базу данных
 */
public class DBPushJob implements Job {

    /**
     * пушим данные в бд
     *
     * @param jobExecutionContext контекст джоба
     * @throws JobExecutionException в случае невозможности исполнения
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap dataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // Expects an UpdateQueue under the key "queue"; without it the next call throws
        // NullPointerException.
        UpdateQueue queue = (UpdateQueue) dataMap.get("queue");

        Collection values = queue.getValues();
        LogWriter.l.error("Before Push data in DB");
        // getValues gives null until a minute has passed since the last push or MAX_SIZE items are
        // waiting, so many runs stop here.
        if (values == null || values.isEmpty()) return;
        LogWriter.l.error("Push data in DB");

        QueueStorage storage = queue.getStorage();
        // The values have already been removed from the queue; a failed write is only logged and
        // the values are not put back.
        ResponseObj response = storage.putMultipleValues(values);
        if (response.getCode().equals(ResponseCode.ERROR))
            LogWriter.l.error(response.getMessage());
    }
}
