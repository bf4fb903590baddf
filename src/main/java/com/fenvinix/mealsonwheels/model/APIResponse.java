package com.fenvinix.mealsonwheels.model;

/**
 * The result of one blocking API call: HTTP code, message and body. isError is set when the call
 * failed or the server answered with a non-2xx code.
 */
public class APIResponse {
    /**
     * When a call fails before any answer arrives, the code stays 0, the message holds the
     * exception text and the body is "".
     */
    private int responseCode;
    private String responseMessage;
    private String responseBody;
    private boolean error;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
