package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

@SuppressLint("ValidFragment")
public abstract class BaseFragment extends Fragment {

    protected View mView;
    private TextView txtErrorMsg;
    protected FragmentActivity mActivity;


    @Override
    public void H0() {
        super.H0();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the created view for subclasses, and gives it focus even in touch mode so it
        // receives key events.
        mView = view;
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
    }

    @Override
    public void g0(Bundle savedinstancestate) {
        super.g0(savedinstancestate);
        // mActivity is set from o() before initData runs, so subclasses may use it there; m0 sets
        // it again.
        mActivity = o();
        initData();
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);
        mActivity = o();
    }

    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
