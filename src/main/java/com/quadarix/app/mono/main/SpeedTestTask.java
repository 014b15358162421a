/*
 * Runs a download speed test with a SpeedTestSocket inside an AsyncTask's background method and
 * writes progress and final transfer rates to the task service log through
 * ExtensionsKt.writeToTaskServiceLog. Progress callbacks log the percent done and the rate in
 * octets and bits per second, and completion logs the final rates. Errors are ignored, and
 * doInBackground returns null, so onPostExecute receives no result.
 */
package com.quadarix.app.mono.main;

import android.os.AsyncTask;

import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

public class SpeedTestTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {

            // The listener is added before startDownload so that no early progress callback is
            // missed.
            SpeedTestSocket st = new SpeedTestSocket();
            st.addSpeedTestListener(new ISpeedTestListener() {

                @Override
                public void onProgress(final float percent, final SpeedTestReport report) {
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] progress : " + percent + "%");
                    // One octet is 8 bits, so a report of 125000 octet/s shows here as 1000000
                    // bit/s.
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] rate in bit/s   : " + report.getTransferRateBit());

                }

                @Override
                public void onCompletion(final SpeedTestReport report) {
                    ExtensionsKt.writeToTaskServiceLog("[COMPLETED] rate in octet/s : " + report.getTransferRateOctet());
                    ExtensionsKt.writeToTaskServiceLog("[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());
                }

                @Override
                public void onError(SpeedTestError error, String errorMessage) {

                }
            });

        // The test file's address is a setting, so that a local server can stand in for the public one.
        st.startDownload(PrefManager.getInstance().getString("SpeedTestUrl", "http://ipv4.ikoula.testdebit.info/1M.iso"));

        // Only the log carries the measured rates; the task's own result is always null.
        return null;
    }


}
