/*
 * Hosts the in-call video screen and hands its work to an IncallView built over the inflated
 * layout. On view creation it gives the video container to the socket channel handler and the
 * IncallView's video view to the PivotControlUtil singleton, then marks the view started. Later,
 * button taps, pivot byte data and unrecognised messages pass straight through to the IncallView.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.PivotControlUtil;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.ui.IncallView;

import org.json.JSONObject;

public class InCallVideoFragment extends BaseFragment {
	IncallView incallView;

	public InCallVideoFragment() {
		super(R.layout.fragment_incall_video);
	}

	@Override
	public void _onCreateView(View v) {
		final Activity activity = (Activity) context;
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch stops taps on this layout from reaching views beneath it.
				return true;
			}
		});
		// Must exist before the forwarding methods run: buttonHandler, handlePivotData and
		// handleUnkownMessage all use incallView without a null check.
		incallView = new IncallView(activity, v);
		RelativeLayout videoView = (RelativeLayout) v.findViewById(R.id.video_view);
		RovioSocketConnectionManager.channelManagerHandler.setVideoView(videoView);
		PivotControlUtil.getInstance().setPivotButton(incallView.getVideoView());
		incallView.setStarted(true);
		PivotControlUtil.getInstance().setContext(context);
	}

	@Override
	public void buttonHandler(View v) {
		incallView.buttonHandler(v);
	}
	
	public void handlePivotData(byte[] data) {
		incallView.handlePivotData(data);
	}
	
	public void handleUnkownMessage(String source, JSONObject params) {
		incallView.handleUnkownMessage(source, params);
	}
}
