/*
 * Holds the string names for the parts of a request and result envelope, the header field names,
 * the timestamp layout and the result code that marks success.
 */
package com.lannovia.cbp.biz.bean;

public class RestServiceKey {

    public static final String HEADER = "header";
    public static final String REQUEST_BODY = "requestBody";
    public static final String REQUEST_MODEL = "requestModel";

    public static final String RESULT_CODE = "resultCode";
    public static final String RESULT_DESCRIPTION = "resultDescription";
    public static final String RESULT_BODY = "resultBody";

    public static final String ERROR_MESSAGES = "errorMessages";

    /**
     * These names match the property names of RequestHeader one for one.
     */
    public static final String MSG_NO = "msgNo";
    public static final String TXN_CODE = "txnCode";
    public static final String TXN_TIME = "txnTime";
    public static final String SENDER_CODE = "senderCode";
    public static final String RECEIVER_CODE = "receiverCode";
    public static final String OPERATOR_CODE = "operatorCode";
    public static final String UNIT_CODE = "unitCode";
    public static final String AUTHORIZER_CODE = "authorizerCode";

    // format date : yyyy-MM-dd HH:mm:ss
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Compare result codes against this as strings, since the value has leading zeros.
     */
    public static final String SUCCESS_CODE = "0000";

}
