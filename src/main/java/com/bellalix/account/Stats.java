package com.bellalix.account;

/**
 * The settings of the service.
 */
public class Stats {
  /** 0 turns the bhawkstats table off. */
  static int statsEnabled = 1;

  /** null: not configured. */
  static String publicAccount, retSecretKey, pusherKey, pusherAppId, pusherSecret, pusherHost;
}
