package com.bellalix.account;

import java.util.HashMap;
import java.util.Map;

public class Metrics
{
  /**
   * counters holds elapsed times and plain counts. items holds long totals. values holds strings.
   */
  Map counters;
  Map items;
  Map startTimes = new HashMap();
  String state;
  long stateTimestamp;
  Map values;

  public long getStateElapsed() {
	  // If state was never set, stateTimestamp is 0 and this returns the current epoch millis.
	  return System.currentTimeMillis() - stateTimestamp;
  }
  
  public String getState() {
      return state;	  
  }
  /** Sets the state and records the time it was set
   * (unix time millis).
   */
  public void state(String newState) {
	  state = newState;
	  stateTimestamp = System.currentTimeMillis();
  }
  
  /** Returns, or sets, the given value. */
  synchronized public String getValue(String key)
  { return (String) values.get(key); }
  synchronized public void setValue(String key, String v)
  { values.put(key, v); }

  /** Returns, or sets, the given (long) value. */
  synchronized public long getItems(String key)
  { Long v = (Long)items.get(key); return (v == null ? 0 : v.longValue()); }
  synchronized public void setItems(String key, long val)
  { items.put(key, new Long(val)); }

  /** Subtracts the given value from the given key. */
  synchronized public void subtractItems(String key, long val)
  { 
    // A missing key counts as 0, so subtracting 5 from an absent key stores -5.
    Long v = (Long)items.get(key); 
    if (v == null)
      items.put(key, new Long(0-val)); 
    else
      items.put(key, new Long(v.longValue()-val));
  }
  /**
   * Adds the given value to the given key. 
   * @param key The key.
   * @param val The long value.
   */
  synchronized public void addItems(String key, long val)
  { 
    Long v = (Long)items.get(key); 
    if (v == null)
      items.put(key, new Long(val)); 
    else
      items.put(key, new Long(v.longValue()+val)); 
  }
  
  /**
   * Stores the time elapsed since the start time of the given key,
   * replacing any previous value.
   * @param key The key.
   */
  synchronized public void endSingle(String key)
  {
    Long start = (Long) startTimes.get(key);
    // Does nothing if start was never called for this key.
    if (start != null)
      counters.put(key, new Long(System.currentTimeMillis()-start.longValue()));
  }

  /**
   * Adds the difference between the given start time and the current time
   * to the given key; the 'start' is not reset.  Thus, multiple elapsed
   * time metrics can be accumulated with the same key name.
   * @param key The key.
   */
  synchronized public void endSum(String key)
  {
    Long start = (Long) startTimes.get(key);
    if (start != null)
    {
      // Accumulates: a start at 1000, an end at 1400 and a stored 300 give 700.
      Long v = (Long)counters.get(key); 
      if (v == null)
        counters.put(key, new Long(System.currentTimeMillis()-start.longValue())); 
      else
        counters.put(key, new Long(System.currentTimeMillis()-start.longValue()+v.longValue()));
    }
  }
  
  /**
   * Sets the given start time for the given key.  Calling this method again
   * (for the same key name) will reset the elapsed time.  See 
   * #endSum(String) or #endSingle(String).
   * 
   * @param key The key.
   */
  synchronized public void start(String key)
  {
    startTimes.put(key, new Long(System.currentTimeMillis()));
  }
  

  synchronized public long getAndReset(String m)
  {
    // An absent key returns 0 and is still removed from both maps.
    long v = get(m);
    reset(m);
    return v;
  }  
  synchronized public void set(String m, long l)
  {
    counters.put(m, new Long(l));
  }  
  synchronized public long get(String m)
  {
    Long l = (Long) counters.get(m);
    return ( (l == null) ? 0 : l.longValue() );
  }  
  synchronized public void add(String m, long l)
  {
    Long cur = (Long) counters.get(m);
    if (cur == null)
      counters.put(m, new Long(l));
    else
      counters.put(m, new Long(l + cur.longValue()));
  }


  synchronized public void resetAll()
  {
    // startTimes and values are kept, so pending starts still work after a reset.
    counters.clear();
    items.clear();
  }
  
  synchronized public void reset(String m)
  {
    // Removes the key from both counters and items, since the two maps share key names here. Its
    // start time stays.
    counters.remove(m);
    items.remove(m);
  }

  public Metrics()
  {  
    counters = new HashMap();
    items = new HashMap();
    values = new HashMap();
  }
}
