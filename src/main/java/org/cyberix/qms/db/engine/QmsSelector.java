package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.cyberix.qms.logger.LogWriter;

/**
 *
 * Создание sql выборки и ее исполнение в отдельном потоке.
 *
 *
 */
public class QmsSelector implements Callable<Statement> {

    private String sql;

    public QmsSelector(String sql) {
        this.sql = sql;
    }

    @Override
    public Statement call() throws Exception {

        Connection connection = null;
        Statement statement = null;

        try {
            LogWriter.db.debug(sql);
            connection = ConnectionsDB.getInstance().getConnectionCnt();

            statement = connection.createStatement();
            // The ResultSet is not kept; the caller reads it from the returned statement, then
            // returns statement.getConnection() to the pool.
            statement.executeQuery(sql);
        }
        catch( Exception ex ) {
            LogWriter.db.error( ex, "Error in select" );
            LogWriter.db.error("sql = " + sql);
            // Only a failed select gives its connection back here; its error reaches the caller.
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
            throw ex;
        }

        return statement;
    }
}
