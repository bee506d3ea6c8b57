package com.gallerio.android.services.apiRetrofit;

/**
 * JSON envelope of every API answer: {"error": Boolean, "message": String, "object": T}.
 */
public class HttpResponse<T> {
    private Boolean error;
    private String message;
    private T object;

    public Boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public T getObject() {
        return object;
    }
}
