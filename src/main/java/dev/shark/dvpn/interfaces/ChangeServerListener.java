/*
 * No-argument callback whose one method signals a server change.
 */
package dev.shark.dvpn.interfaces;

public interface ChangeServerListener {
    void onChangedServer();
}
