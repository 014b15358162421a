package com.quadarix.app.mono.main;

import android.os.AsyncTask;

import com.quadarix.app.mono.utils.ExtensionsKt;

import f.a.b.c_2;
import f.a.b.d_2;
import f.a.b.f.a;

public class SpeedTestTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {

            d_2 st = new d_2();
            st.m(new a() {

                @Override
                public void b(final float percent, final c_2 report) {
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] progress : " + percent + "%");
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] rate in octet/s : " + report.c());
                    ExtensionsKt.writeToTaskServiceLog("[PROGRESS] rate in bit/s   : " + report.b());

                }

                @Override
                public void a(final c_2 report) {
                    ExtensionsKt.writeToTaskServiceLog("[COMPLETED] rate in octet/s : " + report.c());
                    ExtensionsKt.writeToTaskServiceLog("[COMPLETED] rate in bit/s   : " + report.b());
                }

                @Override
                public void c(f.a.b.g.c_2 error, String errorMessage) {

                }
            });

        st.p("http://ipv4.ikoula.testdebit.info/1M.iso");

        return null;
    }


}
