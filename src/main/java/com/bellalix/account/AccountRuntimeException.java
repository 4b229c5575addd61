/*
 * Declares an unchecked exception type for the account package.
 */
package com.bellalix.account;

public class AccountRuntimeException extends RuntimeException {
}
