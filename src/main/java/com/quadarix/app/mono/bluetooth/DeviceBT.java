/*
 * Holds a Bluetooth device's name and address; note the constructor takes the name first.
 */
package com.quadarix.app.mono.bluetooth;

public class DeviceBT {
    String address, name;


    public DeviceBT(String name, String address) {
        this.name = name;
        this.address = address;

    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
