/*
 * Abstract base for the fragments here. It keeps the created view in mView, makes that view
 * focusable in touch mode and gives it focus, then calls the subclass hook initData once the host
 * activity is created. By then mActivity already holds getActivity(). onCreate also sets
 * mActivity, and the remaining overrides only call through to Fragment.
 */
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);
        // mActivity is set from getActivity() before initData runs, so subclasses may use it there;
        // onCreate sets it again.
        mActivity = getActivity();
        initData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    /**
     * Runs from onActivityCreated, which comes after onCreateView and onViewCreated, so view
     * fields bound in a subclass's onCreateView are set by then.
     */
    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
