/*
 * Edits the user's display name. Each text change sends an update-nickname event carrying
 * [{"nickname": text}] through the socket manager and stores the text on Utils.user. The field is
 * prefilled from Utils.user.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDisplayNameFragment extends BaseFragment {

    public EditDisplayNameFragment() {
        super(R.layout.fragment_edit_display_name);
    }

    @Override
    public void _onCreateView(View view) {

        final EditText displayNameEditText = (EditText) view.findViewById(R.id.edit_display_name);

        displayNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is captured once in a final variable so the posted runnable sends the
                // value present at this change.
                final String displayName = displayNameEditText.getText().toString();

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONArray jsonArray = new JSONArray();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("nickname", displayName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        jsonArray.put(object);
                        // An event goes out on every keystroke, not only when editing finishes.
                        RovioSocketConnectionManager.getInstance((CoreActivity) context).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_UPDATE_NICKNAME, jsonArray);
                        Utils.user.setNickname(displayName);
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listener is attached before this prefill, so opening the screen sends the current
        // nickname once.
        displayNameEditText.setText(Utils.user.getNickname());

        // Closing steps back three screens.
        setCloseBtnAtSetting(view, 3);

    }
}
