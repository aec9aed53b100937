/*
 * Serializable envelope for a REST reply, holding a result code, a description and a body typed by
 * Body. ExampleController builds one for each reply, and its getters supply the JSON fields
 * resultCode, resultDescription and resultBody.
 */
package com.lannovia.cbp.biz.bean;

import java.io.Serializable;

public class RestServiceResponse<Body> implements Serializable{

    private static final long serialVersionUID = -3606389541637546390L;
    private String resultCode;
    private String resultDescription;
    private Body resultBody;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDescription() {
        return resultDescription;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }

    public Body getResultBody() {
        return resultBody;
    }

    public void setResultBody(Body resultBody) {
        this.resultBody = resultBody;
    }
}
