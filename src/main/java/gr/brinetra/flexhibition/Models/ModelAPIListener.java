/*
 * Callback through which a model hands a finished API result to its owner.
 */
package gr.brinetra.flexhibition.Models;

public interface ModelAPIListener {
    void modelAPIResult(Object sender, ModelAPIResult result);
}
