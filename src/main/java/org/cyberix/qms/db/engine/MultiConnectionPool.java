/*
 * Holds named JDBC connection pools, one ConnectionPool per DBPar entry, keyed by pool name.
 * Callers borrow with getConnection(name) and give the connection back with returnConnection using
 * the same name. Borrowing from an unknown name throws, while returning to an unknown name closes
 * the connection. destroy closes every pool in the map.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.Convert;

/**
 * Набор пулов коннектов к бд, доступных по имени пула
 */
public class MultiConnectionPool {
    // пулы
	private Map<String, ConnectionPool> pools;

	public MultiConnectionPool( List<DBPar> params ) throws Exception {
		init(params);
	}
	/**
	 *
	 * @param params - набор параметров для подключения
	 *                  нескольких пулов
	 *
	 * @throws Exception
	 */
	public void init( List<DBPar> params ) throws Exception {
		// Each init builds a new map that replaces the old one. A later DBPar with a repeated pool
		// name overwrites the earlier entry.
		pools = new HashMap<>();
		for( DBPar p : params ) {
			ConnectionPool pool = new ConnectionPool(p);

			pools.put(p.getPoolName(), pool);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, ConnectionPool> getPools() { return pools; }

	public Connection getConnection(String poolName)
			throws ServerCyberixException {

		if( pools.containsKey(poolName) ) {
			Connection con;
			// pool is declared outside the try so the error message can include it.
			ConnectionPool pool = null;

			try {
                pool = pools.get(poolName);
                con = pool.getConnection();
            }
            catch( Exception e ) {
                LogWriter.db.error(e,
                        "Get Connection error. dbName = " , poolName);
                throw new ServerCyberixException(e,
                        "Ошибка связи с Базой Данных '", poolName, "/", pool, "' :"
                        , e.getMessage()
                );
            }

            // A null from the pool is turned into a coded exception, so callers never receive a
            // null connection.
            if( con == null ) {
				LogWriter.db.error(null
						, "Get Connection error. dbName = " , poolName );

                throw new ServerCyberixException(3000,
						"Отсутствует связь с Базой Данных '", poolName, "/", pool, "'"
				);
			}
			return con;
		}
		else {
			String str = Convert.concatObj(
					"Отсутствует пул коннектов к БД с именем '"
					, poolName
					, "'. Возможно, не прописан в конфигурации сервера."
			);
			LogWriter.db.error( str );
			throw new ServerCyberixException(str);
		}
	}

	public void returnConnection( String poolName, Connection con ) {
		try {
			if( pools.containsKey(poolName) ) {

				ConnectionPool pool = pools.get(poolName);

				pool.returnConnection(con);
			}
			else {
				LogWriter.db.error(null
						, "Unknow name for ConnectionPool = "
						, poolName, ". Unknow connection. Close." );

				// A connection with no matching pool is closed, since there is no pool to give it
				// back to.
				closeConnection(con);
			}
		}
		catch( Exception e ) {
			// Failures are only logged, so this method never throws and can sit in finally blocks.
			LogWriter.db.error(e, "Error. pool = ", pools );
		}
	}

	/**
	 * Always returns text: the pool's info, a missing-pool notice or an error notice.
	 */
	public String getConnectionsInfo( String poolName ) {
		String result;
		try {
			if( pools.containsKey(poolName) ) {
				ConnectionPool pool = pools.get(poolName);
				result = pool.getInfo().toString();
			}
			else
				result = "No pool with name " + poolName;
		}
		catch( Exception e ) {
			result = "Error. pool = "+poolName;
			LogWriter.db.error(e, result );
		}
		return result;
	}

	public void destroy() {
		LogWriter.db.debug("Start");

		// Each pool's name and size are logged just before that pool is closed.
		for( ConnectionPool pool : pools.values() ) {
            LogWriter.db.info("--- Close DB = "
                    ,pool.getName()
                    ,", Size = ", pool.getSize()
            );
			pool.close();
		}
		LogWriter.db.debug("Finish");
	}

	public ConnectionPool getConnectionPool( String name ) {
		return pools.get(name);
	}

	public Set<String> getPoolNames() { return pools.keySet(); }
	/**
	 * Close
	 *
	 * @param con
	 */
	public static void closeConnection( Connection con ) {
		try {
			con.close();
		}
		catch( Exception e ) {
			LogWriter.l.error( "Close connection error.", e );
		}
	}
}
