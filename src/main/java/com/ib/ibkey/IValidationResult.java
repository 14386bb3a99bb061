/*
 * Outcome of one field validation, exposed only as a message string.
 */
package com.ib.ibkey;

public interface IValidationResult {
    String message();
}
