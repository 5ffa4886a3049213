/*
 * A Quartz job that trims each device's counter data in Par.CPEData. For every device in
 * Par.DEVICES, while holding the device's lock object, it deserializes the list and removes
 * entries from the front. An entry is removed while it is older than MEMORY_SAVE_TIME or while the
 * whole list is at least RAMCounter's average memory. The first entry that meets neither test
 * stops the scan, and the list is then serialized back. A device with no stored data raises
 * NoSuchElementException, which is ignored.
 */
package org.cyberix.qms.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.SizeOfAgent;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Класс для регулярного удаление данных счетчиков из памяти сервера 
 * 
 */
public class CleanMemoryJob implements Job
{
    @Override
    public void execute( final JobExecutionContext jec ) throws JobExecutionException
    {
        for ( final CPEItem item : Par.DEVICES.values() ) {

            synchronized ( item.getLockObject() ) {

                try {

                    // Throws NoSuchElementException when the MAC has no entry, and that case is
                    // skipped silently.
                    final ArrayList<CPEData> dataAsList = MemoryDataSelector.getDeviceData( item.getDeviceMac() );

                    if ( dataAsList != null && !dataAsList.isEmpty() ) {

                        final long maxMemory = RAMCounter.getInstance().getAverageMemory();

                        // Время сохранения данных, разница между текущим временем
                        // и MEMORY_SAVE_TIME (миллисекунды).
                        final long oldestTime = CalendarTools.getCurrentDate().getTime() - Par.MEMORY_SAVE_TIME;

                        Iterator<CPEData> it = dataAsList.iterator();

                        while ( it.hasNext() ) {

                            final CPEData removingData = it.next();

                            // The size is measured again on the remaining list for each entry, and
                            // only leading entries can be removed. For example, with server times
                            // [1, 2, 9], a cutoff of 5 and a size under the limit, the entries 1
                            // and 2 are removed, 9 stops the loop, and nothing after 9 is checked.
                            if ( removingData.getServerTime() < oldestTime
                                    || SizeOfAgent.fullSizeOf( dataAsList ) >= maxMemory ) {
                                it.remove();
                            } else {
                                break;
                            }
                        }
                        
                        // The list is written back even if nothing was removed.
                        Par.CPEData.replace( item.getDeviceMac(), SerializationUtils.serialize( dataAsList ) );
                    }

                } catch ( final NoSuchElementException ex ) {
                    // Не можем почистить, ничего не можем сделать
                } catch ( final ServerCyberixException ex ) {
                    LogWriter.l.error( ex, "Failed to serialize cpe data" );
                } catch ( final Exception ex ) {
                    LogWriter.l.error( ex );
                }
            }
        }
    }
}
