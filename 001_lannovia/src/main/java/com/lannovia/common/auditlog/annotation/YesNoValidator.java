/*
 * Implements the @ValidYesNo check: a string is valid only if it is exactly "Y" or "N".
 */
package com.lannovia.common.auditlog.annotation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class YesNoValidator implements ConstraintValidator<ValidYesNo, String> {

  private static final String YES = "Y";

  private static final String NO = "N";

  @Override
  public void initialize(ValidYesNo constraintAnnotation) {}

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    // The comparison is case-sensitive, and null fails because equals on a constant returns false
    // for null.
    if (YES.equals(value) || NO.equals(value)) {
      return true;
    }
    return false;
  }

}
