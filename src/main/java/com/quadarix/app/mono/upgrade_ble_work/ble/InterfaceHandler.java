/*
 * Holds one static BridgeInterface that sendToBridge forwards command strings to, so
 * setBridgeInterface must be called first.
 */
package com.quadarix.app.mono.upgrade_ble_work.ble;

public class InterfaceHandler {

    private static BridgeInterface bridgeInterface;

    public static void sendToBridge(String command) {
        bridgeInterface.sendMessage(command);
    }

    public static void setBridgeInterface(BridgeInterface bridgeInterface) {
        InterfaceHandler.bridgeInterface = bridgeInterface;
    }

}
