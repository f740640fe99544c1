/*
 * Pairs a response with an error so a call can report either outcome; success and failure each
 * fill one field, leave the other null, and pass a null argument to NullChecks.throwNullPointer.
 */
package unnamed;

/**
 * 类型安全的 Result 类型，表示成功或失败
 */

public final class ApiResult {
    public final Response2 response;
    public final Throwable error;

    public ApiResult(Response2 response, Throwable error) {
        this.response = response;
        this.error = error;
    }

    public static ApiResult success(Response2 response) {
        if (response != null) return new ApiResult(response, null);
        NullChecks.throwNullPointer("response == null");
        return null;
    }

    public static ApiResult failure(Throwable error) {
        if (error != null) return new ApiResult(null, error);
        NullChecks.throwNullPointer("error == null");
        return null;
    }
}
