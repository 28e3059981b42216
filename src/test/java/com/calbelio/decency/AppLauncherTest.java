/*
 * Drives AppLauncher's sign-in screen under Robolectric, with a SchoolServer running on port 8089
 * for the length of each test. setUp creates one account, remembers its email and signs out, so
 * every test starts signed out with a known account. signIn sets the device id, fills the form and
 * clicks submit. The asynchronous outcomes are then awaited with Jobs.waitFor: either formBack,
 * meaning the attempt ended and the form came back, or a started activity. The tests cover field
 * validation, binding an account to one device, wrong passwords, skipping the form when already
 * signed in, and the registration page.
 */
package com.calbelio.decency;

import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in through the device-authorization stand-in, and register. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    private SchoolServer server;
    private String email;

    @Before
    public void setUp() throws Exception {
        // Started per test and stopped in tearDown, so the port is free for the next test.
        server = SchoolServer.start(8089);
        Jobs.signUp(false);
        // signUp leaves the new account signed in, which is what makes the current user non-null
        // here.
        email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppLauncher signIn(String device, String emailText, String password) throws Exception {
        // Written before the activity is created, so each call runs as the named device; the
        // two-device test relies on this.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        final AppLauncher activity = Robolectric.setupActivity(AppLauncher.class);
        ((TextInputEditText) activity.findViewById(R.id.email_address)).setText(emailText);
        ((TextInputEditText) activity.findViewById(R.id.password)).setText(password);
        // Only starts the attempt; network results come later, so callers must wait before
        // asserting.
        activity.findViewById(R.id.submitLogin).performClick();
        return activity;
    }

    private static Callable<Boolean> formBack(final AppLauncher activity) {
        // Both conditions must hold: the form is visible and the progress indicator is gone,
        // meaning the attempt has finished either way.
        return () -> activity.findViewById(R.id.linearLayout2).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.login_progress).getVisibility() == View.GONE;
    }

    @Test
    public void showsTheSignInForm() {
        AppLauncher activity = Robolectric.setupActivity(AppLauncher.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submitLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void emptyEmailShowsAFieldErrorAndSendsNothing() throws Exception {
        // No wait is needed because validation fails before anything is sent, right inside the
        // click.
        AppLauncher activity = signIn("device-a", "", Jobs.PASSWORD);
        assertEquals("Email Address Is Required", ((TextInputEditText) activity.findViewById(R.id.email_address)).getError().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void firstDeviceSignsInAndASecondDeviceIsRefused() throws Exception {
        final AppLauncher first = signIn("device-a", email, Jobs.PASSWORD);
        // peek does not consume the intent, so the getNextStartedActivity call on the next line
        // still returns it.
        Jobs.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(Main3Activity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A local sign-out only, so the account stays tied to device-a when device-b tries.
        FirebaseAuth.getInstance().signOut();
        AppLauncher second = signIn("device-b", email, Jobs.PASSWORD);
        Jobs.waitFor(formBack(second));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("another device"));
        assertNull(shadowOf(second).getNextStartedActivity());
        // A refused device leaves nobody signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() throws Exception {
        AppLauncher activity = signIn("device-a", email, "wrong");
        Jobs.waitFor(formBack(activity));
        assertEquals("Invalid Login Credentials", ((TextInputEditText) activity.findViewById(R.id.email_address)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInUserGoesStraightToTheMainScreen() {
        // The result is not awaited; the assertion right after setup depends on this sign-in
        // having already finished.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, Jobs.PASSWORD);
        AppLauncher activity = Robolectric.setupActivity(AppLauncher.class);
        assertEquals(Main3Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAnAccountOpensTheRegistrationPage() {
        AppLauncher activity = Robolectric.setupActivity(AppLauncher.class);
        activity.findViewById(R.id.createAnAccount).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Built from the exact intent AppLauncher started, so any extras it carries reach
        // Register.
        Register register = Robolectric.buildActivity(Register.class, started).setup().get();
        assertEquals("https://school.example/consultus.html", shadowOf((WebView) register.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }
}
