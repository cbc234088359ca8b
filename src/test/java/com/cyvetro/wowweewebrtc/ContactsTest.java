package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static com.cyvetro.wowweewebrtc.StandInPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.fragment.SearchFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventEmitter;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The contact list, presence, filter, delete; search and add a friend. */
@RunWith(AppTestRunner.class)
public class ContactsTest {

    /**
     * Runs as both setup and teardown, so state left by an earlier test, even one that failed, is
     * cleared before the next one starts.
     */
    @Before
    @After
    public void reset() throws Exception {
        StandInPeer.resetApp();
    }

    /** Registers the app's account with the given contacts (mutual), all left offline. */
    static StandInPeer accountWith(StandInPeer... contacts) throws Exception {
        // The account connects only long enough to add its contacts; the app later logs in as this
        // same peer.
        StandInPeer me = StandInPeer.register("Me").connect();
        List<String> names = new ArrayList<String>();
        // The awaited names begin with the list event, followed by each contact's username in the
        // order the adds were emitted.
        names.add("contacts list");
        for (StandInPeer contact : contacts) {
            me.emit("contacts add", contact.username);
            names.add(contact.username);
        }
        // Waits on the collected names before disconnecting, so the disconnect follows the
        // server's answers to the adds.
        me.await(names.toArray(new String[0]));
        me.disconnect();
        return me;
    }

    /** The rows of the contact grid on the menu screen. */
    static List<View> rows(CoreActivity activity) {
        // Throws if the current menu fragment has no view yet, which is why awaitNames checks
        // getView before reading names.
        ViewGroup grid = (ViewGroup) menu(activity).getView().findViewById(R.id.layout_user_contact_list);
        List<View> rows = new ArrayList<View>();
        // Child order is display order, and the order assertions rely on it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    /**
     * Joins every row's display name with single spaces, so rows "On" and "Off" give "On Off".
     */
    static String names(CoreActivity activity) {
        StringBuilder names = new StringBuilder();
        for (View row : rows(activity)) {
            names.append(((TextView) row.findViewById(R.id.txt_display_name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Matches on nickname, not username; if no row matches it fails with the list actually shown,
     * so a missing contact gives a readable error.
     */
    static View row(CoreActivity activity, StandInPeer user) {
        for (View row : rows(activity)) {
            if (user.nickname.equals(((TextView) row.findViewById(R.id.txt_display_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(user.nickname + " not in " + names(activity));
    }

    /**
     * A row counts as online only when its status image was created from the online icon resource.
     */
    static boolean online(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_status)).getDrawable()).getCreatedFromResId()
                == R.drawable.icons_status_online;
    }

    /** Waits for the contact list (not the search screen) to show these names in this order. */
    static void awaitNames(CoreActivity activity, String names) {
        // The search screen also has this grid (searchAndAddFriend reads its results through
        // names), so the SearchFragment exclusion keeps search results from satisfying the wait.
        waitFor("contacts " + names, () -> menu(activity) instanceof UserContactListFragment
                && !(menu(activity) instanceof SearchFragment) && menu(activity).getView() != null
                && names.equals(names(activity)));
    }

    /** Logs the app in as me and waits for the contact list to show these contacts in this order. */
    static CoreActivity loginSeeing(StandInPeer me, StandInPeer... shown) {
        CoreActivity activity = StandInPeer.startAndLogin(me);
        StringBuilder names = new StringBuilder();
        for (StandInPeer contact : shown) {
            names.append(contact.nickname).append(' ');
        }
        // Builds the expected text in the same space-joined form that names returns, so the order
        // of shown is the order asserted.
        awaitNames(activity, names.toString().trim());
        return activity;
    }

    static void awaitToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /**
     * The list after login puts online contacts first; a contact coming online is shown; a
     * list whose contact has no avatar url still shows.
     */
    @Test
    public void contactListOnlineFirstThenPresence() throws Exception {
        // Off is never connected and On is, so the online-first rule must put On before Off even
        // though Off was added first.
        StandInPeer off = StandInPeer.register("Off");
        StandInPeer on = StandInPeer.register("On").connect();
        CoreActivity activity = loginSeeing(accountWith(off, on), on, off);
        assertTrue(online(row(activity, on)));
        assertTrue(!online(row(activity, off)));

        off.connect();
        // The toast template uses "%@" as its placeholder, and the nickname is substituted in to
        // get the exact expected text.
        awaitToast(activity.getString(R.string.fd_list_user_online).replace("%@", off.nickname));
        assertTrue(online(row(activity, off)));

        // A list entry that carries no avatar field.
        JSONObject noAvatar = new JSONObject().put("username", on.username).put("email", on.username)
                .put("nickname", on.nickname).put("presence", "online");
        // Calls the socket client's onEvent by reflection, as if the server had pushed the list
        // event, with the users wrapped in an array inside the argument array and no acknowledge.
        ReflectionHelpers.callInstanceMethod(EventEmitter.class, RovioSocketConnectionManager.socketClient, "onEvent",
                ClassParameter.from(String.class, "contacts list"),
                ClassParameter.from(JSONArray.class, new JSONArray().put(new JSONArray().put(noAvatar))),
                ClassParameter.from(Acknowledge.class, null));
        // Only On remains, which shows the pushed list replaces the shown one instead of merging
        // with it.
        awaitNames(activity, on.nickname);
        off.disconnect();
        on.disconnect();
    }

    /**
     * The search field filters the list locally; more → delete removes a contact. After the
     * list that the server then pushes, a contact going offline shows offline in the list, in a
     * filter and after it, and is not called.
     */
    @Test
    public void filterThenDeleteContact() throws Exception {
        StandInPeer ann = StandInPeer.register("Ann").connect();
        StandInPeer bob = StandInPeer.register("Bob");
        // Ann is online and Bob offline, so the list orders Ann first.
        CoreActivity activity = loginSeeing(accountWith(ann, bob), ann, bob);

        SearchView search = (SearchView) menu(activity).getView().findViewById(R.id.search_contact);
        // The query is part of Bob's username in upper case, so the filter must match regardless
        // of case, while rows still show nicknames.
        search.setQuery(bob.username.substring(0, 6).toUpperCase(), false);
        // Idles the main looper so any posted filter work has run before the grid is read.
        ShadowLooper.idleMainLooper();
        assertEquals(bob.nickname, names(activity));
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        // Clearing the query restores the full list in its original order.
        assertEquals(ann.nickname + " " + bob.nickname, names(activity));

        View bobRow = row(activity, bob);
        // The delete button appears only after the same row's more button is pressed.
        bobRow.findViewById(R.id.btn_more).performClick();
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.btn_delete).getVisibility());
        bobRow.findViewById(R.id.btn_delete).performClick();
        // Deletion is confirmed both by the row leaving the list and by the remove toast.
        awaitNames(activity, ann.nickname);
        awaitToast(activity.getString(R.string.fd_list_remove_contact).replace("%@", bob.nickname));

        ann.disconnect();
        // From here on, the row must stay offline while filtered and after the filter is cleared.
        waitFor("ann offline", () -> !online(row(activity, ann)));
        search.setQuery(ann.username.substring(0, 6), false);
        ShadowLooper.idleMainLooper();
        assertFalse(online(row(activity, ann)));
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertFalse(online(row(activity, ann)));
        // Clicking an offline contact's row shows the offline toast.
        row(activity, ann).performClick();
        awaitToast(activity.getString(R.string.fd_list_clik_offline_user).replace("%@", ann.nickname));
    }

    /** + → search screen → users search → add → contacts add → the list shows the friend. */
    @Test
    public void searchAndAddFriend() throws Exception {
        // Zed is online but not a contact of Me, so only the search screen can show him.
        StandInPeer zed = StandInPeer.register("Zed").connect();
        StandInPeer me = StandInPeer.register("Me");
        CoreActivity activity = StandInPeer.startAndLogin(me);

        click(activity, R.id.btn_add);
        assertTrue(menu(activity) instanceof SearchFragment);
        ((SearchView) menu(activity).getView().findViewById(R.id.search_contact)).setQuery(zed.nickname, true);
        // Submitting the nickname runs the search; the grid must then hold exactly Zed's row.
        waitFor("search result", () -> names(activity).equals(zed.nickname));
        // On the search screen the row's more button acts as add, which the add toast confirms.
        row(activity, zed).findViewById(R.id.btn_more).performClick();
        awaitToast(activity.getString(R.string.fd_list_add_contact).replace("%@", zed.nickname));
        // After the add the app is back on the contact list, and Zed shows online because he
        // stayed connected.
        awaitNames(activity, zed.nickname);
        assertTrue(online(row(activity, zed)));
        // Checks that the add also reached Zed's side, as a list event carrying Me's username.
        zed.await("contacts list", me.username);
        zed.disconnect();
    }
}
