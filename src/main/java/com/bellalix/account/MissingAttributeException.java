package com.bellalix.account;

/**
 * Exception thrown when configuration data does not hold a valid value
 * for an attribute.
 */
public class MissingAttributeException extends RuntimeException {
  public MissingAttributeException(String desc) {
    super(desc);
  }

  public MissingAttributeException() {
  }
}
