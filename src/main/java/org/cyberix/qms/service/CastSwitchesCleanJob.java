/*
 * A Quartz job that goes through every device in Par.DEVICES and flushes stale cast switches to
 * the database. For each item, under the item's own monitor, it deserializes the cast switch list.
 * Every switch whose collection began before now minus the maximum aggregation time is passed to
 * registerCastSwitch and then removed. The shortened list is serialized back into the item.
 * registerCastSwitch writes each aggregated counter value through a new DataCollector and then
 * registers the switch itself. Database errors are logged and never thrown.
 */
package org.cyberix.qms.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.db.engine.DataCollector;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Задание очистки кастсвитчей, начало сбора которых старше максимального времени агрегации
 *
 */
public class CastSwitchesCleanJob implements Job
{

    @Override
    public void execute( final JobExecutionContext jec ) throws JobExecutionException
    {
        // Cutoff for stale switches. For example, if now is 10,000,000 ms and the max aggregation
        // time is 3,600,000 ms, the cutoff is 6,400,000. A switch that began at 6,000,000 is
        // flushed, and one that began at 7,000,000 is kept.
        final long lastValidTime = CalendarTools.getCurrentDate().getTime() - QmsCounters.getInstance().getMaxAggregationTime();

        for ( final CPEItem item : Par.DEVICES.values() ) {

            synchronized ( item ) {

                byte[] switchesData = item.getCastSwitchData();

                // Resolved once per device and passed to registerCastSwitch, where it selects the
                // matching server counter.
                final DeviceType deviceType = DeviceType.getTypeByProductName( item.getDeviceType() );
                
                try {
                    
                    // This continue still runs the finally block, which writes the same null back.
                    if (switchesData == null) {
                        continue;
                    }

                    // The list is a copy. Removals reach the item only through the reserialization
                    // and the finally write below.
                    final ArrayList<CPECastSwitch> castSwitches = SerializationUtils.deserialize( switchesData );

                    for ( final Iterator<CPECastSwitch> i = castSwitches.iterator(); i.hasNext(); ) {

                        final CPECastSwitch castSwitch = i.next();

                        // Each switch is written to the database before it is removed from the
                        // list.
                        if ( castSwitch.getServerTimeBeginCollection() < lastValidTime ) {
                            registerCastSwitch( castSwitch, item.getDbId(), deviceType );
                            i.remove();
                        }
                    }

                    // If any step above throws, switchesData still holds the original bytes, so
                    // the finally block restores the list that was read at the start.
                    switchesData = SerializationUtils.serialize( castSwitches );
                    
                } catch ( final Exception ex ) {
                    LogWriter.l.error( ex );
                } finally {
                    item.setCastSwitchData( switchesData );
                }
            }
        }
    }

    /**
     * For each aggregated counter, looks up its Counter by id and then the ServerCounter by name,
     * device type and protocol. It builds a ValueDBL with the switch times, cast, channel and
     * aggregated value, and stores it. The switch itself is registered after the loop. A lookup or
     * aggregation failure skips only that counter.
     */
    private void registerCastSwitch( final CPECastSwitch castSwitch, final long devId, final DeviceType deviceType )
    {

        final DataCollector dataCollector = new DataCollector();

        dataCollector.setDeviceId( devId );

        for ( final CPEAgrCounter agrCounter : castSwitch.getAgrCounters() ) {

            final ServerCounter serverCounter;
            try {
                // Throws IllegalArgumentException for an id below 1 and NoSuchElementException for
                // an unknown id. The catch below handles both.
                final Counter counter = MemoryDataSelector.getCounter( agrCounter.getCounterId() );
                serverCounter = QmsCounters.getInstance().getCounter( counter.getName(), deviceType, counter.getProtocolType() );

            } catch ( final Exception ex ) {
                LogWriter.qms.error( ex );
                continue;
            }

            final ValueDBL value = new ValueDBL( new Date( castSwitch.getTimeStart() ), new Date( castSwitch.getTimeEnd() ) );

            value.setServerTime( new Date( castSwitch.getServerTimeBeginCollection() ) );
            value.setCastId( castSwitch.getCastId() );
            value.setChannel( castSwitch.getChannel() );
            value.setProtocolType( serverCounter.getProtocolType() );
            value.setCounterId( agrCounter.getCounterId() );
            
            try {
                // The server counter's aggregation type decides how the collected samples are
                // reduced to one value. An IllegalArgumentException skips this counter.
                value.setValue( agrCounter.getAgrData( serverCounter.getAggregationType() ) );
            } catch ( final IllegalArgumentException ex ) {
                LogWriter.qms.error( ex.getMessage() );
                continue;
            }
            
            putCounterValue( value, dataCollector );
        }

        // Registered even if every counter was skipped above.
        final CastSwitch cast = new CastSwitch( castSwitch.getCastId(), castSwitch.getChannel(), new Date( castSwitch.getTimeStart() ), new Date(
                castSwitch.getTimeEnd() ) );

        final ResponseObj response = dataCollector.registerCastSwitch( cast );

        if ( !response.getCode().equals( ResponseCode.OK ) ) {
            LogWriter.db.error( response.getFullMessage() );
        }
    }

    /**
     * Logs a non-OK response to the db log instead of throwing, so the remaining counters are
     * still written.
     */
    private void putCounterValue( final ValueDBL value, final DataCollector dataCollector )
    {
        final ResponseObj response = dataCollector.putCounterValue( value );

        if ( !response.getCode().equals( ResponseCode.OK ) ) {
            LogWriter.db.error( response.getFullMessage() );
        }
    }
}
