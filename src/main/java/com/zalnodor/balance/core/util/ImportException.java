/*
 * Declares a checked exception with only the default constructor.
 */
package com.zalnodor.balance.core.util;

public final class ImportException extends Exception {
}
