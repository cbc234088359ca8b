/*
 * Test screen that runs a call through a ChannelManagerHandler of the Google channel type.
 * onCreate builds the manager, passes this activity as its callback handler and gives it the video
 * layout. Button clicks set the room and call a fixed name, hang up, or switch to registration.
 * The manager reports back through the BaseChannelHandler methods: an incoming call asks to answer
 * or reject, and a started call reveals the video group. onDestroy releases the manager.
 */
package com.cyvetro.wowweewebrtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvetro.wowweewebrtc.channel.BaseChannelManager;
import com.cyvetro.wowweewebrtc.channel.ChannelManagerHandler;
import com.cyvetro.wowweewebrtc.util.UnhandledExceptionHandler;

import org.json.JSONObject;

public class MainActivity extends Activity implements BaseChannelManager.BaseChannelHandler {
	
	String CALLER_A = "caller1";
	String CALLER_B = "caller2";
	
	
	ChannelManagerHandler channelManager;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   // Installed first so that any uncaught exception on a thread without its own handler
	   // reaches UnhandledExceptionHandler.
	   Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
	   setContentView(R.layout.activity_main);
	   
	   //Get LinearLayout for videoView
	   LinearLayout videoView = (LinearLayout) findViewById(R.id.video_view);
	   
		//hide the status bar and keep the screen on
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   
	   channelManager = new ChannelManagerHandler(ChannelManagerHandler.CHANNEL_TYPE.CHANNEL_GOOGLE, this);
	   channelManager.setView(this, videoView);
	}
   
   public void buttonHandler(View v)
   {
	   switch(v.getId())
	   {
		case R.id.caller_btn:
			EditText callerBox = (EditText) findViewById(R.id.room_id);
			// The room id must be set before callTarget, which always calls CALLER_A.
			channelManager.setRoomId(callerBox.getText().toString());		
			channelManager.callTarget(CALLER_A);
			break;
		case R.id.hangup_btn:
			channelManager.hangupCall();
			break;
		case R.id.reg_user_btn:
			Intent regActivity = new Intent(this, UserRegisterActivity.class);
			this.startActivity(regActivity);
			// Finishing removes this screen from the back stack, and onDestroy then releases the
			// channel manager.
			this.finish();
			break;
		default:
			
			break;
	   }
   }
   
   protected void onDestroy()
   {
	   // channelManager is only assigned at the end of onCreate, so it can still be null here.
	   if(channelManager!=null)
	   {
		   channelManager.onDestroy();
	   }
	   super.onDestroy();
   }

	@Override
	public void handleUnknownMessageType(String type, JSONObject msg) {
		
	}

	@Override
	public void handleIncomingCall(final String from) {
		// Built and shown directly with no runOnUiThread, so this callback has to arrive on the UI
		// thread.
		new AlertDialog.Builder(this)
	    .setMessage("View call from")
	    .setPositiveButton("Answer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	channelManager.answerCall(CALLER_A);
            }
        })
        .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				channelManager.rejectCall();
			}
		})
         .show();
	}

	@Override
	public void startVideoCall() {
		// Reveals the call controls and video; findViewById and setVisibility need the UI thread.
		RelativeLayout videoUiLayout = (RelativeLayout) findViewById(R.id.video_group_layout);
		videoUiLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void handleDataFromDataChannel(byte[] data) {
		
		
	}

	@Override
	public void endCall() {
		
	}
   
   
   
}
