/*
 * Opens MyProfile in two ways: as a user reaches it, through the profile item of Main3Activity's
 * bottom navigation, or directly with a uid extra for another member. Each test first writes the
 * user's record through Jobs. The tests check the fields shown, the logout dialog, a photo upload
 * and what happens after the activity is destroyed. Jobs.idle runs between steps so that database
 * callbacks, dialogs and started activities have arrived before anything is read.
 */
package com.calbelio.decency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One's own profile and another member's, log out, and a new photo. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    /**
     * 86,400,000 ms, computed as a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Opens the profile as a user does: the profile item of Main3Activity's bottom bar. */
    private static MyProfile openOwnProfile() {
        Main3Activity main = Robolectric.setupActivity(Main3Activity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // Lets the navigation selection run its action, so the MyProfile intent has been started
        // before it is read.
        Jobs.idle();
        MyProfile profile = Robolectric.buildActivity(MyProfile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Jobs.idle();
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsTheAccountAndItsCounts() {
        String uid = Jobs.signUp(true);
        Map<String, Object> recent = new HashMap<>();
        // Of the two entries, joined 2 and 40 days ago, countClass is expected to be 1, so the
        // older entry is not counted.
        recent.put("joined", System.currentTimeMillis() - 2 * DAY);
        Map<String, Object> old = new HashMap<>();
        old.put("joined", System.currentTimeMillis() - 40 * DAY);
        Jobs.set("users/" + uid + "/classroom/c1", recent);
        Jobs.set("users/" + uid + "/classroom/c2", old);
        // Two saved messages give a text_saved of 2.
        Jobs.set("users/" + uid + "/savedmessages/m1/message", "one");
        Jobs.set("users/" + uid + "/savedmessages/m2/message", "two");

        MyProfile profile = openOwnProfile();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), text(profile, R.id.emailAddress));
        assertEquals("0800 123", text(profile, R.id.text_phone));
        assertEquals("Test User", text(profile, R.id.tv_name));
        // The role is expected letter-spaced with a leading space.
        assertEquals(" A D M I N", text(profile, R.id.tv_address));
        assertEquals("1", text(profile, R.id.countClass));
        assertEquals("2", text(profile, R.id.text_saved));
    }

    @Test
    public void anotherMembersProfileHidesEmailAndPhone() {
        String other = Jobs.signUp(false);
        // The second sign-up leaves the admin user signed in, so other names a different member.
        Jobs.signUp(true);
        Intent intent = new Intent().putExtra("uid", other);
        MyProfile profile = Robolectric.buildActivity(MyProfile.class, intent).setup().get();
        Jobs.idle();
        assertEquals("Hidden", text(profile, R.id.emailAddress));
        assertEquals("Hidden", text(profile, R.id.text_phone));
        assertEquals("Test User", text(profile, R.id.tv_name));
        assertEquals(" S T U D E N T", text(profile, R.id.tv_address));
    }

    @Test
    public void logOutSignsOutAndReturnsToTheLauncher() {
        Jobs.signUp(false);
        MyProfile profile = openOwnProfile();
        // The settings button opens an AlertDialog, and its positive button logs out.
        profile.findViewById(R.id.settingbutton).performClick();
        Jobs.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logging out must sign out, finish the profile and start AppLauncher.
        assertTrue(profile.isFinishing());
        assertEquals(AppLauncher.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedPhotoIsUploadedAndItsUrlSaved() throws Exception {
        String uid = Jobs.signUp(false);
        MyProfile profile = openOwnProfile();
        profile.findViewById(R.id.imgUser).performClick();
        // The photo tap starts an activity for result. Its intent is handed back in receiveResult
        // so the request code matches.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();

        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a real 4 by 4 PNG, so the app has bytes to read from the picked file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Jobs.idle();

        String url = (String) Jobs.get("users/" + uid + "/imageurl");
        assertTrue(url, url.startsWith("file:") && url.endsWith("_image.jpg"));
        // The saved URL must point to a file of the same length as the picked PNG.
        assertEquals(png.length(), new File(Uri.parse(url).getPath()).length());
    }

    @Test
    public void aClosedProfileNoLongerFollowsTheUserRecord() {
        String uid = Jobs.signUp(false);
        // Without a uid extra the profile shows the signed-in user.
        ActivityController<MyProfile> controller = Robolectric.buildActivity(MyProfile.class).setup();
        Jobs.idle();
        // The activity is destroyed before the name changes, so any listener it still held would
        // rewrite tv_name.
        controller.pause().stop().destroy();
        Jobs.set("users/" + uid + "/username", "New Name");
        Jobs.idle();
        assertEquals("Test User", text(controller.get(), R.id.tv_name));
    }

    @Test
    public void aMemberRecordWithoutAdminAccessShowsAStudent() {
        String other = Jobs.signUp(false);
        // Removing adminaccess entirely must still give the student label.
        Jobs.set("users/" + other + "/adminaccess", null);
        MyProfile profile = Robolectric.buildActivity(MyProfile.class, new Intent().putExtra("uid", other)).setup().get();
        Jobs.idle();
        assertEquals(" S T U D E N T", text(profile, R.id.tv_address));
    }
}
