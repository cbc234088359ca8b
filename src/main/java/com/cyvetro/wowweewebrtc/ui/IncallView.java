/*
 * Drives the in-call overlay: shows or hides the video group layout, routes its button clicks to
 * robot pivot actions or hangup, and exchanges small JSON messages with the remote peer about
 * robot type and screen size. setStarted(true) shows the overlay and, 5 seconds later, sends this
 * side's robot type and real display size to the first target id from RTCWorker through
 * RovioSocketConnectionManager. Incoming "rovioType" messages show or hide the left, right and
 * home buttons, "screensize" messages resize the video view, and pivot data is parsed into a
 * movement command for PivotControlUtil. Button actions run only while isStarted is true.
 */
package com.cyvetro.wowweewebrtc.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovio.PivotControlUtil;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncallView {
	public Activity activity;
	RelativeLayout videoView;
	/**
	 * False until setStarted(true); while false, buttonHandler and the move and sound methods do
	 * nothing.
	 */
	boolean isStarted;
	public IncallView(Activity activity,View view)
	{
		Log.d("RovioIncall", "~~~initIncallView");
		this.activity = activity;
		videoView = (RelativeLayout) view.findViewById(R.id.video_group_layout);
		Button audioBtn = (Button) videoView.findViewById(R.id.video_sound_btn);
		audioBtn.setVisibility(View.VISIBLE);
		// The pivot buttons start hidden and are shown only when the peer reports a robot type
		// other than None or Unknown.
		setButtonState(false);
	}
	public IncallView(Activity activity)
	{
		Log.d("RovioIncall", "~~~initIncallView");
		this.activity = activity;
		videoView = (RelativeLayout) activity.findViewById(R.id.video_group_layout);
		Button audioBtn = (Button) videoView.findViewById(R.id.video_sound_btn);
		audioBtn.setVisibility(View.VISIBLE);
		setButtonState(false);
	}
	public void setActivity(Activity activity)

	{

		this.activity = activity;

	}

	public void buttonHandler(View v)
	{
		// Clicks that arrive before the call has started are ignored.
		if(isStarted)
		{	switch (v.getId()) {
			case R.id.video_end_btn:
				hangupPressed();
				// Ending the call also hides the overlay.
				setStarted(false);
				break;

			case R.id.video_left_btn:
				leftPressed();
				break;

			case R.id.video_home_btn:
				homePressed();
				break;

			case R.id.video_right_btn:
				rightPressed();
				break;
			case R.id.video_sound_btn:
				soundPressed();
				break;
			default:
				break;
			}
		}
	}

	public RelativeLayout getVideoView()
	{
		return videoView;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
		if(isStarted)
		{
			videoView.setVisibility(View.VISIBLE);
			// new Handler() binds to the calling thread's looper, so setStarted(true) must run on
			// a looper thread such as the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					sendPivotPresenceCommand();
					setScreenSize();
				}
			}, 5000);

			// Lifts any orientation lock for the duration of the call.
			activity.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			videoView.setVisibility(View.INVISIBLE);
		}
	}

	private void setButtonState(boolean isEnabled)
	{
		ImageButton leftBtn = (ImageButton) videoView.findViewById(R.id.video_left_btn);
		ImageButton rightBtn = (ImageButton) videoView.findViewById(R.id.video_right_btn);
		ImageButton homeBtn = (ImageButton) videoView.findViewById(R.id.video_home_btn);
		if(isEnabled)
		{
			leftBtn.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			homeBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			leftBtn.setVisibility(View.INVISIBLE);
			rightBtn.setVisibility(View.INVISIBLE);
			homeBtn.setVisibility(View.INVISIBLE);
		}
	}

	public void setPivotControlBtn(final int type)
	{
		// Posting to the UI thread lets this method be called from any thread, because it changes
		// view visibility.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(type == RovioRobot.RovioRobotType.RovioRobot_None.value || type == RovioRobot.RovioRobotType.RovioRobot_Unknown.value)
				{
					Log.d("RovioIncall", "disable pivot button");
					setButtonState(false);
				}
				else
				{
					setButtonState(true);
					Log.d("RovioIncall", "enable pivot button");
				}
			}
		});
	}


	public void sendPivotPresenceCommand()
	{
		JSONObject obj = new JSONObject();
		try {
			// The real type is reported only when a robot is selected and connected; otherwise
			// None is sent, which the receiving handler turns into hidden pivot buttons.
			if(BlueToothDeviceHelper.getInstance().getSelectedRovio() != null && BlueToothDeviceHelper.getInstance().getSelectedRovio().isConnected())
				obj.put("rovioType", BlueToothDeviceHelper.getInstance().getSelectedRovio().getType().value);
			else
				obj.put("rovioType", RovioRobot.RovioRobotType.RovioRobot_None.value);
			obj.put("type", "rovioType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the first target id receives the message, and nothing is sent when the list is null
		// or empty.
		if(RTCWorker.getInstance().getTargetIdList() != null && RTCWorker.getInstance().getTargetIdList().size() > 0)
			RovioSocketConnectionManager.getInstance().sendMsgWithType(RTCWorker.getInstance().getTargetIdList().get(0), "rovioType",obj);

	}

	private void setScreenSize()
	{
			Point displaySize = new Point();
			// getRealSize gives the full display size, including areas taken by system bars.
			activity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
			JSONObject obj = new JSONObject();
			try {
				obj.put("rotatewidth", displaySize.x);
				obj.put("rotateheight", displaySize.y);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(RTCWorker.getInstance().getTargetIdList() != null && RTCWorker.getInstance().getTargetIdList().size() > 0)
				RovioSocketConnectionManager.getInstance().sendMsgWithType(RTCWorker.getInstance().getTargetIdList().get(0), "screensize",obj);
	}

	public void handlePivotData(byte[] rdata){
		try {
			String strData = new String(rdata, "UTF-8");
			Log.d("RovioCommand", strData);
			JSONObject json = new JSONObject(strData) ;
			if(json != null&& json.has("command")){
				String command = json.getString("command");
				if(command != null){
					// command format: "<cmdValue>||<speed>"
					String[] result = command.split("\\|\\|");
					Map<String,Object> map = new HashMap<String,Object>();
					// A non-numeric part throws NumberFormatException, caught below.
					int cmdValue = Integer.parseInt(result[0]);
					// With "7||120", cmdValue is 7 and speed is 120; with "7", speed defaults to
					// 0; any parts after the second are ignored.
					map.put("speed", (result.length > 1) ? Integer.parseInt(result[1]) : 0);
					PivotControlUtil.getInstance().onMovementCommandReceived(cmdValue, map);
				}
			}
		} catch (JSONException e) {
			// Every failure is only logged and the command is dropped.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void handleUnkownMessage(String type,JSONObject data)
	{
		try {
			Log.d("RovioIncall", "~unkownMsg "+data.toString());
			if(type.equals("rovioType"))
			{

				if(data.has("payload"))
				{
					// The payload must be a JSON object; the cast expects exactly that.
					JSONObject obj = (JSONObject) data.get("payload");
					if(obj.has("rovioType"))
					{
						int roviotype = obj.getInt("rovioType");
						setPivotControlBtn(roviotype);

					}
				}
			}else if(type.equals("screensize"))
			{
				if(data.has("payload"))
				{
					JSONObject obj = (JSONObject) data.get("payload");
					// Missing fields stay 0. A width of 0 skips the update, while
					// {"rotatewidth":720} alone still updates with height 0.
					int width = 0;
					int height = 0;
					if(obj.has("rotatewidth"))
					{
						 width = obj.getInt("rotatewidth");
					}
					if(obj.has("rotateheight"))
					{
						 height = obj.getInt("rotateheight");
					}

					if(width > 0)
					{
						RTCWorker.getInstance().updateVideoView(width, height);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	// hangup the incall.
	public void hangupPressed()
	{
		// Goes through the static handler whether or not the call has started.
		RovioSocketConnectionManager.channelManagerHandler.hangupCall();
	}

	// move left
	public void leftPressed()
	{
		if(isStarted)
		PivotControlUtil.getInstance().leftPressed();
	}

	// move right
	public void rightPressed()
	{
		if(isStarted)
		PivotControlUtil.getInstance().rightPressed();
	}

	// move home
	public void homePressed()
	{
		if(isStarted)
		PivotControlUtil.getInstance().homePressed();
	}

	// make sound
	public void soundPressed()
	{
		// The sound button is looked up in the activity, not in videoView.
		if(isStarted)
		PivotControlUtil.getInstance().soundPressed((Button) activity.findViewById(R.id.video_sound_btn));
	}

}
