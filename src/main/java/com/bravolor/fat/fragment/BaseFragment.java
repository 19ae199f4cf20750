/*
 * onCreateView sets mContext to the hosting activity, inflates the subclass layout into
 * view_Parent, and then calls initGetData(), so subclasses can look up their views there. The
 * class also owns one lazily created, non-cancelable progress dialog that is shared by showDialog
 * and closeDialog and closed when the view is destroyed.
 */
package com.bravolor.fat.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: inflates setLayoutResouceId() into view_Parent, then initGetData().
 */
public abstract class BaseFragment extends Fragment {

    protected View view_Parent;
    protected Context mContext;
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view_Parent = inflater.inflate(setLayoutResouceId(), container, false);
        initGetData();
        return view_Parent;
    }

    protected abstract int setLayoutResouceId();

    protected abstract void initGetData();

    protected void showDialog(String message) {
        // Created once and reused; later calls only change the message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    protected void closeDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses a progress dialog that is still showing before the view goes away.
        closeDialog();
        super.onDestroyView();
    }
}
