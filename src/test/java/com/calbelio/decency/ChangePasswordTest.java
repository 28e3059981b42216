/*
 * Drives ChangePassword as a user reaches it: setUp signs up, opens MyProfile, clicks its
 * change-password button and builds ChangePassword from the intent that MyProfile started. submit
 * fills the old, new and confirm fields, clicks and waits for pending work. Successful and refused
 * changes are then checked by signing in afterwards with the new or the old password.
 */
package com.calbelio.decency;

import android.support.design.widget.TextInputEditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, opened from one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private String email;
    private ChangePassword activity;

    @Before
    public void setUp() {
        Jobs.signUp(false);
        email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        MyProfile profile = Robolectric.setupActivity(MyProfile.class);
        // Lets MyProfile finish loading before its button is clicked.
        Jobs.idle();
        profile.findViewById(R.id.changemypassword).performClick();
        activity = Robolectric.buildActivity(ChangePassword.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    private void submit(String old, String password, String confirm) {
        ((TextInputEditText) activity.findViewById(R.id.password1)).setText(old);
        ((TextInputEditText) activity.findViewById(R.id.password2)).setText(password);
        ((TextInputEditText) activity.findViewById(R.id.password3)).setText(confirm);
        activity.findViewById(R.id.changePassword).performClick();
        // The change is asynchronous; idling lets the result text be set before result() reads it.
        Jobs.idle();
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.passwordSuccess)).getText().toString();
    }

    @Test
    public void theRightOldPasswordChangesIt() {
        submit(Jobs.PASSWORD, "newpass1", "newpass1");
        assertEquals("Passwords successfully changed", result());
        FirebaseAuth.getInstance().signOut();
        // A successful sign-in with the new password proves the change happened, not just that the
        // message appeared.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newpass1").isSuccessful());
    }

    @Test
    public void emptyMismatchedAndWrongOldPasswordsAreRefused() {
        // The three refused attempts share one activity, and each check reads what its own attempt
        // left behind.
        submit(Jobs.PASSWORD, "newpass1", "");
        assertEquals("All Password Fields Are Needed", result());

        submit(Jobs.PASSWORD, "newpass1", "newpass2");
        // A mismatch shows as an error on the confirm field rather than in the result text.
        assertEquals("Password Do Not Match", ((TextInputEditText) activity.findViewById(R.id.password3)).getError().toString());

        submit("wrong", "newpass1", "newpass1");
        assertEquals("Invalid Password", result());
        FirebaseAuth.getInstance().signOut();
        // After every refusal the original password still signs in.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, Jobs.PASSWORD).isSuccessful());
    }
}
