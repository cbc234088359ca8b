/*
 * Base for fragments built from one layout id. onCreateView inflates the layout and calls the
 * _onCreateView hook so subclasses can wire their views. It then posts a task to the view's queue
 * that scales every view tagged "auto_scale" against PivotScreenReference and calls
 * _onFinishAutoScale. setCloseBtnAtSetting wires a close button that steps back a given number of
 * screens.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvetro.util.ViewUtility;
import com.cyvetro.wowweewebrtc.PivotScreenReference;
import com.cyvetro.wowweewebrtc.R;

/**
 * Lint flags fragments with non-default constructors because the framework recreates fragments
 * through a no-arg constructor; the subclasses here each supply one that passes their layout.
 */
@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {

    protected int layoutId;
    protected Context context;

    public static final String AUTO_SCALE_TAG = "auto_scale";

    public BaseFragment(int fragmentLayoutID) {
        this.layoutId = fragmentLayoutID;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attaching activity is kept as context, and the later casts to Activity and
        // CoreActivity depend on this.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is built and neither hook runs.
        if (container == null)
            return null;

        View view = inflater.inflate(layoutId, container, false);
        _onCreateView(view);

        final View finalView = view;
        // Posting delays scaling until the view has been attached and can report sizes.
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewUtility.autoScaleViewsByTag(context, new PivotScreenReference(), finalView, AUTO_SCALE_TAG);
                _onFinishAutoScale(finalView);
            }
        });

        return view;
    }

    public void _onCreateView(View view) {
    }

    public void _onFinishAutoScale(View view) {

    }

    public void buttonHandler(View view) {

    }

    /**
     * The close button calls onBackPressed numPageFromSetting times; for example, 2 steps back out
     * of this screen and the one before it, and 0 does nothing. The layout must contain btn_close,
     * or setOnClickListener is called on null.
     */
    public void setCloseBtnAtSetting(View view, int numPageFromSetting) {

        final int finalNum = numPageFromSetting;
        View btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < finalNum; i++) {
                    ((Activity) context).onBackPressed();
                }
            }
        });
    }
}
