/*
 * Wraps a failure from the upload calls and turns it into a message for the user. IO failures give
 * a no-connection text. HTTP failures give the "error" field of a JSON error body, else the first
 * Error-Message header value. Every other case gives a generic try-again text. Two errors are
 * equal when they wrap equal failures.
 */
package ph.privivex.nce.moods.service;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.moods.model.MoodsFileUploadErrorResponse;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

public class MoodsNetworkError extends Throwable {

    private final Throwable error;

    public MoodsNetworkError(Throwable error) {
        super(error);

        this.error = error;
    }

    /**
     * A null wrapped error gives the generic text instead of null.
     */
    @Override public String getMessage() {
        if (error != null) {
            return error.getMessage();
        }

        return "Something went wrong! Please try again.";
    }

    /**
     * True only for an HTTP failure with status 401.
     */
    public boolean isAuthFailure() {
        return error != null
                && (error instanceof HttpException)
                && ((HttpException)error).code() == 401;
    }

    public boolean isResponseNull() {
        return error != null
                && (error instanceof HttpException)
                && ((HttpException)error).response() == null;
    }

    public String getAppErrorMessage() {
        if (error != null && error instanceof IOException) {
            return "No Internet Connection!";
        }
        else if (error != null && error instanceof HttpException) {
            Response response = ((HttpException) error).response();

            if (response != null) {
                String errorMessage = getJsonStringFromResponse(response);

                if (!TextUtils.isEmpty(errorMessage)) {
                    return errorMessage;
                }
                else {
                    // Used only when the body yields no message; only the first header value is
                    // returned.
                    Map<String, List<String>> multiMap = response.headers().toMultimap();

                    if (multiMap != null && multiMap.containsKey("Error-Message")) {
                        return multiMap.get("Error-Message").get(0);
                    }
                }
            }
        }

        return "Something went wrong! Please try again.";
    }

    /**
     * Any failure in reading or parsing gives null, so the caller falls back to the header. This
     * covers a missing body, invalid JSON and an empty body that parses to null. OkHttp's string()
     * consumes the body, so a second call on the same response also gives null.
     */
    protected String getJsonStringFromResponse(Response<?> response) {
        String errorMessage = null;

        try {
            String errorBody = response.errorBody().string();

            Gson gson = new Gson();

            MoodsFileUploadErrorResponse errorResponse = gson.fromJson(errorBody, MoodsFileUploadErrorResponse.class);

            errorMessage = errorResponse.getError();

        }
        catch (Exception error) {
            errorMessage = null;
        }

        return errorMessage;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Equality and hashCode depend only on the wrapped error, so two wrappers of the same failure
     * are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        MoodsNetworkError that = (MoodsNetworkError) object;
        if (error != null) {
            return error.equals(that.error);
        } else {
            return that.error == null;
        }
    }

    @Override
    public int hashCode() {
        return error != null ? error.hashCode() : 0;
    }
}
