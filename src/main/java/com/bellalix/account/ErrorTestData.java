package com.bellalix.account;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Safe substitute for ErrorData for testing the whole system.  The sample
 * data has the "page" set to "testdata" and the error line set to 999999, so
 * test rows can be found and deleted again.  This allows the same HTTP
 * queries as posted by test clients to be processed and the return value
 * verified.
 * Note that success does not guarantee error is actually stored.  However,
 * if an error is returned, that is just as verified a condition as a success
 * return since it shows the whole system is functioning.
 */
public class ErrorTestData extends BaseStats {
  static final HashMap columnNames = new HashMap();
  static final HashMap sampleValues = new HashMap();
  static final String deleteQuery = "delete from browsererrors where page = 'testdata'";
  static final String selectQuery =
    "select errorstr from browsererrors where Errorline = 999999";
  static final String insertQuery;
  static final String emptyString = "";
  static final String defaultTableName = "browsererrors";

  // Stats global to the whole servlet
  static int errorCount;
  static int discardCount;
  static int successCount;
  static int processedCount;
  static int requestCount;

  static {
    // Define the column names (key) and the sample default values (data)
    columnNames.put("et", "Errortype"); sampleValues.put("et", "'JS'");
    columnNames.put("es", "Errorstr"); sampleValues.put("es", "'Null Pointer'");
    columnNames.put("ef", "Errorfile"); sampleValues.put("ef", "'foo.js'");
    columnNames.put("el", "Errorline"); sampleValues.put("el", "999999");
    columnNames.put("p", "Page"); sampleValues.put("p", "'testdata'");
    columnNames.put("u", "UserID"); sampleValues.put("u", "'joerandom'");
    columnNames.put("s", "SessionID"); sampleValues.put("s", "'ABC123'");
    columnNames.put("ua", "UserAgent"); sampleValues.put("ua", "'Mozilla/4.0 (U)'");
    columnNames.put("uds1", "ExtraString1"); sampleValues.put("uds1", "'Extra one'");
    columnNames.put("uds2", "ExtraString2"); sampleValues.put("uds2", "'Extra two'");
    columnNames.put("uds3", "ExtraString3"); sampleValues.put("uds3", "'Extra three'");
    columnNames.put("uds4", "ExtraString4"); sampleValues.put("uds4", "'Extra four'");
    columnNames.put("uds5", "ExtraString5"); sampleValues.put("uds5", "'Extra five'");
    columnNames.put("udi1", "ExtraInt1"); sampleValues.put("udi1", "10");
    columnNames.put("udi2", "ExtraInt2"); sampleValues.put("udi2", "20");
    columnNames.put("udi3", "ExtraInt3"); sampleValues.put("udi3", "30");
    columnNames.put("udd1", "ExtraDouble1"); sampleValues.put("udd1", "1.1");
    columnNames.put("udd2", "ExtraDouble2"); sampleValues.put("udd2", "2.2");
    columnNames.put("udd3", "ExtraDouble3"); sampleValues.put("udd3", "3.3");

    columnNames.put("ev", "ErrorVer"); sampleValues.put("ev", "999");
    
    columnNames.put("acct", "AccountID"); sampleValues.put("acct", "'sampleco'");
    columnNames.put("sid", "SiteID"); sampleValues.put("sid", "'sidx'");

    BaseStats.registerColumns(columnNames, sampleValues);
    
    // Build an appropriate insert query string from the column names
    StringBuffer columns = new StringBuffer();
    StringBuffer values = new StringBuffer();
    for (Iterator i = columnNames.keySet().iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      String col = (String)columnNames.get(key);
      Object val = sampleValues.get(key);
      columns.append(col);
      values.append(val);
      if (i.hasNext()) {
        columns.append(", ");
        values.append(", ");
      }
    }
    insertQuery = "insert into browsererrors (" + columns + ") values (" + values + ")";
  }

  @Override
  public void clearCounts() {
    errorCount = 0;
    discardCount = 0;
    successCount = 0;
    processedCount = 0;
    requestCount = 0;
  }

  @Override
  public int getErrorCount() {
    return errorCount;
  }

  @Override
  public int getDiscardCount() {
    return discardCount;
  }

  @Override
  public int getSuccessCount() {
    return successCount;
  }

  @Override
  public int getProcessedCount() {
    return processedCount;
  }

  @Override
  public int getRequestCount() {
    return requestCount;
  }

  @Override
  public void incrementErrorCount() {
    errorCount++;
  }

  @Override
  public void incrementDiscardCount() {
    discardCount++;
  }

  @Override
  public void incrementSuccessCount() {
    successCount++;
  }

  @Override
  public void incrementProcessedCount() {
    processedCount++;
  }

  @Override
  public void incrementRequestCount() {
    requestCount++;
  }

  /**
   * Returns a Set containing the key names of all columnNames key-value pairs.
   * @return Set of defined columnNames names.
   */
  @Override
  Set getColumnNames() {
    return columnNames.keySet();
  }

  /**
   * Helper method to map short-form names to the database column names it
   * represents.  Returns null if no column is defined for the key.
   */
  @Override
  String getColumnName(String key) {
    return (String)columnNames.get(key);
  }

  ErrorTestData(ConnectionPool pool, String user, String pswd) {
    super(pool, user, pswd);

    tableName = defaultTableName;
    
    // Set up the SQL queries we'll use.
    tryDatabaseConnection = selectQuery;
    tryDatabaseInsert = insertQuery;
    tryDatabaseDelete = deleteQuery;
  }
}
