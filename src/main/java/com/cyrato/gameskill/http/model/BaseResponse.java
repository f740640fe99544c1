package com.cyrato.gameskill.http.model;

/**
 * The backend's answer: {@code {"code": 0, "data": ..., "msg": "..."}}, where code 0 is success.
 */
public class BaseResponse<T> {

    private int code;
    private T data;
    private String msg;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return msg;
    }

    /** The server's message, or a generic one with the code when it sent none. */
    public String getErrorMessage() {
        return msg != null && !msg.isEmpty() ? msg : "error " + code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
