/*
 * Callback contract with one method that hands over a text message.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

public interface BridgeInterface {
    void sendMessage(String message);
}
