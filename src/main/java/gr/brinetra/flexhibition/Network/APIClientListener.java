/*
 * Callback that receives an APIClient's finished, interpreted result together with the client.
 */
package gr.brinetra.flexhibition.Network;

public interface APIClientListener {
    void apiClientResult(APIClient sender, APIClientResult result);
}
