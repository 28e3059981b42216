/*
 * Login screen that sends an already signed-in Firebase user straight to Main3Activity and
 * otherwise checks that email and password are filled in. A login first posts the email and this
 * device's ANDROID_ID to the server at authorize_device_url, and only a JSON reply with "status"
 * true leads on to the Firebase email/password sign-in in SignIn. While the request runs, the
 * form, login button and create-account link are hidden and the progress bar is shown. Every
 * failure path in sendvalid and SignIn restores those four views the same way, and the back key
 * asks for confirmation before closing.
 */
package com.calbelio.decency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLauncher extends Activity  {
    /**
     * Filled in onCreate and reached later by the click listeners and by the callbacks in
     * sendvalid and SignIn, so onCreate must have run before any of them fire.
     */
    TextInputEditText email,password;
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    Button submitLogin,submitsignup;
    LinearLayout createAnAccount,linearLayout2;
    ProgressBar login_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_launcher);
        fAuth = FirebaseAuth.getInstance();
        // getCurrentUser gives null when nobody is signed in; otherwise the login form is skipped,
        // and finish removes this screen so back does not return to it.
        fUser = fAuth.getCurrentUser();
        if(fUser!=null)
        {
            Intent intent = new Intent(getApplicationContext(), Main3Activity.class);
            startActivity(intent);
            finish();
        }

        submitLogin = findViewById(R.id.submitLogin);
        createAnAccount = findViewById(R.id.createAnAccount);
        createAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(AppLauncher.this,Register.class);
                startActivity(newIntent);
            }
        });
        linearLayout2 = findViewById(R.id.linearLayout2);
        login_progress = findViewById(R.id.login_progress);
        email = findViewById(R.id.email_address);
        password = findViewById(R.id.password);

        submitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact empty string is rejected, so a field holding just spaces passes on
                // to the server request.
                String emailstr  = String.valueOf(email.getText());
                String passwordstr  = String.valueOf(password.getText());

                // Only the first empty field gets an error: with both fields empty, only the email
                // field is marked.
                if(emailstr.equals(""))
                {
                    email.setError("Email Address Is Required");
                }else if(passwordstr.equals(""))
                {
                    password.setError("Please Enter Your Password");
                }else
                {
                    // These four visibility changes are undone by every failure branch in
                    // sendvalid and SignIn, which keeps the form hidden only while a request is in
                    // flight.
                    linearLayout2.setVisibility(View.GONE);
                    submitLogin.setVisibility(View.GONE);
                    login_progress.setVisibility(View.VISIBLE);
                    createAnAccount.setVisibility(View.GONE);

                    // The device identifier goes to the server with the email, so the server can
                    // approve or refuse this device for that account.
                    String android_id = Settings.Secure.getString(AppLauncher.this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    sendvalid(emailstr,android_id,passwordstr);
                }
            }
        });
    }

    /**
     * Only email and androidid go into the POST body; the password stays local and is used only by
     * SignIn once the server answers with status true.
     */
    public void sendvalid(final String email, final String androidid, final String password){
        BasicNetwork basicNetwork  = new BasicNetwork(new HurlStack());
        // Each call builds and starts its own queue, backed by a 1,048,576-byte (1024*1024) disk
        // cache in the app cache directory, and stops it once the request has answered.
        final DiskBasedCache diskBasedCache = new DiskBasedCache(getCacheDir(),1024*1024);
        final RequestQueue queue = new RequestQueue(diskBasedCache,basicNetwork);
        queue.start();

        String url = getString(R.string.authorize_device_url);

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The queue is stopped first in both listeners, so every outcome shuts down the
                // queue this call started.
                queue.stop();
                try {
                    if(response!=null){
                        // The reply must be a JSON object with a string "data" and a boolean
                        // "status"; a missing key or wrong type throws JSONException and ends in
                        // the catch below, even when status would have been true.
                        JSONObject jsonObject = new JSONObject(response.toString());
                        String data = jsonObject.getString("data");
                        Boolean status = Boolean.valueOf(jsonObject.getBoolean("status"));
                        // A true status moves on to Firebase sign-in; otherwise the server's
                        // "data" text is shown as the message and the form comes back.
                        if(status.equals(true))
                        {
                            SignIn(email,password);
                        }else
                        {
                            Toast.makeText(getApplicationContext(),data,Toast.LENGTH_LONG).show();
                            linearLayout2.setVisibility(View.VISIBLE);
                            submitLogin.setVisibility(View.VISIBLE);
                            login_progress.setVisibility(View.GONE);
                            createAnAccount.setVisibility(View.VISIBLE);
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"Unable to retrieve any data from server",Toast.LENGTH_LONG).show();
                        linearLayout2.setVisibility(View.VISIBLE);
                        submitLogin.setVisibility(View.VISIBLE);
                        login_progress.setVisibility(View.GONE);
                        createAnAccount.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed reply restores the form without telling the user why.
                    e.printStackTrace();
                    linearLayout2.setVisibility(View.VISIBLE);
                    submitLogin.setVisibility(View.VISIBLE);
                    login_progress.setVisibility(View.GONE);
                    createAnAccount.setVisibility(View.VISIBLE);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the user sees the form reappear but no
                // message.
                queue.stop();
                Log.d("Error.Response", error.toString());
                linearLayout2.setVisibility(View.VISIBLE);
                submitLogin.setVisibility(View.VISIBLE);
                login_progress.setVisibility(View.GONE);
                createAnAccount.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("androidid", androidid);
                return params;
            }
        };
        // Queued requests are answered on the main thread, so the listeners above may touch the
        // views directly.
        queue.add(sr);
    }

    /**
     * Runs only after device approval; success opens Main3Activity and finishes this screen, and
     * any failure, whatever its cause, is reported as invalid credentials on the email field.
     */
    public void SignIn(String email,String password)
    {
        fAuth.signInWithEmailAndPassword(email,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful())
                {
                    Intent intent = new Intent(getApplicationContext(), Main3Activity.class);
                    startActivity(intent);
                    finish();
                }else
                {
                    linearLayout2.setVisibility(View.VISIBLE);
                    submitLogin.setVisibility(View.VISIBLE);
                    login_progress.setVisibility(View.GONE);
                    createAnAccount.setVisibility(View.VISIBLE);
                    AppLauncher.this.email.setError("Invalid Login Credentials");
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back closes the app only through "Yes"; because
        // the dialog is cancelable, pressing back again or touching outside it dismisses it and
        // leaves the screen open.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("CAUTION! -> Do you wish to close the App?");
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // finish closes the screen, and cancel then dismisses the dialog so it
                        // does not outlive the activity.
                        finish();
                        dialog.cancel();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
}
