package com.teldenia.android.mypos.fragment;

import android.support.v4.app.Fragment;

import com.teldenia.android.mypos.MainActivity;

/**
 * A page of MainActivity's pager. Subclasses set mActivity in onCreateView.
 */
public class BaseFragment extends Fragment {

    protected MainActivity mActivity;
}
