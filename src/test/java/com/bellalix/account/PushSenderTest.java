package com.bellalix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/** A RET run reaches Pusher's HTTP API, here a receiver on localhost. */
public class PushSenderTest {
  HttpServer receiver;
  final List received = new ArrayList();

  @Before
  public void setUp() throws Exception {
    TestDatabase.loadSchema();
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/", exchange -> {
      received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("{}".getBytes());
      exchange.close();
    });
    receiver.start();
    Stats.pusherAppId = "77";
    Stats.pusherKey = "key";
    Stats.pusherSecret = "secret";
    Stats.pusherHost = "127.0.0.1:" + receiver.getAddress().getPort();
  }

  @After
  public void tearDown() {
    receiver.stop(0);
    Stats.pusherAppId = Stats.pusherKey = Stats.pusherSecret = Stats.pusherHost = Stats.publicAccount = null;
  }

  @Test
  public void retRunIsPushedToTheAccountsChannel() throws Exception {
    ResultSummary ret = new ResultSummary(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    Stats.publicAccount = "demo";
    assertTrue(ret.update("test=login.html&acct=acme&pass=t1&fail=t2", "127.0.0.1"));
    assertTrue(ret.update("test=home.html&acct=demo&pass=t3", "127.0.0.1"));
    assertEquals(2, received.size());
    String first = (String)received.get(0);
    assertTrue(first, first.startsWith("/apps/77/events "));
    assertTrue(first, first.contains("\"name\":\"update\""));
    assertTrue(first, first.contains("\"channels\":[\"private-acme\"]"));
    assertTrue(first, first.contains("\"data\":\"{\\\"json\\\":{\\\"RunID\\\": 1,"));
    assertTrue(first, first.contains("\\\"Pass\\\": [ \\\"t1\\\" ]"));
    assertTrue((String)received.get(1), ((String)received.get(1)).contains("\"channels\":[\"demo\"]"));
  }

  @Test
  public void quotesAndControlCharactersArePushedAsJsonEscapes() throws Exception {
    ResultSummary ret = new ResultSummary(TestDatabase.POOL, TestDatabase.USER, TestDatabase.PASSWORD);
    assertTrue(ret.update("test=it%27s%0Aa.html&acct=acme&pass=t%091,t%012", "127.0.0.1"));
    String body = (String)received.get(0);
    String data = JsonParser.parseString(body.substring(body.indexOf(' ') + 1)).getAsJsonObject().get("data").getAsString();
    assertTrue(data, data.contains("\"TestFileName\": \"it\\u0027s\\na.html\""));
    assertTrue(data, data.contains("\"Pass\": [ \"t\\t1\",\"t\\u00012\" ]"));
  }
}
