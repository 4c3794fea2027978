/*
 * Callback through which HttpRequest delivers its raw result to the object that started it.
 */
package gr.brinetra.flexhibition.Network;

public interface HttpRequestResultListener {
    void processHttpRequestResult(HttpRequestResult result);
}
