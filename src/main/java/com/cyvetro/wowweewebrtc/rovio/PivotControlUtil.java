/*
 * Sends pivot movement commands from the on-screen controls over the data channel, and carries out
 * such commands on a locally selected pivot-type Rovio. Outgoing commands are JSON objects whose
 * "command" field joins the enum value and a fixed speed. The left and right buttons send them
 * after a delay while held. Incoming commands pass through onMovementCommandReceived, which checks
 * the robot and the speed, then runs left and right turns on the UI thread as a burst followed by
 * a stop. setContext must be given an Activity before a left or right command arrives, and
 * sendCounter is shared by both turn directions.
 */
package com.cyvetro.wowweewebrtc.rovio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPivotCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PivotControlUtil {
    private Context context;
    /**
     * Delay in milliseconds before a held button's command is posted.
     */
    public static final int  SEND_COMMAND_REPEAT_INTERVAL=300;
    /**
     * Fixed speed appended to every outgoing command string.
     */
    public static final int MOVEMENT_SPEED =3;
    public static PivotControlUtil instance;
    /**
     * Delay in milliseconds between receiving a turn command and starting its burst.
     */
    public static final int TIMES_BETWEEN_SENDS=50;
    /**
     * Number of 20-degree turns sent for each received left or right command.
     */
    public static final int NUMBER_OF_REPEATS=5;

    /**
     * Creates the shared instance on first call and returns that same object afterwards; context
     * stays null until setContext is called.
     */
    public static PivotControlUtil getInstance(){
        if(instance==null){
            instance=new PivotControlUtil();
        }

        return instance;
    }
    public void setContext(Context context){
        this.context=context;
    }

    public void sendPivotCommand(MovementCommandValue command){
        // The value and speed are joined with "||", so TurnLeft (0) becomes "0||3".
        String commandWithSpeed=command.value+"||"+MOVEMENT_SPEED;
        JSONObject json=new JSONObject();
        try {
            json.put("command",commandWithSpeed);
        }catch (JSONException e){
            e.printStackTrace();
        }
        RovioSocketConnectionManager.channelManagerHandler.dataChannelSendData(json.toString());
    }

    public void leftPressed(){
        sendPivotCommand(MovementCommandValue.MovementCommand_TurnLeft);
    }
    public void rightPressed(){
        sendPivotCommand(MovementCommandValue.MovementCommand_TurnRight);
    }

    public void homePressed(){
        sendPivotCommand(MovementCommandValue.MovementCommand_Home);
    }
    /**
     * Flips the local audio state in RTCWorker and sets the button background to match the new
     * state, so the icon shows whether audio is now on or off.
     */
    public void soundPressed(Button soundBtn){
        if(RTCWorker.getInstance().localAudioEnabled()){
            RTCWorker.getInstance().setLocalAudioEnabled(false);
            soundBtn.setBackgroundResource(R.drawable.btn_incall_audio_off);
        }else{
            RTCWorker.getInstance().setLocalAudioEnabled(true);
            soundBtn.setBackgroundResource(R.drawable.btn_incall_audio_on);
        }

    }

    /**
     * Pressing or moving on a button posts one command to run after SEND_COMMAND_REPEAT_INTERVAL
     * (300 ms). Each move event posts it again, so a drag can queue several sends; releasing the
     * finger cancels what is pending, as the click sends the command too. Returning false leaves the
     * event to the button's normal handling.
     */
    public void setPivotButton(View view){
        ImageButton leftBtn=(ImageButton) view.findViewById(R.id.video_left_btn);
       // Each button gets its own Handler and Runnable, so removing callbacks on release cancels
       // only that button's pending sends. new Handler() binds to the calling thread's Looper, so
       // this must run on a thread that has one.
       final Handler leftBtnHandler=new Handler();
        final Runnable leftBtnCallback = new Runnable() {
            @Override
            public void run() {
                leftPressed();
            }
        };
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    leftBtnHandler.postDelayed(leftBtnCallback,SEND_COMMAND_REPEAT_INTERVAL);

                }else if(event.getAction()==MotionEvent.ACTION_MOVE){
                    leftBtnHandler.postDelayed(leftBtnCallback,SEND_COMMAND_REPEAT_INTERVAL);
                }
                else if(event.getAction()==MotionEvent.ACTION_POINTER_UP||event.getAction()==MotionEvent.ACTION_UP){
                    // removeCallbacks drops every pending post of this Runnable, including several
                    // queued by move events.
                    leftBtnHandler.removeCallbacks(leftBtnCallback);
                }
                return false;
            }
        });

        // The right button mirrors the left one with its own Handler and Runnable.
        ImageButton rightBtn=(ImageButton) view.findViewById(R.id.video_right_btn);
        final Handler rightBtnHandler=new Handler();
        final Runnable rightBtnCallback = new Runnable() {
            @Override
            public void run() {
                rightPressed();
            }
        };
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    rightBtnHandler.postDelayed(rightBtnCallback,SEND_COMMAND_REPEAT_INTERVAL);

                }else if(event.getAction()==MotionEvent.ACTION_MOVE){
                    rightBtnHandler.postDelayed(rightBtnCallback,SEND_COMMAND_REPEAT_INTERVAL);
                }
                else if(event.getAction()==MotionEvent.ACTION_POINTER_UP||event.getAction()==MotionEvent.ACTION_UP){
                    rightBtnHandler.removeCallbacks(rightBtnCallback);
                }
                return false;
            }
        });

    }

    /**
     * Counts turns sent in the current burst; left and right bursts both increment and reset it.
     */
    public int sendCounter;
    public void onMovementCommandReceived(final int command, Map<String,Object> msgMap){
        // Only logs here; the check below also returns when no Rovio is selected.
        if(BlueToothDeviceHelper.getInstance().getSelectedRovio()==null){
            Log.e("PIVOT_ERROR","Received a command but could not process it because not Rovio connected");
        }
        // Commands are ignored unless the selected Rovio is of the pivot type.
        if(!(BlueToothDeviceHelper.getInstance().getSelectedRovio()!=null&&(BlueToothDeviceHelper.getInstance().getSelectedRovio().getType()== RovioRobot.RovioRobotType.RovioRobot_Pivot))){
            return;
        }
        final int speed;
        try {
            // A missing speed becomes the string "null" through String.valueOf and fails parsing
            // like any other non-numeric value.
            speed=Integer.parseInt(String.valueOf(msgMap.get("speed")));
        }catch (NumberFormatException e){
            Log.e("PIVOT_ERROR","Received a command with an invalid speed");
            return;
        }
        // The speed is used as an index into the drive speed enum, so it must run from 0 to one
        // less than its count; for example, 3 picks the fourth constant.
        if(speed<0||speed>=RovioPivotCommandValues.kRovioPivotDriveSpeed.values().length){
            Log.e("PIVOT_ERROR","Received a command with an out of range speed: "+speed);
            return;
        }
        // Left and right are scheduled through runOnUiThread, which needs context to be an
        // Activity.
        if(command==MovementCommandValue.MovementCommand_TurnLeft.value){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created on the UI thread, so its posts run on the main Looper.
                    final Handler movementTimer = new Handler();
                    // The burst starts TIMES_BETWEEN_SENDS (50 ms) after the command arrives, and
                    // the whole do-while then runs within this single callback.
                    movementTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each pass sends one turn; once the counter passes the limit the robot is stopped and the counter reset
                            do {
                                sendCounter++;
                                System.out.println(sendCounter);
                                // With NUMBER_OF_REPEATS at 5, passes 1 to 5 each turn by 20. The
                                // sixth pass stops the robot and sets the counter back to 0.
                                if(sendCounter>NUMBER_OF_REPEATS){
                                    movementTimer.removeCallbacks(this);
                                    sendCounter=0;
                                    BlueToothDeviceHelper.getInstance().getSelectedRovio().pilotTiltStop();
                                    return;
                                }
                                // The turn angle is fixed at 20 per call; only the speed comes
                                // from the message.
                                BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotTurnLeftByAngleAndSpeed(20, RovioPivotCommandValues.kRovioPivotDriveSpeed.values()[speed]);
                            } while (sendCounter<=NUMBER_OF_REPEATS);
                        }
                    },TIMES_BETWEEN_SENDS);


                }
            });

        }else if(command==MovementCommandValue.MovementCommand_TurnRight.value){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same burst as the left turn and sharing sendCounter with it, but turning
                    // right.
                    final Handler movementTimer = new Handler();
                    movementTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            do {
                                sendCounter++;
                                if(sendCounter>NUMBER_OF_REPEATS){
                                    movementTimer.removeCallbacks(this);
                                    sendCounter=0;
                                    BlueToothDeviceHelper.getInstance().getSelectedRovio().pilotTiltStop();
                                    return;
                                }
                                BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotTurnRightByAngleAndSpeed(20, RovioPivotCommandValues.kRovioPivotDriveSpeed.values()[speed]);
                            } while (sendCounter<=NUMBER_OF_REPEATS);
                        }
                    },TIMES_BETWEEN_SENDS);


                }
            });

        }else if(command==MovementCommandValue.MovementCommand_Home.value){
            // Home ignores the requested speed, uses a fixed drive speed constant and runs
            // directly on the calling thread without a timer.
            BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotDriveToHome(RovioPivotCommandValues.kRovioPivotDriveSpeed.kRovioPivotDriveSpeed12);
        }
    }

    /**
     * The integer values travel in the command string and are what onMovementCommandReceived
     * compares against; only TurnLeft, TurnRight and Home are acted on here.
     */
    public static enum MovementCommandValue{
        MovementCommand_TurnLeft(0),
        MovementCommand_TurnRight(1),
        MovementCommand_Home(2),
        MovementCommand_DriveForward(3),
        MovementCommand_DriveBackward(4),
        MovementCommand_TiltUp(5),
        MovementCommand_TiltDown(6),
        MovementCommand_TiltHomePosition(7);

        int value;
       private MovementCommandValue(int value) {
            this.value=value;
        }

    }

}
