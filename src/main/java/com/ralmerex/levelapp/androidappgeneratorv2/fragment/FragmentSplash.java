/*
 * Supplies the splash screen's view by inflating fragment_splash; the fragment keeps no state of
 * its own.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmerex.levelapp.androidappgeneratorv2.R;

/**
 * Shown while the service installs and updates the app.
 */
public class FragmentSplash extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
