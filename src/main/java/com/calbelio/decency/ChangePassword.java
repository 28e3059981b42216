/*
 * Password-change screen for the signed-in Firebase user, whose email is read once at start and
 * used to re-authenticate. The button requires all three fields and a matching confirmation, then
 * disables itself and calls ChangePassword. That method chains two asynchronous Firebase tasks,
 * re-authentication with the old password and then the password update, and every end of the chain
 * hides the progress bar, re-enables the button and writes a status line into passwordSuccess. The
 * toolbar's up arrow closes the screen.
 */
package com.calbelio.decency;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePassword extends AppCompatActivity {
    ProgressBar login_progress_change;
    Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    TextInputEditText password1,password2,password3;
    /**
     * Captured once in onCreate and reused by ChangePassword for both re-authentication and the
     * update.
     */
    private FirebaseUser user;
    TextView passwordSuccess;
Button changePassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
         user = firebaseAuth.getCurrentUser();
        // getEmail is called on the current user directly, so this screen must only be opened
        // while someone is signed in.
        final String email = user.getEmail();
        login_progress_change = findViewById(R.id.login_progress_change);
        login_progress_change.setVisibility(View.GONE);
        passwordSuccess = findViewById(R.id.passwordSuccess);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Change Password");
        coordinatorLayout = findViewById(R.id.cordinatelayoutnew);

        changePassword = findViewById(R.id.changePassword);
        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        password3 = findViewById(R.id.password3);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String old_password = password1.getText().toString();
                String new_password = password2.getText().toString();
                String con_password = password3.getText().toString();

                // isEmpty counts spaces as content, so a field of spaces passes this check.
                if(old_password.isEmpty() || new_password.isEmpty() || con_password.isEmpty()){
                    passwordSuccess.setText("All Password Fields Are Needed");

                } else {
                    if(new_password.equals(con_password)){
                        // con_password is passed as the new password; it equals new_password once
                        // this branch is reached.
                        ChangePassword(email,old_password,con_password);
                        // Enabled again when the request has answered.
                        changePassword.setEnabled(false);
                    }
                    else
                        password3.setError("Password Do Not Match");
                }
            }
        });

        setSupportActionBar(toolbar);
        // The up arrow is shown only when the toolbar actually became the action bar; its click is
        // handled by the navigation listener below.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * updatePassword is issued only after re-authentication succeeds, because Firebase can refuse
     * a password change when the sign-in is not recent.
     */
    public void ChangePassword(final String email, final String oldpass, final String newPass)
    {
        passwordSuccess.setText("Authenticating Your Credentials");
        AuthCredential credential = EmailAuthProvider.getCredential(email,oldpass);
        login_progress_change.setVisibility(View.VISIBLE);

        user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    user.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Progress and button are reset before the result is checked, so
                            // success and failure both end in the same idle state.
                            login_progress_change.setVisibility(View.GONE);
                            changePassword.setEnabled(true);
                            if(!task.isSuccessful()){
                                passwordSuccess.setText("Something went wrong. Please try again later");
                            }
                            else{
                                passwordSuccess.setText("Passwords successfully changed");
                            }
                        }
                    });
                }
                else {
                    // Every re-authentication failure, including a network failure, is reported as
                    // a wrong password.
                    passwordSuccess.setText("Invalid Password");
                    login_progress_change.setVisibility(View.GONE);
                    changePassword.setEnabled(true);
                }
            }
        });
    }
}
