/*
 * Describes one audit record: the header fields of a transaction, a Y/N outcome, when it was
 * processed, and optional request, result and error text. Bean Validation annotations mark which
 * fields must be present and how long they may be, and toString turns the record into JSON through
 * a shared Jackson mapper.
 */
package com.lannovia.common.auditlog;

import com.lannovia.common.auditlog.annotation.ValidYesNo;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class AuditTx implements Serializable {

  public static final String SUCCESS = "Y";
  public static final String FAIL = "N";

  private static final long serialVersionUID = 7971246793654856405L;

  /**
   * One mapper is reused by every toString call; an ObjectMapper is thread-safe once configured,
   * and this one is never reconfigured.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  @NotNull(message = "msgNo field is null!")
  @Size(min = 1, max = 30, message = "msgNo field length is 1 to 30 character!")
  private String msgNo;

  @NotNull(message = "txnCode field is null!")
  @Size(min = 1, max = 30, message = "txnCode field length is 1 to 30 character!")
  private String txnCode;

  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
  @NotNull(message = "txnTime field is null!")
  private Date txnTime;

  @NotNull(message = "senderCode field is null!")
  @Size(min = 1, max = 9, message = "senderCode field length is 1 to 9 character!")
  private String senderCode;

  @NotNull(message = "receiverCode field is null!")
  @Size(min = 1, max = 9, message = "receiverCode field length is 1 to 9 character!")
  private String receiverCode;

  @NotNull(message = "operatorCode field is null!")
  @Size(min = 1, max = 9, message = "operatorCode field length is 1 to 9 character!")
  private String operatorCode;

  @NotNull(message = "unitCode field is null!")
  @Size(min = 1, max = 4, message = "unitCode field length is 1 to 4 character!")
  private String unitCode;

  @NotNull(message = "status field is null!")
  @ValidYesNo(message = "status field must be Y/N!")
  private String status;
  
  /**
   * Defaults to the moment the object was constructed, not when it is sent; setProcessTime
   * overrides it, and it is not validated, so null is allowed.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
  private Date processTime = new Date(System.currentTimeMillis());
  
  /**
   * requestBody, resultBody and throwable hold free text with no constraints, so each may be null
   * or of any length.
   */
  private String requestBody;
  
  private String resultBody;

  private String throwable;
  
  public String getMsgNo() {
    return msgNo;
  }

  public void setMsgNo(String msgNo) {
    this.msgNo = msgNo;
  }

  public String getTxnCode() {
    return txnCode;
  }

  public void setTxnCode(String txnCode) {
    this.txnCode = txnCode;
  }

  public Date getTxnTime() {
    return txnTime;
  }

  public void setTxnTime(Date txnTime) {
    this.txnTime = txnTime;
  }

  public String getSenderCode() {
    return senderCode;
  }

  public void setSenderCode(String senderCode) {
    this.senderCode = senderCode;
  }

  public String getReceiverCode() {
    return receiverCode;
  }

  public void setReceiverCode(String receiverCode) {
    this.receiverCode = receiverCode;
  }

  public String getOperatorCode() {
    return operatorCode;
  }

  public void setOperatorCode(String operatorCode) {
    this.operatorCode = operatorCode;
  }

  public String getUnitCode() {
    return unitCode;
  }

  public void setUnitCode(String unitCode) {
    this.unitCode = unitCode;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    try {
      return OBJECT_MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  public Date getProcessTime() {
    return processTime;
  }

  public void setProcessTime(Date processTime) {
    this.processTime = processTime;
  }

  public String getThrowableMsg() {
    return throwable;
  }

  public void setThrowableMsg(String throwable) {
    this.throwable = throwable;
  }

  public String getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public String getResultBody() {
    return resultBody;
  }

  public void setResultBody(String resultBody) {
    this.resultBody = resultBody;
  }
}
