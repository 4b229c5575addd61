package com.bellalix.account;

/** 
 * Abstracts the process of updating stored stat records.
 * 
 */
public interface StatsUpdater
{
  /** Updates the record for the given key; returns whether it succeeded. */
  public boolean update(String u);  
}
