package com.bellalix.account;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Keeps the database connections between requests, so each request reuses
 * an idle one instead of opening its own.
 */
public class ConnectionPool {
  private final String jdbcUrl;
  private final LinkedList idle = new LinkedList();

  ConnectionPool(String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
  }

  /** Hands out an idle, valid connection, or opens a new one. */
  Connection getConnection(String user, String password) throws SQLException {
    synchronized (idle) {
      while (!idle.isEmpty()) {
        Connection con = (Connection)idle.removeFirst();
        // isValid waits up to two seconds. A dead connection is closed and the next idle one is
        // tried.
        if (con.isValid(2)) {
          return con;
        }
        con.close();
      }
    }
    // Opens outside the lock, so a slow connect does not block release. Idle connections are
    // handed out whatever user opened them.
    return DriverManager.getConnection(jdbcUrl, user, password);
  }

  /** Keeps the connection for the next caller. */
  void release(Connection con) {
    synchronized (idle) {
      idle.addLast(con);
    }
  }

  /** Closes the idle connections, when the servlet is destroyed. */
  void close() {
    synchronized (idle) {
      while (!idle.isEmpty()) {
        try {
          ((Connection)idle.removeFirst()).close();
        } catch (SQLException se) {
          Logger.log("Could not close a pooled connection", se);
        }
      }
    }
  }
}
