/*
 * Unchecked exception the services throw for setup and key-check failures; it carries the message
 * as detail plus an optional numeric code, which stays null when only a message is given.
 */
package com.ralvalor.cryptoappkit.domain.exception;

public class CryptOperatorException extends RuntimeException{

    private Integer code;

    private final String detail;

    public CryptOperatorException(String detail){
        super(detail);
        this.detail = detail;
    }

    public CryptOperatorException(Integer code, String detail){
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public Integer getCode() {
        return code;
    }

}
