package org.cyberix.qms.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.CastPopularity;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Group;

/**
 * Static lookups over the in-memory tables in Par. Lookups by key read the map directly; lookups
 * by id or name scan every entry and return the first match. A missing entry raises
 * NoSuchElementException, never null.
 */
public final class MemoryDataSelector {

    /**
     * Возвращает информацию о конкретном устройстве.
     * <p/>
     * @param mac MAC-адрес искомого устройства.
     * @return информация об устройстве.
     * <p/>
     * @throws IllegalArgumentException Неверно переданы параметры.
     * @throws NoSuchElementException Отсутствует такой ключ в контейнере
     * @throws ServerCyberixException Ошибка десериализации данных
     */
    public static ArrayList<CPEData> getDeviceData( final String mac ) throws ServerCyberixException
    {
        if ( mac == null || mac.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument mac adress" );
        }

        final byte[] deviceData = Par.CPEData.get( mac );

        if ( deviceData == null ) {
            
            throw new NoSuchElementException( "No memory data for key: " + mac
                    + "', not exists in Par.CPEData" );
        }

        // The list is rebuilt from the stored bytes. Changes to it reach Par.CPEData only when it
        // is serialized and written back, as CleanMemoryJob does.
        return SerializationUtils.deserialize( deviceData );
    }

    /**
     * Возвращает статистику по текущим кастам.
     * <p/>
     * @param date дата сбора информации по кастам.
     * @return статистика на заданное время.
     */
    public static ArrayList<CastPopularity> getCastPopularity( final Date date )
    {
        final ArrayList<CastPopularity> castStats = new ArrayList<CastPopularity>( Par.CASTS.size() );

        final Enumeration<Cast> casts = Par.CASTS.elements();

        while ( casts.hasMoreElements() ) {

            final Cast cast = casts.nextElement();

            // resetCounter is called on every cast each time this runs, so this is not a read-only
            // query.
            final CastPopularity castPopularity = new CastPopularity( date, cast.getId(), cast.resetCounter(), cast.getType() );

            castStats.add( castPopularity );
        }

        return castStats;
    }

    /**
     * Поиск счетчика таблице
     * <p/>
     * @param counterId id
     * @return Counter
     * <p/>
     * @throws IllegalArgumentException В случае неверно переданных параметров
     * @throws NoSuchElementException В случае, если искомый счетчик отсуствует
     * в глобальном объекте
     */
    public static Counter getCounter( final long counterId )
    {
        // Ids start at 1; 0 and negative values are rejected before the scan.
        if ( counterId < 1 ) {
            throw new IllegalArgumentException( "Illegal argument counter id" );
        }

        for ( Counter counter : Par.COUNTERS ) {

            if ( counter.getId() == counterId ) {
                return counter;
            }
        }

        throw new NoSuchElementException( "Illegal counter id: " + counterId
                + ", not exists in Par.COUNTERS" );
    }

    /**
     * @param counterName имя счетчка
     * @param productId идентификатор продукта
     * @param protocolType тип протокола
     * @return Counter
     * <p/>
     * @throws IllegalArgumentException В случае неверно переданных параметров
     * @throws NoSuchElementException В случае, если искомый счетчик отсуствует
     * в глобальном контейнере
     */
    public static Counter getCounter( final String counterName, final long productId, final ProtocolType protocolType )
    {
        if ( counterName == null || counterName.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument counterName" );
        }
        if ( productId < 1 ) {
            throw new IllegalArgumentException( "Illegal argument productId" );
        }
        if ( protocolType == null ) {
            // A null protocol type raises NullPointerException, not the IllegalArgumentException
            // used by the other checks.
            throw new NullPointerException( String.format( "Parameter '%s' is null\t", "protocol" ) );
        }

        for ( final Counter counter : Par.COUNTERS ) {

            // Name, product and protocol must all match. If the table holds duplicates, the first
            // one found is returned.
            if ( counter.getName().equals( counterName ) && counter.getProductId() == productId
                    && counter.getProtocolType().equals( protocolType ) ) {
                return counter;
            }
        }

        throw new NoSuchElementException( "Illegal counter with name '" + counterName + "' and product id "
                + productId + ", not exists in Par.COUNTERS" );
    }

    /**
     * Возвращает список счетчиков по идентификатору продукта.
     * <p/>
     * @param productId идентификатор продукта
     * @return список счетчиков
     * <p/>
     * @throws IllegalArgumentException В случае неверно переданных параметров
     * @throws NoSuchElementException В случае, если искомый счетчик отсуствует
     * в глобальном объекте счетчики
     */
    public static ArrayList<Counter> getCounters( final long productId )
    {
        if ( productId < 1 ) {
            throw new IllegalArgumentException( String.format( "Illegal parameter '%s'\t", "productId" ) );
        }

        final ArrayList<Counter> counters = new ArrayList<Counter>();

        for ( final Counter counter : Par.COUNTERS ) {

            if ( counter.getProductId() == productId ) {
                counters.add( counter );
            }
        }

        // An empty result is reported as an exception, so callers never receive an empty list.
        if ( counters.isEmpty() ) {
            throw new NoSuchElementException( "No such counters with product id " + productId
                    + ", not exists in Par.COUNTERS" );
        }

        return counters;
    }

    /**
     * Определяет идентификатор продукта по его названию.
     * <p/>
     * @param productName имя устройства
     * @return id продукта.
     * <p/>
     * @throws IllegalArgumentException В случае неверно переданных параметров
     * @throws NoSuchElementException В случае, если искомый продукт отсуствует
     * в глобальном объекте
     */
    public static long getProductId( final String productName )
    {
        if ( productName == null || productName.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument product name" );
        }

        final Long productId = Par.PRODUCTS.get( productName );

        if ( productId == null ) {
            throw new NoSuchElementException( "Illegal product name: '" + productName
                    + "', not exists in Par.PRODUCT" );
        }

        // Unboxed only after the null check above.
        return productId;
    }

    /**
     * Возвращает информацию о группе по ее идентификатору.
     * <p/>
     * @param groupId id группы.
     * @return информация о группе.
     * <p/>
     * @throws IllegalArgumentException Неверно переданы параметры.
     * @throws NoSuchElementException В случае, если искомая группа отсуствует в
     * глобальном объекте.
     */
    public static Group getGroup( final long groupId )
    {
        // Unlike the other ids, group id 0 is accepted; only negative values are rejected.
        if ( groupId < 0 ) {
            throw new IllegalArgumentException( "Illegal argument group id" );
        }

        final Group group = Par.GROUPS.get( groupId );

        if ( group == null ) {
            throw new NoSuchElementException( "Illegal group id: " + groupId
                    + ", not exists in Par.GROUPS" );
        }

        return group;
    }

    /**
     * Возвращает информацию о группе по ее названию.
     * <p/>
     * @param groupName имя группы
     * @return информация о группе.
     * <p/>
     * @throws IllegalArgumentException Переданы неверные параметры
     * @throws NoSuchElementException В случае, если искомая группа отсуствует в
     * глобальном объекте
     */
    public static Group getGroup( final String groupName )
    {
        if ( groupName == null || groupName.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument groupName" );
        }

        // Names are compared exactly, and the first group with that name is returned.
        for ( final Group group : Par.GROUPS.values() ) {

            if ( group.getName().equals( groupName ) ) {
                return group;
            }
        }

        throw new NoSuchElementException( "Illegal groupName: " + groupName
                + ", not exists in Par.GROUPS" );
    }

    /**
     * Возвращает информацию о касте по его name
     * <p/>
     * @param castName name касты
     * @return информация о касте
     * <p/>
     * @throws IllegalArgumentException Переданы неверные параметры
     * @throws NoSuchElementException В случае отсутствия искомой касты в
     * контейнере
     */
    public static Cast getCast( final String castName )
    {
        if ( castName == null || castName.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument cast name" );
        }

        // CASTS is keyed by name, so this is a direct lookup; getCast(long) has to scan every
        // value instead.
        final Cast cast = Par.CASTS.get( castName );

        if ( cast == null ) {
            throw new NoSuchElementException( "Illegal cast name '" + castName
                    + "', not exists in Par.CASTS" );
        }

        return cast;
    }

    /**
     * Возвращает информацию о касте по его id
     * <p/>
     * @param castId id касты
     * @return информация о касте
     * <p/>
     * @throws IllegalArgumentException Переданы неверные параметры
     * @throws NoSuchElementException В случае отсутствия искомой касты в
     * контейнере
     */
    public static Cast getCast( final long castId )
    {
        if ( castId < 1 ) {
            throw new IllegalArgumentException( "Illegal argument castId" );
        }

        for ( final Cast cast : Par.CASTS.values() ) {

            if ( cast.getId() == castId ) {
                return cast;
            }
        }

        throw new NoSuchElementException( "Illegal cast id " + castId + ", not exists in Par.CASTS" );
    }

    /**
     * Возвращает информацию о устройстве
     * <p/>
     * @param key идентификатор (mac, serial)
     * @return информация об устройстве
     * <p/>
     * @throws IllegalArgumentException В случае неверно переданных параметров.
     * @throws NoSuchElementException В случае, если устройство не найдено
     */
    public static CPEItem getCPEItem( final String key )
    {
        if ( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "Illegal argument device key" );
        }

        final CPEItem deviceItem = Par.DEVICES.get( key );

        if ( deviceItem == null ) {
            throw new NoSuchElementException( "Illegal device key '" + key
                    + "', not exists in Par.DEVICES" );
        }

        return deviceItem;
    }

    /**
     * Возвращает информацию о кастсвитчах
     * <p/>
     * @param mac ключ устройства
     * @return список кастсвитчей для указанного устройства
     * <p/>
     * @throws NoSuchElementException Не удалось найти устройство или данные о кастсвитчах.
     */
    public static ArrayList<CPECastSwitch> getCastSwitchesFromDevice( final String mac ) 
        throws ServerCyberixException
    {
        // A null or empty MAC gives IllegalArgumentException, and an unknown device gives
        // NoSuchElementException; both come from getCPEItem.
        final CPEItem cpeData = getCPEItem( mac );

        final byte[] switchesData = cpeData.getCastSwitchData();
        
        // A known device with no cast switch data also gives NoSuchElementException.
        if (switchesData == null) {
            throw new NoSuchElementException( "No memory cast switch info on item '" + mac + "'" );
        }

        // Changes to this list are stored only after it is serialized and passed to
        // setCastSwitchData, as CastSwitchesCleanJob does.
        return SerializationUtils.deserialize( switchesData );
    }
}
