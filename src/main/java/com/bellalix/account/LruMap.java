package com.bellalix.account;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map that drops its eldest entry once it holds more than MAX_CACHE_SIZE entries. */
final class LruMap extends LinkedHashMap
{
  LruMap(int maxCacheSize, float loadFactor, boolean accessOrder)
  {
    // The size argument only sets the initial capacity; the limit comes from removeEldestEntry.
    super(maxCacheSize, loadFactor, accessOrder);
  }  
  @Override
  protected boolean removeEldestEntry(Map.Entry eldest)
  {
    // Checked after each insert, so the map never holds more than BhawkStats.MAX_CACHE_SIZE
    // entries.
    return size() > BhawkStats.MAX_CACHE_SIZE;
  }
}
