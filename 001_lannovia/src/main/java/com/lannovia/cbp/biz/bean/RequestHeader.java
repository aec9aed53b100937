/*
 * Carries the common header fields of an incoming request and declares Bean Validation limits on
 * them, so a validator reports each missing or overlong field with its own message; Jackson reads
 * and writes txnTime as a text timestamp.
 */
package com.lannovia.cbp.biz.bean;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class RequestHeader implements Serializable {

  private static final long serialVersionUID = 8713546352077631188L;

  @NotNull(message = "msgNo field is null!")
  @Size(min = 1, max = 30, message = "msgNo field length is 1 to 30 character!")
  private String msgNo;

  @NotNull(message = "txnCode field is null!")
  @Size(min = 1, max = 30, message = "txnCode field length is 1 to 30 character!")
  private String txnCode;

  /**
   * The timestamp is parsed and printed in the GMT+8 zone whatever the server's default time zone
   * is, and text in any other layout fails to deserialize.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
  @NotNull(message = "txnTime field is null!")
  private Date txnTime;

  /**
   * Sender, receiver and operator codes share one rule: a 9-character code passes, while a
   * 10-character code or an empty string yields the matching length message.
   */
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

  @Size(max = 10, message = "authorizerCode field max length is 10 character!")
  private String authorizerCode;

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

  public String getAuthorizerCode() {
    return authorizerCode;
  }

  public void setAuthorizerCode(String authorizerCode) {
    this.authorizerCode = authorizerCode;
  }
}
