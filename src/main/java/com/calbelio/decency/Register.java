/*
 * Opens a screen whose only content is a WebView, which loads a fixed registration page when the
 * activity is created.
 */
package com.calbelio.decency;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class Register extends AppCompatActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        WebView w = findViewById(R.id.myWebView);
        w.loadUrl("https://school.example/consultus.html");
    }
}
