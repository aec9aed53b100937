/*
 * Wraps a request as a header plus a body of any type, and both are required.
 */
package com.lannovia.cbp.biz.bean;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class RestServiceRequest<Body> implements Serializable{
    
    public static final String CONTENT_CACHE = "CONTENT_CACHE";
    private static final long serialVersionUID = 245071105410487890L;
    @Valid
    @NotNull(message = "header field is null!")
    private RequestHeader header;
    @Valid
    @NotNull(message = "requestBody field is null!")
    private Body requestBody;

    public RequestHeader getHeader() {
        return header;
    }

    public void setHeader(RequestHeader header) {
        this.header = header;
    }

    public Body getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Body requestBody) {
        this.requestBody = requestBody;
    }
}
