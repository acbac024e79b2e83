package com.veldevik.pn;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The menu or login screen. It shows the server's page for the modo, deviceId and model that
 * MainActivity.pantallaInicio hands on, asked with the same names that ClassOpen sends.
 */
public class MainWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Uri.parse(ClassOpen.servidor).buildUpon()
                .appendQueryParameter("action", getIntent().getStringExtra("modo"))
                .appendQueryParameter("id", getIntent().getStringExtra("deviceId"))
                .appendQueryParameter("model", getIntent().getStringExtra("model"))
                .build().toString());
    }
}
