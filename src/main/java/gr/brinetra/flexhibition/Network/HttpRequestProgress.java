/*
 * Empty type that fills the progress slot of HttpRequest's AsyncTask; it carries no data.
 */
package gr.brinetra.flexhibition.Network;

public class HttpRequestProgress  {
}
