/*
 * Serves each request to /<table>?<query> by storing it in the table the path names, after the
 * licence and account checks pass. init checks the licence, then configure reads init-params into
 * shared static settings, builds the connection pool, registers the tables and starts a timer that
 * logs counts. On each GET or POST, store looks up the table, reloads the accounts file if it
 * changed, checks the referring domain and table feature for the query's acct, and hands the query
 * to the table's update. destroy flushes the counts and closes the pool.
 */
package com.bellalix.account;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet: once the licence validates, it stores each request to
 * /<tableName>?<query> in that table, for the accounts allowed to.
 */
public class Stats extends HttpServlet {
  /**
   * Handed to LicenseKey with the licence file path during init.
   */
  static final double VERSION = 1.0;
  static final Calendar BUILD_DATE = new GregorianCalendar(2026, Calendar.AUGUST, 1);

  /** 0 turns the bhawkstats table off. */
  static int statsEnabled = 1;

  /** null: not configured. */
  static String publicAccount, retSecretKey, pusherKey, pusherAppId, pusherSecret, pusherHost;

  /** The tables, by tableName. */
  final Map tables = new HashMap();
  final AccountRegistry registry = new AccountRegistry();
  String accountsFile;
  /**
   * ResourceFinder reports 0 when a time is unknown, so -1 never matches and the first
   * loadAccounts call always reads the file.
   */
  long accountsModified = -1;
  /**
   * Stays null until configure finishes; destroy uses null to mean there is nothing to flush or
   * close.
   */
  Timer timer;
  ConnectionPool pool;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      // The licence check runs before any setting is read, so a failure leaves the servlet
      // unconfigured.
      new LicenseKey(config.getInitParameter("license-file"), VERSION, BUILD_DATE);
    } catch (LicenseException le) {
      Logger.log(le.getMessage());
      // UnavailableException makes the container refuse to put this servlet in service.
      throw new UnavailableException(le.getMessage());
    }
    configure(config);
  }

  /** Everything after the licence check: settings, tables, accounts and the counts timer. */
  void configure(ServletConfig config) throws ServletException {
    // Each setting falls back to the field's current value, so an absent param keeps the default.
    // A non-numeric value makes parseInt throw and stops configuration.
    statsEnabled = Integer.parseInt(setting(config, "stats-enabled", String.valueOf(statsEnabled)));
    publicAccount = setting(config, "public-account", publicAccount);
    retSecretKey = setting(config, "ret-secret-key", retSecretKey);
    pusherAppId = setting(config, "pusher-application-id", pusherAppId);
    pusherKey = setting(config, "pusher-application-key", pusherKey);
    pusherSecret = setting(config, "pusher-application-secret", pusherSecret);
    pusherHost = setting(config, "pusher-host", pusherHost);

    // db-url has no fallback; a missing param reaches ConnectionPool as null.
    pool = new ConnectionPool(setting(config, "db-url", null));
    String user = setting(config, "db-user", null);
    String password = setting(config, "db-password", null);
    // Each addTable runs the table's self-test at once, so a database problem shows in the log at
    // startup without stopping the servlet.
    addTable(new ErrorTestData(pool, user, password));
    addTable(new PageTrackingTable(pool, user, password));
    addTable(new ResultSummary(pool, user, password));
    // When bhawkstats is switched off it is never registered, so requests to that path get 404.
    if (statsEnabled != 0) {
      addTable(new BhawkStats(pool, user, password));
    }

    accountsFile = setting(config, "accounts-file", null);
    loadAccounts();

    // The interval is in minutes; the long literal keeps the product in long arithmetic, so the
    // default "60" gives 3,600,000 ms.
    long period = Integer.parseInt(setting(config, "stats-interval", "60")) * 60000L;
    // A daemon thread, so the timer does not keep the JVM alive; the first log comes one full
    // period after start.
    timer = new Timer("bhawk-stats", true);
    timer.schedule(new TimerTask() {
      public void run() {
        logCounts();
      }
    }, period, period);
  }

  /** Returns the init-param, or the value it had when the param is empty. */
  private static String setting(ServletConfig config, String name, String value) {
    String param = config.getInitParameter(name);
    return param == null || param.length() == 0 ? value : param;
  }

  private void addTable(BaseStats table) {
    // The key is the same name store takes from the request path.
    tables.put(table.tableName, table);
    // The table is registered whether the self-test passed or failed.
    Logger.log("Database self-test of " + table.tableName + (table.testDatabase() ? " passed" : " failed"));
  }

  /** Reads the accounts file again when its modification time changed. */
  synchronized void loadAccounts() throws ServletException {
    if (accountsFile == null) {
      return;
    }
    ResourceFinder finder = new ResourceFinder(accountsFile);
    long modified = finder.lastModified();
    // A resource read from inside an archive has no file, so it reports 0 every time and is read
    // only once.
    if (modified == accountsModified) {
      return;
    }
    try (InputStream in = finder.getInputStream()) {
      // The boolean from update is not checked; the tests show a malformed file leaves the
      // previous accounts in place.
      registry.update(new String(in.readAllBytes(), "UTF-8"));
    } catch (IOException ioe) {
      throw new ServletException("Accounts file " + accountsFile + " could not be read", ioe);
    }
    // Set only after a successful read, so an IOException is retried on the next request.
    accountsModified = modified;
  }

  /** Writes each table's counts in one line, then clears them. */
  void logCounts() {
    StringBuffer line = new StringBuffer("Counts:");
    for (Iterator i = tables.values().iterator(); i.hasNext(); ) {
      BaseStats table = (BaseStats)i.next();
      line.append(" ").append(table.tableName)
          .append(" requests=").append(table.getRequestCount())
          .append(" processed=").append(table.getProcessedCount())
          .append(" successes=").append(table.getSuccessCount())
          .append(" discards=").append(table.getDiscardCount())
          .append(" errors=").append(table.getErrorCount()).append(";");
      // Clearing after each read makes every logged line cover one interval.
      table.clearCounts();
    }
    Logger.stats(line.toString());
  }

  @Override
  public void destroy() {
    if (timer == null) {
      return;
    }
    // Logs the last partial interval before the timer stops.
    logCounts();
    timer.cancel();
    pool.close();
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    store(request, response, request.getQueryString());
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // ISO-8859-1 maps each byte to one char, so a percent-encoded body reaches the parser byte for
    // byte.
    store(request, response, new String(request.getInputStream().readAllBytes(), "ISO-8859-1"));
  }

  /** Stores the query in the table the path names, if the account may. */
  private void store(HttpServletRequest request, HttpServletResponse response, String query) throws ServletException, IOException {
    String path = request.getPathInfo();
    // "/bhawkstats" gives "bhawkstats"; a null path looks up null and "/" looks up "", and both
    // return 404.
    BaseStats table = (BaseStats)tables.get(path == null ? null : path.substring(1));
    if (table == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // Reloading on each request lets account edits take effect without a restart.
    loadAccounts();
    Account account = registry.getAccount(accountId(query));
    // Both checks must pass: the Referer, which may be null, against the account's domains, and
    // the table name as a feature.
    if (!account.allowsDomain(request.getHeader("Referer")) || !account.hasFeature(table.tableName)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    if (table.update(query, request.getRemoteAddr())) {
      response.setContentType("text/plain");
      response.getWriter().print("OK");
    } else {
      // update returns false for discards and database errors alike, and both answer 400.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /** Returns the query's acct parameter, lower-cased as Account stores ids. */
  private static String accountId(String query) {
    try {
      // The query is parsed here a second time, only for the account id; a malformed query gives a
      // null id.
      String acct = (String)QueryStringParser.parseQueryString(query).get("acct");
      // For example acct=Abc looks up "abc".
      return acct == null ? null : acct.toLowerCase();
    } catch (IllegalArgumentException iae) {
      return null;
    }
  }
}
