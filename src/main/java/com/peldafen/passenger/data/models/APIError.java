package com.peldafen.passenger.data.models;

/**
 * Error built by the REST adapter from an error response body (registered in Backend). The
 * adapter creates it with the no-arg constructor and fills it through the setters.
 */
public class APIError extends Exception {

    private Integer statusCode;
    private String code;
    private String message;
    private String name;
    private Integer status;
    private String nextPossibility;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * The next possible pickup time a 409 carries.
     */
    public String getNextPossibility() {
        return nextPossibility;
    }

    public void setNextPossibility(String nextPossibility) {
        this.nextPossibility = nextPossibility;
    }
}
