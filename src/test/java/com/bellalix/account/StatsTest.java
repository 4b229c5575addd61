/*
 * Drives the servlet through service with mocked requests and responses against the test database
 * and accounts file. It checks stored rows, the status code of each refused request, and reloading
 * of a changed accounts file.
 */
package com.bellalix.account;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The servlet as the container drives it, behind the licence check. */
public class StatsTest {
  Stats stats;

  @Before
  public void setUp() throws Exception {
    TestDatabase.loadSchema();
    configure("accounts.xml");
  }

  /**
   * Calls configure directly, skipping init's licence check; unmocked params return null, so every
   * other setting keeps its default.
   */
  void configure(String accountsFile) throws Exception {
    ServletConfig config = mock(ServletConfig.class);
    when(config.getInitParameter("db-url")).thenReturn(TestDatabase.URL);
    when(config.getInitParameter("db-user")).thenReturn(TestDatabase.USER);
    when(config.getInitParameter("db-password")).thenReturn(TestDatabase.PASSWORD);
    when(config.getInitParameter("accounts-file")).thenReturn(accountsFile);
    stats = new Stats();
    stats.configure(config);
  }

  @After
  public void tearDown() {
    // Flushes the counts and closes the pool, so the next configure starts fresh.
    stats.destroy();
  }

  HttpServletResponse get(String path, String query, String referer) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getMethod()).thenReturn("GET");
    when(request.getPathInfo()).thenReturn(path);
    when(request.getQueryString()).thenReturn(query);
    when(request.getHeader("Referer")).thenReturn(referer);
    when(request.getRemoteAddr()).thenReturn("127.0.0.1");
    HttpServletResponse response = mock(HttpServletResponse.class);
    when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
    // service dispatches on getMethod, so "GET" reaches doGet.
    stats.service(request, response);
    return response;
  }

  @Test
  public void requestToBhawkstatsIsStored() throws Exception {
    HttpServletResponse response = get("/bhawkstats", "acct=ExampleSoft&brow=Safari&bhsp=100", "http://www.examplesoft.example/");
    verify(response).getWriter();
    verify(response, never()).sendError(anyInt());
    // The account id is stored as sent, with its case kept, and bhsp=100 yields Broadband 0.
    assertEquals("ExampleSoft Safari 0", TestDatabase.query("select concat_ws(' ', AccountID, Browser, Broadband) from bhawkstats"));
  }

  @Test
  public void refusedRequestsStoreNothing() throws Exception {
    // In order: a missing feature, a foreign Referer and an unknown account give 403, an
    // unregistered path gives 404, and a non-numeric speed fails the insert and gives 400.
    verify(get("/retsummary", "acct=examplesoft&test=a&pass=t1", null)).sendError(403);
    verify(get("/bhawkstats", "acct=examplesoft&brow=Safari", "http://elsewhere.example/")).sendError(403);
    verify(get("/bhawkstats", "acct=nobody&brow=Safari", null)).sendError(403);
    verify(get("/nosuchtable", "acct=sampleco&brow=Safari", null)).sendError(404);
    verify(get("/bhawkstats", "acct=sampleco&bhsp=fast", null)).sendError(400);
    // No refused request left a row in either table.
    assertEquals("0", TestDatabase.query("select (select count(*) from bhawkstats) + (select count(*) from retsummary)"));
  }

  @Test
  public void changedAccountsFileIsReadAgain() throws Exception {
    File file = File.createTempFile("accounts", ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), "<accounts><account id='a'><features><deny>bhawkstats</deny></features></account></accounts>".getBytes());
    // Reconfigures with a temp accounts file whose only account denies bhawkstats.
    stats.destroy();
    configure(file.getPath());
    verify(get("/bhawkstats", "acct=a&brow=Safari", null)).sendError(403);
    Files.write(file.toPath(), "<accounts><account id='a'/></accounts>".getBytes());
    // Moving the time forward guarantees loadAccounts sees a change even if the rewrite fell
    // within the file system's time resolution.
    file.setLastModified(file.lastModified() + 2000);
    // The rewritten account no longer denies the feature, so the request is now stored.
    verify(get("/bhawkstats", "acct=a&brow=Safari", null), never()).sendError(anyInt());
  }
}
