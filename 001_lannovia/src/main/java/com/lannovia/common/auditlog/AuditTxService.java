/*
 * Validates an audit record and, if every constraint holds, passes it to AuditTxAspect for
 * sending; otherwise it throws with a JSON description of the failures.
 */
package com.lannovia.common.auditlog;

import com.lannovia.common.auditlog.aspect.AuditTxAspect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditTxService {

  private static final ValidatorFactory VALIDATOR_FACTORY =
      Validation.buildDefaultValidatorFactory();

  private static final Validator VALIDATOR = VALIDATOR_FACTORY.getValidator();

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * With required = false, the application can start even when no AuditTxAspect bean exists.
   */
  @Autowired(required = false)
  private AuditTxAspect auditTxAspect;

  public void sendAuditTx(AuditTx auditTx) throws JsonProcessingException {
    // validate checks every constraint on AuditTx, the custom Y/N status check included, and
    // returns an empty set when the record is valid.
    Set<ConstraintViolation<AuditTx>> constraintViolationSet = VALIDATOR.validate(auditTx);
    if (constraintViolationSet != null && constraintViolationSet.size() > 0) {
      Map<Path, String> violationMap = new HashMap<Path, String>();
      // The extra target entry names this service's class, so the JSON message holds that entry
      // plus one entry per violated property path, for example status mapped to the Y/N message.
      violationMap.put(PathImpl.createPathFromString("target"), getClass().getName());
      for (ConstraintViolation<AuditTx> constraintViolation : constraintViolationSet) {
        violationMap.put(constraintViolation.getPropertyPath(), constraintViolation.getMessage());
      }
      throw new AuditTxException(OBJECT_MAPPER.writeValueAsString(violationMap));
    } else {
      auditTxAspect.sendAuditTx(auditTx);
    }
  }

}
