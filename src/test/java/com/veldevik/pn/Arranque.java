package com.veldevik.pn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, kept out of the test suite: Robolectric as the phone. It starts MainActivity
 * from the launcher on a device whose ANDROID_ID is -Did=..., against the server -Dservidor=...
 * (ClassOpen's default otherwise), follows the handoff into MainWeb and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ClassOpen.servidor = System.getProperty("servidor", ClassOpen.servidor);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("id", "dispositivo1"));

        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class, inicio).setup().get();
        // ClassOpen's answer comes back on the main thread once the request ends.
        CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
        shadowOf(Looper.getMainLooper()).idle();
        for (Toast aviso : shadowOf(app).getShownToasts()) {
            System.out.println("Aviso: " + ReflectionHelpers.getField(shadowOf(aviso), "text"));
        }
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        if (siguiente == null) {
            System.out.println("Pantalla: MainActivity (activity_main, botón Reintentar)");
            return;
        }
        System.out.println("Pantalla: " + siguiente.getComponent().getShortClassName() + ", modo " + siguiente.getStringExtra("modo"));
        MainWeb web = Robolectric.buildActivity(MainWeb.class, siguiente).setup().get();
        String url = shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        System.out.println("Página: " + url);
        try (Scanner pagina = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            System.out.println(pagina.next());
        }
    }
}
