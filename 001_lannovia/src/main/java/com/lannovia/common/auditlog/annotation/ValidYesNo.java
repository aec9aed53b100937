/*
 * Declares a Bean Validation constraint for fields, getters and parameters. The standard message,
 * groups and payload members let it be used wherever built-in constraints are.
 */
package com.lannovia.common.auditlog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be "Y" or "N", checked by YesNoValidator.
 */
@Documented
@Constraint(validatedBy = YesNoValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidYesNo {

  String message() default "must be Y/N";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
