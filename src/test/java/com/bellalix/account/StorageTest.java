/*
 * Calls each table's update and testDatabase directly on a freshly loaded test schema, then reads
 * the stored rows back with SQL. It covers aliases, trimming, derived columns, the result detail
 * rows, and how discards, errors and rollbacks are counted.
 */
package com.bellalix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The four tables store what they are sent, as the servlet hands it on. */
public class StorageTest {
  static final String IP = "127.0.0.1";

  @Before
  public void setUp() throws Exception {
    TestDatabase.loadSchema();
  }

  @After
  public void tearDown() {
    // retSecretKey is a shared static, so it is reset to keep a set key from reaching other tests.
    Stats.retSecretKey = null;
  }

  @Test
  public void bhawkStatsStoresRowWithAliasesAndBroadband() throws Exception {
    BhawkStats stats = new BhawkStats(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    // rand and _date are ignored and nosuch is left out; "%20German+" decodes to " German " and is
    // stored trimmed.
    assertTrue(stats.update("brow=Firefox&vm=120&beta=1&lang=%20German+&bhsp=70000&rand=42&_date=1999-01-01&nosuch=1", IP));
    assertEquals("Firefox 120 1 German 1 70000",
        TestDatabase.query("select concat_ws(' ', Browser, Majorver, Beta, Lang, Broadband, ConnectionSpeed) from bhawkstats"));
    // Date holds the server's time of the insert, not the _date that was sent.
    assertEquals("1", TestDatabase.query("select count(*) from bhawkstats where Date > '2000-01-01'"));
  }

  @Test
  public void errorTestDataStoresRow() throws Exception {
    ErrorTestData errors = new ErrorTestData(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    assertTrue(errors.update("et=JS&es=x+is+undefined&el=12&p=index.html&acct=acme", IP));
    assertEquals("JS x is undefined 12 index.html acme",
        TestDatabase.query("select concat_ws(' ', Errortype, Errorstr, Errorline, Page, AccountID) from browsererrors"));
  }

  @Test
  public void pageTrackingStoresRow() throws Exception {
    PageTrackingTable plt = new PageTrackingTable(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    assertTrue(plt.update("intra=250&latency=40&hittype=Click&p=home&udd1=1.5", IP));
    assertEquals("250 40 Click home 1.5",
        TestDatabase.query("select concat_ws(' ', Intra, Latency, Hittype, Page, ExtraDouble1) from bhawkplt"));
  }

  @Test
  public void resultSummaryStoresSummaryAndDetails() throws Exception {
    ResultSummary ret = new ResultSummary(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    // Comma lists give one detail row per test id, with result codes 0 for pass, 1 fail, 2 warn, 3
    // info and 4 supp.
    assertTrue(ret.update("test=login.html&pc=2&fc=1&acct=acme&pass=t1,t2&fail=t3&warn=t4&info=t5&supp=t6", IP));
    String runId = TestDatabase.query("select RunID from retsummary where TestFileName = 'login.html' and PassCount = 2");
    assertEquals("t1:0 t2:0 t3:1 t4:2 t5:3 t6:4", TestDatabase.query(
        "select group_concat(testid, ':', resultcode order by testid separator ' ') from retdetail where runid = " + runId));
  }

  @Test
  public void resultSummaryWithWrongKeyOrNoTestsStoresNothing() throws Exception {
    ResultSummary ret = new ResultSummary(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    ret.clearCounts();
    Stats.retSecretKey = "s3cret";
    // In order: a wrong key, no key, and the right key with an empty pass list are each discarded.
    assertFalse(ret.update("test=a.html&pass=t1&key=wrong", IP));
    assertFalse(ret.update("test=a.html&pass=t1", IP));
    assertFalse(ret.update("test=a.html&pass=&key=s3cret", IP));
    assertEquals("0", TestDatabase.query("select (select count(*) from retsummary) + (select count(*) from retdetail)"));
    assertEquals(3, ret.getDiscardCount());
    // With the right key and one test, exactly one detail row is stored.
    assertTrue(ret.update("test=a.html&pass=t1&key=s3cret", IP));
    assertEquals("1", TestDatabase.query("select count(*) from retdetail"));
  }

  @Test
  public void rejectedRequestsAreDiscardedAndCounted() throws Exception {
    ErrorTestData errors = new ErrorTestData(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    errors.clearCounts();
    // An unpaired name, a null query, and a query with only ignored or unknown keys are all
    // discarded before being counted as processed.
    assertFalse(errors.update("et=JS&novalue", IP));
    assertFalse(errors.update(null, IP));
    assertFalse(errors.update("rand=1&nosuch=2", IP));
    assertEquals(3, errors.getRequestCount());
    assertEquals(0, errors.getProcessedCount());
    assertEquals(3, errors.getDiscardCount());
  }

  @Test
  public void databaseErrorIsRolledBackAndCounted() throws Exception {
    ErrorTestData errors = new ErrorTestData(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    errors.clearCounts();
    // A non-numeric line number makes the insert fail after being counted as processed; the
    // rollback leaves no row.
    assertFalse(errors.update("et=JS&el=not-a-number", IP));
    assertEquals(1, errors.getProcessedCount());
    assertEquals(1, errors.getErrorCount());
    assertEquals(0, errors.getSuccessCount());
    assertEquals("0", TestDatabase.query("select count(*) from browsererrors"));
  }

  @Test
  public void selfTestOfEveryTablePasses() throws Exception {
    BaseStats[] tables = {
      new BhawkStats(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD),
      new ErrorTestData(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD),
      new PageTrackingTable(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD),
      new ResultSummary(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD)};
    for (BaseStats table : tables) {
      assertTrue(table.tableName, table.testDatabase());
      // The self-test's delete removes its own insert, leaving each table empty.
      assertEquals(table.tableName, "0", TestDatabase.query("select count(*) from " + table.tableName));
    }
  }
}
