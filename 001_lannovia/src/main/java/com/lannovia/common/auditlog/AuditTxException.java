/*
 * Unchecked exception for audit records that fail validation, carrying either a message or a
 * cause.
 */
package com.lannovia.common.auditlog;

public class AuditTxException extends RuntimeException {

  private static final long serialVersionUID = 6275773205509577363L;

  public AuditTxException(String message) {
    super(message);
  }

  public AuditTxException(Throwable cause) {
    super(cause);
  }
}
