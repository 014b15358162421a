package com.quadarix.app.mono.bluetooth;

final class CallbackBle$2 implements Runnable {


    /**
     * Enables the adapter if it is off; while it is on, it checks again every 500 ms.
     */
    @Override
    public void run() {
        if (!CallbackBle.adapter.isEnabled()) {
            CallbackBle.adapter.enable();
        } else {
            CallbackBle.mHandler.postDelayed(this, 500);
        }
    }
}
