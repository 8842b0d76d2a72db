/*
 * Callback handed to ad setup as its completion step once startup data is accepted.
 */
package dev.shark.dvpn.api;

public interface APIJobListener {
    void OnJobDone();
}
