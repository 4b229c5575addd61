package com.bellalix.account;

/**
 * Special account implementation that allows all supported actions.  This is
 * used for mocking up an account when the account server is not in use,
 * skipping the privilege checking standard Account does.
 */
class AllowAllAccount extends Account {
  @Override
  boolean hasKey(String key) {
    return true;
  }

  @Override
  boolean permitsLimit(String key) {
    return true;
  }

  @Override
  boolean hasFeature(String key) {
    return true;
  }

  @Override
  boolean allowsDomain(String domain) {
    return true;
  }

  @Override
  int getLimit(String key) {
    return Integer.MAX_VALUE;
  }

  AllowAllAccount(String id) {
    setId(id);
  }
}
