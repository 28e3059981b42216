package com.calbelio.decency;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * Dialog showing the school's subscription page, for a class whose subscription has run out.
 */
public class WebViewer extends Dialog {

    public WebViewer(Context context) {
        super(context);
        setContentView(R.layout.webviewer);
        WebView w = findViewById(R.id.webViewer);
        w.loadUrl("https://school.example/consultus.html");
    }
}
