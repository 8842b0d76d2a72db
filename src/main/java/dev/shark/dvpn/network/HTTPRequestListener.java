/*
 * Receives each request's result; HttpRequestWrapper calls it on the UI thread.
 */
package dev.shark.dvpn.network;

public interface HTTPRequestListener {
    void OnRequestDone(HttpResponseWrapper result);
}
