package com.bellalix.account;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The bhawk database of the tests: loads the schema and reads rows back. */
class TestDatabase {
  static final String URL = "jdbc:mariadb://localhost:3306/bhawk";
  static final String USER = "bhawk";
  static final String PASSWORD = "bhawk";
  /**
   * One pool shared by all tests, outside any servlet.
   */
  static final ConnectionPool POOL = new ConnectionPool(URL);

  /** Drops and creates the tables of src/main/sql/schema.sql. */
  static void loadSchema() throws Exception {
    String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), "UTF-8");
    Connection con = POOL.getConnection(USER, PASSWORD);
    try (Statement statement = con.createStatement()) {
      // "--" lines are removed, then the text is split at ";". A ";" inside a statement would
      // split it.
      for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
        if (sql.trim().length() > 0) {
          statement.execute(sql);
        }
      }
    } finally {
      // Released, not closed, so later calls reuse it.
      POOL.release(con);
    }
  }

  /** Returns the first column of the query's first row as a string. */
  static String query(String sql) throws SQLException {
    Connection con = POOL.getConnection(USER, PASSWORD);
    try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
      // null when the query returns no row.
      return rs.next() ? rs.getString(1) : null;
    } finally {
      POOL.release(con);
    }
  }
}
