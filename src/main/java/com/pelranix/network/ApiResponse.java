package com.pelranix.network;

/**
 * The outcome of a service call: success, or an error message. No caller reads a success's data,
 * so it is not kept.
 */
public class ApiResponse<T> {
    private final String errorMessage;

    private ApiResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(null);
    }

    public static <T> ApiResponse<T> error(String errorMessage) {
        return new ApiResponse<>(errorMessage);
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
