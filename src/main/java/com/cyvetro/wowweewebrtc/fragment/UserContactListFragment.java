/*
 * Shows the user's contacts as a grid with one view per contact, keeps that grid in step with
 * contact-list and presence events from the socket connection, and filters it from a search box.
 * updateContactList is the central step: it matches an incoming list against userContactList by
 * username and, according to access-mode bit flags, builds views, copies presence, removes
 * contacts or hides non-matching ones. userContactList, userContactViewAvailableList and the
 * grid's children are shared state that clearUserContactList resets together, and
 * renewLocalContact rebuilds them from Utils.friendList. Socket callbacks post view work to the UI
 * thread, while taps on a contact view become outgoing socket events or start a call fragment.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvetro.util.JsonHelper;
import com.cyvetro.util.SimpleAudioPlayer;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionResultHander;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.UserContactViewContainer;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;
import com.cyvetro.wowweewebrtc.util.PopupHandler;
import com.cyvetro.wowweewebrtc.util.RovioUserUtil;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Acts as both the socket result handler, receiving contact, presence and error events, and the
 * action listener that each contact view reports taps to.
 */
@SuppressLint("ValidFragment")
public class UserContactListFragment extends BaseFragment implements RovioSocketConnectionResultHander, UserContactViewContainer.RovioUserActionListener {

    /**
     * Bit flags that are combined into updateContactList's accessMode and tested with (mode &
     * FLAG) == FLAG. SEARCH is 3 and ALL is 7, so an ALL call also passes the SEARCH test, while
     * UPDATE (2) alone does not. INTERNAL (1024) shares no bit with the others, so it only builds
     * views that are missing.
     */
    public class ContactListAccessMode {
        public static final int ADD = 1;
        public static final int UPDATE = 1 << 1;
        public static final int DELETE = 1 << 2;
        public static final int SEARCH = ADD | UPDATE;
        static final int INTERNAL = 1 << 10;
        public static final int ALL = ADD | UPDATE | DELETE;
    }

    /**
     * Grid that holds the root view of every contact currently shown.
     */
    protected GridLayout userContactListView;
    /**
     * Cell width in pixels: the real display width divided by the grid's column count.
     */
    protected int gridWidth;
    protected UserContactViewContainer.MODE userContactMode;
    /**
     * Contact-to-view map. A contact in userContactList with no entry here has no view, for
     * example one hidden by the search filter.
     */
    protected Map<RovioUser, UserContactViewContainer> userContactViewAvailableList = new HashMap<>();
    protected RovioUser addingUser;
    private SearchView searchContactView;
    /**
     * Heights in dp, multiplied by display density wherever the delete button is sized.
     */
    private int DELETE_BTN_HEIGHT =70;
    private int DELETE_BTN_HEIGHT_TABLET = 80;
    /**
     * Contacts this fragment tracks. During a search it still holds every friend, even though only
     * the matches have views.
     */
    protected List<RovioUser> userContactList = new ArrayList<>();

    /**
     * Lets a subclass supply its own layout. The public constructor uses the default contact-list
     * layout.
     */
    protected UserContactListFragment(int layout) {
        super(layout);
    }

    /**
     * Copies the references into this fragment's own list, so later adds or removes on the
     * caller's list do not reach userContactList. The RovioUser objects themselves are shared.
     */
    public UserContactListFragment(List<RovioUser> userList) {
        this(R.layout.fragment_user_contact_list);
        for (RovioUser user : userList) {
            this.userContactList.add(user);
        }
    }

    @Override
    public void _onCreateView(View view) {

        ((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.CONTACT_LIST);
        // Every view built from userContactMode, both here and in the ADD stage, uses DELETE mode.
        userContactMode = UserContactViewContainer.MODE.DELETE;

        userContactListView = (GridLayout) view.findViewById(R.id.layout_user_contact_list);
        Point displaySize = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(displaySize);
        // For example, a 1080 px real width and 3 columns give 360 px cells.
        gridWidth = displaySize.x / userContactListView.getColumnCount();

        // The handler is registered before the contact-list request is sent, so the reply arrives
        // at socketContactList here.
        RovioSocketConnectionManager.getInstance(this).setResultHandler(this);
        RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_LIST, null, null);

        // Builds views for the contacts passed to the constructor. The list and the argument are
        // the same object, and INTERNAL adds nothing to it.
        updateContactList(this.userContactList, ContactListAccessMode.INTERNAL);

        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.LOGIN, context);
        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.REGISTRATION, context);

        searchContactView = (SearchView)view.findViewById(R.id.search_contact);
        // Looks up the SearchView's inner text field by its platform id name, because SearchView
        // does not expose that field directly.
        AutoCompleteTextView searchTextField = (AutoCompleteTextView) searchContactView.findViewById(searchContactView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        searchTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        if (searchTextField!=null)	{
            searchTextField.setBackgroundColor(Color.WHITE);
        }
        final View fragmentView = view;
        searchTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key hides the keyboard and restores the full list without the search
                // focus. Returning false lets the key's normal handling continue.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
                    renewLocalContact(true);
                }
                return false;
            }
        });
        searchTextField.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            }
        });
        searchContactView.setFocusable(false);
        searchContactView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change first rebuilds the full list from Utils.friendList, so the filter
                // always starts from every friend. Deleting a letter therefore widens the results
                // again.
                if(!newText.isEmpty()) {
                    renewLocalContact(false);
                    List<RovioUser> tmpUserContactList = new ArrayList<>();
                    for (RovioUser user : userContactList) {
                        // Pattern.quote makes the typed text literal, so "a.b" matches only the
                        // text "a.b". Case is ignored, and a hit anywhere in the username or the
                        // email keeps the contact.
                        if (Pattern.compile(Pattern.quote(newText), Pattern.CASE_INSENSITIVE).matcher(user.getUsername()).find() ||
                                Pattern.compile(Pattern.quote(newText), Pattern.CASE_INSENSITIVE).matcher(user.getEmail()).find()
                        ) {
                            tmpUserContactList.add(user);
                        }
                    }
                    // SEARCH removes the views of non-matching contacts but leaves them in
                    // userContactList. Each result is itself an entry of that list, so it is
                    // normally used up by the matching loop rather than added again.
                    updateContactList(tmpUserContactList,ContactListAccessMode.SEARCH);
                }else{
                    renewLocalContact(false);
                }
                return false;
            }
        });
        searchContactView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the query text without submitting it and restores the full
                // list.
                if (!hasFocus) {
                    searchContactView.setQuery("", false);
                    renewLocalContact(true);
                }
            }
        });
        // When the platform close button is found, its click clears the query and rebuilds the
        // full list. Otherwise the view is kept in its iconified state.
        int searchCloseButtonId =searchContactView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchContactView.findViewById(searchCloseButtonId);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchContactView.setQuery("", false);
                    renewLocalContact(true);
                }
            });
        }else {
            searchContactView.setIconified(true);
            searchContactView.setIconifiedByDefault(true);
        }
        searchContactView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView's own close behaviour run after the list is
                // restored.
                renewLocalContact(true);
                return false;
            }
        });

    }

    /**
     * Gives every listed contact that has a view the same delete-button setup that
     * updateContactList applies: the button is hidden and its height is set to the phone or tablet
     * value.
     */
    @Override
    public void _onFinishAutoScale(View view) {
        for(RovioUser user : userContactList) {
            if (userContactViewAvailableList.containsKey(user)) {
                boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);
                userContactViewAvailableList.get(user).deleteButton.setVisibility(View.GONE);
                ViewGroup.LayoutParams param = userContactViewAvailableList.get(user).deleteButton.getLayoutParams();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                param.height = (int) ((isTabletSize ? DELETE_BTN_HEIGHT_TABLET : DELETE_BTN_HEIGHT) * dm.density);
                userContactViewAvailableList.get(user).deleteButton.setLayoutParams(param);
            }
        }
    }

    /**
     * Only the view map is cleared. userContactList survives, so the next _onCreateView rebuilds a
     * view for each contact through INTERNAL.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userContactViewAvailableList.clear();
    }

    /**
     * Compares newUserContactList with userContactList by username. For example, with current [a,
     * b] and new [b, c]: a is unmatched and goes to the DELETE or SEARCH paths, b is matched and
     * may take presence, and c is left over for the ADD stage. Which effects happen depends on the
     * accessMode bits.
     */
    public void updateContactList(List<RovioUser> newUserContactList, int accessMode) {
        List<RovioUser> needAddUserContactList = new ArrayList<>();
        for (final RovioUser newUserContact : newUserContactList) {
            Log.d("webrtc", "UserContactListFragment::updateContactList: newUserContact >" + newUserContact.getUsername());
            // Working copy whose matched entries get removed. It also keeps the loops below from
            // changing the caller's list, which may be userContactList itself.
            needAddUserContactList.add(newUserContact);
        }

        List<RovioUser> needDeleteUserContactList = new ArrayList<>();
        for (RovioUser currentUserContact : this.userContactList) {
            Log.d("webrtc", "UserContactListFragment::updateContactList: currentUserContact >" + currentUserContact.getUsername());
            boolean isExistedFriend = false;
            List<RovioUser> removedNeedAddUserContactList = new ArrayList<>();
            for (RovioUser needAddUserContact : needAddUserContactList) {
                // Matching is by username only, not by object.
                if (currentUserContact.getUsername().equals(needAddUserContact.getUsername())) {
                    isExistedFriend = true;
                    removedNeedAddUserContactList.add(needAddUserContact);
                    if ((accessMode & ContactListAccessMode.UPDATE) == ContactListAccessMode.UPDATE) {
                        // A later contacts list fills Utils.friendList with new objects, which
                        // renewLocalContact draws; they take the presence too.
                        for (RovioUser friend : Utils.friendList) {
                            if (friend.getUsername().equals(needAddUserContact.getUsername())) {
                                friend.setPresence(needAddUserContact.getPresence());
                            }
                        }
                    }

                    // If the contact has a view and the UPDATE bit is set, presence is copied onto
                    // the local object and the local nickname onto the incoming one, so the
                    // server's copy keeps the name shown here.
                    if (userContactViewAvailableList.containsKey(currentUserContact)) {
                        if ((accessMode & ContactListAccessMode.UPDATE) == ContactListAccessMode.UPDATE) {

                            Log.d("webrtc", "UserContactListFragment::updateContactList: UPDATE");

                            currentUserContact.setPresence(needAddUserContact.getPresence());
                            needAddUserContact.setNickname(currentUserContact.getNickname());
                            UserContactViewContainer userContactView = userContactViewAvailableList.get(currentUserContact);
                            userContactView.setRovioUser(needAddUserContact);

                            // Shown only for a pure UPDATE call, which is a presence event, never
                            // for ALL or SEARCH. It fires whenever the contact is online after the
                            // copy.
                            if (accessMode == ContactListAccessMode.UPDATE && currentUserContact.isOnline()) {
                                String userOnlineMessage = getText(R.string.fd_list_user_online).toString();
                                // The string resource uses "%@" as its placeholder for the
                                // nickname.
                                userOnlineMessage=userOnlineMessage.replace("%@", currentUserContact.getNickname());
                                  Toast.makeText(context, userOnlineMessage, Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else {
                        // Builds a view for a contact that has none. In _onCreateView and
                        // renewLocalContact both lists are the same object, so needAddUserContact
                        // is the current contact itself and the map key matches later lookups.
                        if ((accessMode & ContactListAccessMode.INTERNAL) == ContactListAccessMode.INTERNAL) {
                            Log.d("webrtc", "UserContactListFragment::updateContactList: INTERNAL");
                            needAddUserContact.setNickname(currentUserContact.getNickname());
                            UserContactViewContainer needAddUserContactView = UserContactViewContainer.createView(context, userContactMode, this);
                            needAddUserContactView.setRovioUser(needAddUserContact);
                            userContactViewAvailableList.put(needAddUserContact , needAddUserContactView);
                            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                            param.width = gridWidth;
                            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
                            userContactListView.addView(needAddUserContactView.getRootView(), param);
                        } else if ((accessMode & ContactListAccessMode.UPDATE) == ContactListAccessMode.UPDATE) {
                            currentUserContact.setPresence(needAddUserContact.getPresence());
                            needAddUserContact.setNickname(currentUserContact.getNickname());
                        }
                    }
                    // Only the first incoming contact with this username is consumed. A duplicate
                    // username in the new list stays behind for the ADD stage.
                    break;
                }
            }
            // Matches are removed after the inner loop so that needAddUserContactList is not
            // changed while it is being iterated.
            for (RovioUser removeUserContact : removedNeedAddUserContactList) {
                needAddUserContactList.remove(removeUserContact);
            }

            if (isExistedFriend) {
                UserContactViewContainer tmpUserContactView = userContactViewAvailableList.get(currentUserContact);
                if (tmpUserContactView!=null){
                    // Rebinds the view to the local object, replacing the binding to the incoming
                    // object made in the UPDATE branch. The delete button is hidden and its height
                    // set, for example 70 dp × 3.0 density = 210 px on a phone.
                    tmpUserContactView.setRovioUser(currentUserContact);
                    tmpUserContactView.deleteButton.setVisibility(View.GONE);
                    ViewGroup.LayoutParams param = tmpUserContactView.deleteButton.getLayoutParams();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);
                    param.height = (int) ((isTabletSize ? DELETE_BTN_HEIGHT_TABLET : DELETE_BTN_HEIGHT) * dm.density);
                    tmpUserContactView.deleteButton.setLayoutParams(param);
                }
            }

            if (!isExistedFriend) {
                // A contact missing from a full list, which arrives in ALL mode, loses its view,
                // its map entry and its place in Utils.friendList, and a removal toast is shown.
                // Removal from userContactList is deferred because that list is being iterated.
                if ((accessMode & ContactListAccessMode.DELETE) == ContactListAccessMode.DELETE) {
                    if (userContactViewAvailableList.containsKey(currentUserContact)) {
                        Log.d("webrtc", "UserContactListFragment::updateContactList: DELETE");

                        UserContactViewContainer userContactView = userContactViewAvailableList.get(currentUserContact);
                        userContactListView.removeView(userContactView.getRootView());
                        needDeleteUserContactList.add(currentUserContact);
                        Utils.friendList.remove(currentUserContact);
                        userContactViewAvailableList.remove(currentUserContact);
                        PopupHandler.getInstance().showToast(PopupHandler.TOAST_TYPE.REMOVE_USER, (CoreActivity) context, currentUserContact.getNickname());

                    }
                }

                // In ALL mode the DELETE branch has already removed the map entry, so this finds
                // nothing. In SEARCH mode only the view is removed and the contact stays listed.
                if ((accessMode & ContactListAccessMode.SEARCH) == ContactListAccessMode.SEARCH) {
                    if (userContactViewAvailableList.containsKey(currentUserContact)) {
                        Log.d("webrtc", "UserContactListFragment::updateContactList: SEARCH");

                        UserContactViewContainer userContactView = userContactViewAvailableList.get(currentUserContact);
                        userContactListView.removeView(userContactView.getRootView());
                        userContactViewAvailableList.remove(currentUserContact);
                    }
                }
            }
        }
        for (RovioUser removeUserContact : needDeleteUserContactList) {
            this.userContactList.remove(removeUserContact);
        }

        // Adds the incoming contacts that matched no current username. A username already in
        // Utils.friendList gets the same hidden, resized delete button as a matched contact; any
        // other gets a userContactMode view exactly as createView built it.
        if ((accessMode & ContactListAccessMode.ADD) == ContactListAccessMode.ADD) {
            for (RovioUser needAddUserContact : needAddUserContactList) {
                Log.d("webrtc", "UserContactListFragment::updateContactList: needAddUserContact >" + needAddUserContact.getUsername());
                Log.d("webrtc", "UserContactListFragment::updateContactList: ADD");
                boolean isExist = false;
                for (RovioUser friend : Utils.friendList){
                    if (friend.getUsername().equals(needAddUserContact.getUsername())){
                        isExist = true;
                        break;
                    }
                }

                UserContactViewContainer needAddUserContactView;
                if (isExist){
                    needAddUserContactView = UserContactViewContainer.createView(context, UserContactViewContainer.MODE.DELETE, this);
                    needAddUserContactView.setRovioUser(needAddUserContact);

                    needAddUserContactView.deleteButton.setVisibility(View.GONE);
                    ViewGroup.LayoutParams param = needAddUserContactView.deleteButton.getLayoutParams();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();

                    boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);
                    param.height = (int) ((isTabletSize ? DELETE_BTN_HEIGHT_TABLET : DELETE_BTN_HEIGHT) * dm.density);
                    needAddUserContactView.deleteButton.setLayoutParams(param);

                }else {
                    needAddUserContactView = UserContactViewContainer.createView(context, userContactMode, this);
                    needAddUserContactView.setRovioUser(needAddUserContact);
                }
                userContactViewAvailableList.put(needAddUserContact , needAddUserContactView);
                this.userContactList.add(needAddUserContact);
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.width = gridWidth;
                param.height = GridLayout.LayoutParams.WRAP_CONTENT;
                userContactListView.addView(needAddUserContactView.getRootView(), param);

            }
        }
    }

    /**
     * Clears the grid, the map and the list together so that none of them refers to views or
     * contacts the others have dropped.
     */
    protected void clearUserContactList() {
        userContactListView.removeAllViews();
        userContactViewAvailableList.clear();
        userContactList.clear();
    }

    /**
     * Recomputes gridWidth from the current real display width and writes it into each child's
     * existing layout params. The null check skips calls made before _onCreateView has found the
     * grid.
     */
    public void updateGridViewLayout() {
        if(userContactListView != null) {
            for (int i = 0; i < userContactListView.getChildCount(); i++) {
                GridLayout.LayoutParams param = (GridLayout.LayoutParams) userContactListView.getChildAt(i).getLayoutParams();
                Point displaySize = new Point();
                ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(displaySize);
                gridWidth = displaySize.x / userContactListView.getColumnCount();
                param.width = gridWidth;
            }
        }
    }

    /**
     * Rebuilds the whole grid from Utils.friendList. Because the map is emptied first, INTERNAL
     * creates a view for every friend. A clear value of true also drops the search focus.
     */
    private void renewLocalContact(boolean clear){
        if (clear) searchContactView.clearFocus();
        clearUserContactList();
        for(RovioUser user : Utils.friendList){
            userContactList.add(user);
        }
        updateContactList(userContactList, ContactListAccessMode.INTERNAL);
    }

    @Override
    public void socketContactList(final List<RovioUser> userList) {
        Log.d("webrtc", "UserContactListFragment::socketContactList");
        // A null list is ignored. The update runs on the UI thread because it touches views, and
        // ALL mode adds, updates and deletes contacts in one pass.
        if (userList != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateContactList(userList, ContactListAccessMode.ALL);
                }
            });
        }
    }

    @Override
    public void socketContactDelete(JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketContactDelete: " + jsonArr.toString());
    }

    @Override
    public void socketContactAdd(JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketContactAdd: " + jsonArr.toString());
    }

    @Override
    public void socketLogout(JSONArray jsonArr) {
        // Any logout event ends the session through CoreActivity.logout after its payload is
        // logged.
        Log.d("webrtc", "UserContactListFragment::socketLogout: " + jsonArr.toString());
        ((CoreActivity) context).logout(true);
    }

    @Override
    public void socketSearchUser(JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketSearchUser: " + jsonArr.toString());
    }

    @Override
    public void socketBlocklistAdd(JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketBlocklistAdd: " + jsonArr.toString());
    }

    @Override
    public void socketBlocklistDelete(JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketBlocklistDelete: " + jsonArr.toString());
    }

    @Override
    public void socketPresenceEvent(final JSONArray jsonArr) {
        Log.d("webrtc", "UserContactListFragment::socketPresenceEvent: " + jsonArr.toString());
        if (jsonArr != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UPDATE mode only changes contacts that are already listed. Users not in the
                    // list are ignored, since neither the ADD bit nor the DELETE bit is set.
                    updateContactList(RovioUserUtil.convertListFromJson(jsonArr), ContactListAccessMode.UPDATE);
                }
            });
        }
    }

    @Override
    public void socketDidConnected(boolean error, String errorMsg) {
        Log.d("webrtc", "UserContactListFragment::socketDidConnected");
    }

    @Override
    public void addFriend(RovioUser userData) {
        Log.d("webrtc", "UserContactListFragment::addFriend");
        // Sends the username as the event payload and shows the add toast at once, before any
        // reply. socketContactAdd only logs, so the grid is not changed here.
        JSONArray jsonArr = JsonHelper.toJsonArr(userData.getUsername());
        RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_ADD, jsonArr);
        String addContactMessage = getText(R.string.fd_list_add_contact).toString();
        addContactMessage=addContactMessage.replace("%@", userData.getNickname());
        Toast.makeText(context,  addContactMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deleteFriend(RovioUser userData) {
        Log.d("webrtc", "UserContactListFragment::deleteFriend");
        JSONArray jsonArr = JsonHelper.toJsonArr(userData.getUsername());
        // Nothing changes locally here. The view is removed only through updateContactList's
        // DELETE path.
        RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_DELETE, jsonArr);
    }

    @Override
    public void callFriend(RovioUser userData, boolean search) {
        Log.d("webrtc", "UserContactListFragment::callFriend");
            // An offline contact can still be called when the request comes from a search.
            // Otherwise a USER_OFFLINE toast is shown instead.
            if (!userData.isOnline() && !search) {
                PopupHandler.getInstance().showToast(PopupHandler.TOAST_TYPE.USER_OFFLINE, (CoreActivity) context, userData.getNickname());
                return;
            }
            Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
            // Only starts a call when the in-call container is empty, so a tap while a call
            // fragment is showing does nothing. It then shows the call screen, places the call
            // with the ICE server list and starts the ringing sound.
            if (fragment == null) {
                FragmentHelper.switchFragment(getFragmentManager(), new PhoneCallFragment(userData, true), R.id.layout_incall_video, true);
                RovioSocketConnectionManager.channelManagerHandler.callTarget(userData.getUsername(), RovioServerManager.getInstance().getIceServerList());
                SimpleAudioPlayer.getInstance().playMusic(R.raw.ringing_phone_mike_koenig_1503628110, true);
        }
    }

    @Override
    public void addBlacklist(RovioUser userData) {
        Log.d("webrtc", "UserContactListFragment::addBlacklist");
        JSONArray jsonArr = JsonHelper.toJsonArr(userData.getUsername());
        RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_BLOCKLIST_ADD, jsonArr);
    }

    @Override
    public void deleteBlacklist(RovioUser userData) {
        Log.d("webrtc", "UserContactListFragment::deleteBlacklist");
        JSONArray jsonArr = JsonHelper.toJsonArr(userData.getUsername());
        RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_BLOCKLIST_DELETE, jsonArr);
    }

    @Override
    public void socketDidReceivedError(final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.ERROR, context, 0, PivotDialogUtil.getErrorRes(msg));
            }
        });
        // An error also discards any pending addingUser.
        addingUser = null;
    }

    @Override
    public void socketUpdatePwd(boolean result) {
        // The loading dialog is dismissed directly, while the success or error dialog is shown
        // from the UI thread.
        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.UPDATE_PWD, context);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result)
                    PivotDialogUtil.showUpdatePwdSuccessDialog(PivotDialogUtil.TYPE.LOGIN, context, 0, R.string.setting_pwd_update_success);
                else
                    PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.ERROR, context, 0, R.string.error_errorupdatepassword);
            }
        });
    }

}
