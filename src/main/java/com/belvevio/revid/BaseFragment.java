/*
 * Lets a subclass pick its layout with setContentView before the view is built. onCreateView then
 * inflates that layout without attaching it to the container and keeps the root for view lookups.
 */
package com.belvevio.revid;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {

    private View mRootView;
    private int mLayout;

    protected void setContentView(int layout){
        mLayout  = layout;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(mLayout,container,false);
        return mRootView;
    }

    /**
     * Works only after onCreateView has stored the root view.
     */
    protected View findViewById(int id){
        return mRootView.findViewById(id);
    }
}
