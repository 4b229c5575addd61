package com.bellalix.account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common storage of one table's requests: parses the query string, maps its
 * parameters to the table's columns and inserts the row in a transaction.
 */
public abstract class BaseStats {

  /** Cache-busting parameters, never stored. */
  static final String[] PARAMS_TO_IGNORE = {"rand", "_date"};

  /** Key of the column every table shares: the server's time of the insert. */
  static final String DATE_KEY = "_date";

  /** Table name and the self-test statements, set by each subclass. */
  String tableName;
  String tryDatabaseConnection;
  String tryDatabaseInsert;
  String tryDatabaseDelete;

  private final ConnectionPool pool;
  private final String user;
  private final String password;

  BaseStats(ConnectionPool pool, String user, String password) {
    this.pool = pool;
    this.user = user;
    this.password = password;
  }

  /** Adds the Date column, which no table lists, to the column and sample maps. */
  static void registerColumns(Map columnNames, Map sampleValues) {
    columnNames.put(DATE_KEY, "Date");
    sampleValues.put(DATE_KEY, "now()");
  }

  /** Returns the parameter keys that have a column. */
  abstract Set getColumnNames();

  /** Returns the column of the given parameter key, or null when there is none. */
  abstract String getColumnName(String key);

  /** Returns the parameters that are never stored. */
  String[] getParamsToIgnore() {
    return PARAMS_TO_IGNORE;
  }

  /** Adds derived parameters before the row is built; nothing by default. */
  void deriveBroadband(Map params) {
  }

  /** Returns the value as it is stored. */
  String cleanValue(String value) {
    return value.trim();
  }

  /**
   * Called after the row's own insert ran; returns the statement that
   * completes the request, or null to discard it.
   */
  PreparedStatement prepareInsert(Connection con, String query, String ip, PreparedStatement insert, String sql) throws SQLException {
    return insert;
  }

  public abstract int getRequestCount();
  public abstract int getProcessedCount();
  public abstract int getSuccessCount();
  public abstract int getDiscardCount();
  public abstract int getErrorCount();
  public abstract void incrementRequestCount();
  public abstract void incrementProcessedCount();
  public abstract void incrementSuccessCount();
  public abstract void incrementDiscardCount();
  public abstract void incrementErrorCount();
  public abstract void clearCounts();

  /**
   * Stores one request.
   * @param query The URL query string.
   * @param ip The caller's address, for the log.
   * @return True when the row was stored.
   */
  boolean update(String query, String ip) {
    incrementRequestCount();
    // A query that does not parse as name/value pairs is counted as a request and a discard, and
    // is never stored.
    Map params;
    try {
      params = QueryStringParser.parseQueryString(query);
    } catch (IllegalArgumentException iae) {
      Logger.log("Problem parsing query as name/value pairs.  Discarding bad request from " + ip + ": " + query);
      incrementDiscardCount();
      return false;
    }
    // Derived parameters are added before the loop, so they are filtered and mapped to columns
    // like the ones sent.
    deriveBroadband(params);

    List ignored = Arrays.asList(getParamsToIgnore());
    List columns = new ArrayList();
    List values = new ArrayList();
    for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      // The ignore check comes before the column lookup. "_date" is both ignored and DATE_KEY, so
      // a sent _date never replaces the server's time.
      if (ignored.contains(key)) {
        continue;
      }
      String column = getColumnName(key);
      // An unknown key is left out and logged at debug level; the rest of the request is still
      // stored.
      if (column == null) {
        Logger.debug("Unknown parameter " + key + " left out of " + tableName + " from " + ip);
        continue;
      }
      columns.add(column);
      values.add(cleanValue((String)params.get(key)));
    }
    // A request with only ignored or unknown keys stores nothing. The Date column alone never
    // makes a row.
    if (columns.isEmpty()) {
      Logger.log("No columns found.  Discarding bad request from " + ip + ": " + query);
      incrementDiscardCount();
      return false;
    }
    // Date is added after the empty check and bypasses cleanValue, since its value is a Timestamp
    // and not a String.
    columns.add(getColumnName(DATE_KEY));
    values.add(new Timestamp(System.currentTimeMillis()));

    // Columns and values are bound by position, so both lists must keep the same length and order.
    // For example, Browser and Date give "insert into bhawkstats (Browser, Date) values (?, ?)".
    StringBuffer sql = new StringBuffer("insert into " + tableName + " (");
    StringBuffer marks = new StringBuffer();
    for (int i = 0; i < columns.size(); i++) {
      sql.append(i == 0 ? "" : ", ").append(columns.get(i));
      marks.append(i == 0 ? "?" : ", ?");
    }
    sql.append(") values (").append(marks).append(")");

    // From here on, each processed request ends as exactly one success, discard or error.
    incrementProcessedCount();
    Connection con = null;
    try {
      con = pool.getConnection(user, password);
      // Auto-commit is off, so the row and the statement prepareInsert returns commit or roll back
      // together.
      con.setAutoCommit(false);
      // Generated keys are requested so prepareInsert can read the new row's key from insert.
      try (PreparedStatement insert = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
        for (int i = 0; i < values.size(); i++) {
          insert.setObject(i + 1, values.get(i));
        }
        insert.executeUpdate();
        PreparedStatement next = prepareInsert(con, query, ip, insert, sql.toString());
        if (next == null) {
          // A null from prepareInsert undoes the row that was already inserted.
          con.rollback();
          incrementDiscardCount();
          return false;
        }
        // When prepareInsert returns insert itself, nothing more runs. The outer try closes it, so
        // it is never closed twice.
        if (next != insert) {
          try (next) {
            next.executeUpdate();
          }
        }
        con.commit();
        incrementSuccessCount();
        return true;
      } catch (SQLException se) {
        // Rolls back on the connection before the outer catch logs the failure and counts it.
        con.rollback();
        throw se;
      }
    } catch (SQLException se) {
      Logger.log("Could not store request from " + ip + " in " + tableName + ": " + query, se);
      incrementErrorCount();
      return false;
    } finally {
      // con is null only when getConnection threw; otherwise it always goes back to the pool, even
      // after a failure.
      if (con != null) {
        pool.release(con);
      }
    }
  }

  /**
   * Self-test: runs the table's select, insert and delete statements.
   * @return True when all three ran.
   */
  boolean testDatabase() {
    Connection con = null;
    try {
      con = pool.getConnection(user, password);
      // Auto-commit makes the insert and the delete commit one by one. update sets auto-commit
      // itself, so this state does not carry over.
      con.setAutoCommit(true);
      try (Statement statement = con.createStatement()) {
        // The result set is closed at once; the select only has to run.
        statement.executeQuery(tryDatabaseConnection).close();
        statement.executeUpdate(tryDatabaseInsert);
        statement.executeUpdate(tryDatabaseDelete);
      }
      return true;
    } catch (SQLException se) {
      Logger.log("Database self-test of " + tableName + " failed", se);
      return false;
    } finally {
      if (con != null) {
        pool.release(con);
      }
    }
  }
}
