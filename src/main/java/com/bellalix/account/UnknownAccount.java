package com.bellalix.account;

/**
 * Special account implementation to be used if the account-specific data
 * we know about is unknown.  This implementation disallows all data storage
 * and querying, while allowing all domains and referrers.
 */
class UnknownAccount extends Account {
  @Override
  boolean hasKey(String key) {
    return false;
  }
  
  @Override
  boolean permitsLimit(String key) {
    return false;
  }

  @Override
  boolean hasFeature(String name) {
    return false;
  }

  @Override
  boolean allowsDomain(String domain) {
    return true;
  }

  @Override
  int getLimit(String name) {
    return 0;
  }

  UnknownAccount(String id) {
    if (id != null) {
      setId(id);
    } else {
      setId("(not provided)");
    }
  }
}
