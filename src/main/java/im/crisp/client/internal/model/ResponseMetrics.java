/*
 * Wraps the average operator response time from session:joined. A missing "average" key leaves it
 * at 0.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response metrics of a website (the "response_metrics" object of session:joined):
 * {"average": ms}.
 */
public final class ResponseMetrics {

    @SerializedName("average")
    private long average;

    /**
     * Used by Gson.
     */
    public ResponseMetrics() {
    }

    /**
     * @return The average response time of the operators, in milliseconds.
     */
    public long getAverageResponseTime() {
        // Returned as received, with no unit conversion.
        return average;
    }
}
