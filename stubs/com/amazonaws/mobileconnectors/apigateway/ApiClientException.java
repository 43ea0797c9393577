/*
 * Stand-in for the AWS API Gateway client runtime, which no registry here serves: thrown when a
 * call cannot reach the API or the API answers with an error status.
 */
package com.amazonaws.mobileconnectors.apigateway;

public class ApiClientException extends RuntimeException {
    private final String errorMessage;

    public ApiClientException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
