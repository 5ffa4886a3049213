/*
 * Reads and writes rows of the products table over JDBC: it looks up a product's id by name,
 * inserts a new name and loads every row. The methods that take a Connection leave it open for the
 * caller, and putProduct and getProducts report outcomes only as ResponseErrorCode values. The
 * one-argument getProductByName borrows a connection from ConnectionsDB, runs the two-argument
 * lookup and wraps the result in a ResponseObj. Ids that are found or generated are written back
 * into the passed Product.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Реализация методов добавления и получения строк в
 * таблице products
 */
public class ProductStorage  {

    /**
     * Получение id продукта по его имени
     * @param conn - соединение с БД
     * @param product - продукт, в который записывается найденный id
     * @return
     * @throws SQLException
     */
    public static ResponseErrorCode getProductByName(Connection conn, Product product) throws SQLException {
        // Invalid input is thrown here, not returned as a code as in putProduct and getProducts.
        // The wrapper below maps it to INTERNAL.
        if (product == null || product.getName() == null)
            throw new IllegalArgumentException("Illegal argument product");
        if (conn == null)
            throw new IllegalArgumentException("Illegal argument connection");

        PreparedStatement stat = null;
        ResultSet rs = null;
        // Builds SELECT id FROM products WHERE (name = ? COLLATE utf8_general_ci). The collation
        // makes the name match case-insensitive, so 'Milk' finds a row stored as 'milk'.
        String sql = String.format(
                "SELECT id FROM %s WHERE (name = ? %s); ",
                "products",
                "COLLATE utf8_general_ci");
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, product.getName());
            rs = stat.executeQuery();
            // Only the first matching row is used, and its id is written into product.
            if (rs.next()) {
                product.setId(rs.getLong(1));
                return ResponseErrorCode.NONE;
            }
            else
                return ResponseErrorCode.DB_NOT_FOUND_PRODUCT;
        }
        finally {
            // The statement and result set are closed on every path, including a thrown
            // SQLException, but the connection is not.
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Получение id продукта по его имени
     * @param product
     * @return
     */
    public static ResponseObj getProductByName(Product product) {

        Connection connection = null;
        ResponseErrorCode errorCode;
        ResponseObj response;
        try {
            // If borrowing fails, connection stays null and is still passed to returnConnectionCnt
            // in finally.
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            errorCode = getProductByName(connection, product);
            if (errorCode.equals(ResponseErrorCode.NONE)) {
                response =  new ResponseObj(ResponseCode.OK);
            }
            else {
                response = new ResponseObj(ResponseCode.ERROR, errorCode);
                response.setMessage("Failed to get product " + product.getName());
            }
        } catch (ServerCyberixException e) {
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
            response.setMessage("Failed to get connection from pool");
        } catch (SQLException e) {
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
            response.setMessage(e.getMessage());
        } catch (IllegalArgumentException ex) {
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
            response.setMessage(ex.getMessage());
        }
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        return response;
    }

    public static ResponseErrorCode putProduct(Connection conn, Product product) {
        if (product == null || product.getName() == null) {
            LogWriter.db.error("Product is null");
            return ResponseErrorCode.INTERNAL;
        }

        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }

        String sql = "INSERT INTO products (name) VALUES (?);";

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            // RETURN_GENERATED_KEYS lets the new row's id be read back and stored in product.
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stat.setString(1, product.getName());
            stat.executeUpdate();
            rs = stat.getGeneratedKeys();
            // If the driver returns no key, the insert still counts as success and product keeps
            // its previous id.
            if (rs != null && rs.next())
                product.setId(rs.getLong(1));
            return ResponseErrorCode.NONE;
        }
        catch (Exception e) {
            // Any failure, SQL or otherwise, is logged and reported as DB_COMMON rather than
            // thrown.
            LogWriter.db.error(" Error ", e);
            return ResponseErrorCode.DB_COMMON;
        }
        finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    public static ResponseErrorCode getProducts( Connection conn, Collection<Product> products ) {

        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }

        Statement    statement = null;
        ResultSet resultSet = null;
        ResponseErrorCode retCode = ResponseErrorCode.NONE;

        String sql = "SELECT id, name FROM products";
        try {
            statement = conn.createStatement();

            resultSet = statement.executeQuery( sql );

            // The first next() tells an empty table (DB_NOT_FOUND_PRODUCT) from one with rows. The
            // loop then reuses that flag so the first row is not skipped.
            boolean hasNext = resultSet.next();
            if (!hasNext)
                retCode = ResponseErrorCode.DB_NOT_FOUND_PRODUCT;
            else {
                Product product;
                while (hasNext) {
                    product = new Product(resultSet.getLong(1),
                                        resultSet.getString(2)
                                        );
                    // Rows are appended to the caller's collection without clearing it. If a later
                    // row fails, the rows already added stay and the code becomes DB_COMMON.
                    products.add(product);
                    hasNext = resultSet.next();
                }
            }
        }
        catch (Exception e) {
            LogWriter.db.error(" Error ", e);
            retCode = ResponseErrorCode.DB_COMMON;
        }
        finally {
            DBUtils.closeSql(statement, resultSet);
        }
        return retCode;
    }
}
