/*
 * Drives MainActivity under Robolectric against a local JDK HttpServer, so ClassOpen's real POST
 * reaches a socket and its answer comes back through the app's own code. Each test sets respuesta
 * before launching, and the handler stores the request body in recibido for later checks. lanzar
 * builds the activity from the launcher intent, then esperarServidor drains the AsyncTask queue
 * and the main looper, so assertions see the state after the server's answer has been handled.
 * setUp and tearDown give every test its own server and device id.
 */
package com.veldevik.pn;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatButton;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected model value; the POST body checks it raw, while the MainWeb URL check expects it
     * percent-encoded.
     */
    private final String modelo = Build.MANUFACTURER + " " + Build.MODEL;
    private HttpServer servidor;
    /**
     * The default answer, with code "true", leads to the menu; tests that need another branch
     * overwrite it before launching.
     */
    private String respuesta = "[{\"code\":\"true\"}]";
    /**
     * Stays null until a request arrives, so a null value proves no POST was sent.
     */
    private String recibido;
    /** The server answers once this is released. */
    private CountDownLatch retenida = new CountDownLatch(0);

    @Before
    public void iniciarServidor() throws IOException {
        // Port 0 makes the OS pick a free port, and backlog 0 leaves the queue length to the
        // system default.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            try {
                // The await result is ignored, so a latch that is never released only delays the
                // answer by five seconds instead of blocking forever.
                retenida.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            // The \A delimiter makes next() return the whole body as one token.
            recibido = new Scanner(intercambio.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            // For respuesta "" the length is 0, which HttpServer treats as a chunked body; the
            // client then reads nothing, and ClassOpen returns "".
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
        // The real port is known only after binding, so the URL is built from getAddress rather
        // than from the 0 passed in.
        ClassOpen.servidor = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        // Fixes ANDROID_ID so the id sent in the POST and in the intent extras is "dispositivo1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dispositivo1");
        // Gives every media source a 150 ms duration and no preparation delay, so MediaPlayer
        // instances for raw sounds can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
    }

    /** Starts MainActivity with the launch intent, as the launcher does, and lets the server answer. */
    private MainActivity lanzar() {
        MainActivity actividad = iniciar();
        esperarServidor();
        return actividad;
    }

    private MainActivity iniciar() {
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, inicio).setup().get();
    }

    /** Waits for ClassOpen's request to end, then runs its answer on the main thread. */
    private static void esperarServidor() {
        // Tasks on SERIAL_EXECUTOR run one at a time, so this empty task finishes only after any
        // task queued before it.
        CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
        // The answer's callback is posted to the main looper, so idling it here runs that callback
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dispositivoValidoAbreElMenu() {
        // Holding the server lets the test show that the screen is built and no handoff has
        // happened before the answer arrives.
        retenida = new CountDownLatch(1);
        MainActivity actividad = iniciar();
        // The screen is up while the server has not answered yet.
        assertNull(shadowOf(actividad).getNextStartedActivity());
        retenida.countDown();
        esperarServidor();

        assertTrue(actividad.findViewById(R.id.retryButton) instanceof AppCompatButton);
        assertNotNull(actividad.getSupportActionBar());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bienvenidos"));
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Shows the exact form body: action, id and model joined with & and no encoding of the
        // model.
        assertEquals("action=validarUuid&id=dispositivo1&model=" + modelo, recibido);
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(MainWeb.class.getName(), siguiente.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(siguiente, 0));
        assertEquals("menu", siguiente.getStringExtra("modo"));
        assertEquals("dispositivo1", siguiente.getStringExtra("deviceId"));
        assertEquals(modelo, siguiente.getStringExtra("model"));
        // After handing off to MainWeb, the activity finishes itself.
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void otroCodigoAbreElLogin() {
        // Only the exact lowercase "true" opens the menu; "TRUE" falls through to the login mode.
        respuesta = "[{\"code\":\"TRUE\"}]";
        assertEquals("login", shadowOf(lanzar()).getNextStartedActivity().getStringExtra("modo"));
    }

    @Test
    public void respuestaInvalidaOServidorCaidoDejanLaPantalla() {
        // A body that isn't JSON gives the data error; after the server stops, ClassOpen's ""
        // gives the same toast.
        respuesta = "<html>error</html>";
        quedaConAviso("Error en la obtención de datos");
        servidor.stop(0);
        quedaConAviso("Error en la obtención de datos");
    }

    @Test
    public void sinRedAvisaDeLaConexion() {
        // With no active network the app warns at once, and recibido staying null proves nothing
        // was POSTed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        quedaConAviso("Error en la conexión");
        assertNull(recibido);
    }

    private void quedaConAviso(String aviso) {
        MainActivity actividad = lanzar();
        // A failed start leaves the activity on screen: a toast, no next activity and no finish.
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actividad).getNextStartedActivity());
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void reintentarRelanzaLaApp() {
        // An empty answer keeps the activity on activity_main, where the retry button exists.
        respuesta = "";
        MainActivity actividad = lanzar();
        reintentaYRelanza(actividad);
        // reverficarPermisos puts up a new screen, whose button must retry too.
        actividad.reverficarPermisos();
        // reverficarPermisos starts a new request, which must end before the button is pressed
        // again.
        esperarServidor();
        reintentaYRelanza(actividad);
    }

    private void reintentaYRelanza(MainActivity actividad) {
        actividad.findViewById(R.id.retryButton).performClick();
        Intent relanzado = shadowOf(actividad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relanzado.getComponent().getClassName());
        assertTrue(relanzado.hasCategory(Intent.CATEGORY_LAUNCHER));
        // CLEAR_TOP together with the launcher category restarts the app from its entry point
        // instead of stacking another copy.
        assertTrue((relanzado.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void mainWebMuestraLaPaginaDelModoYDispositivo() {
        Intent entrega = shadowOf(lanzar()).getNextStartedActivity();
        MainWeb web = Robolectric.buildActivity(MainWeb.class, entrega).setup().get();

        WebView vista = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The query values are URI-encoded, so a space in the model appears as %20, which is why
        // Uri.encode is applied to the expected value.
        assertEquals(ClassOpen.servidor + "?action=menu&id=dispositivo1&model=" + Uri.encode(modelo),
                shadowOf(vista).getLastLoadedUrl());
    }

    @Test
    public void abrirEnlaceAbreLaUrl() {
        MainActivity actividad = lanzar();
        // Drops the MainWeb handoff from launch so the next intent read is the one abrirEnlace
        // starts.
        shadowOf(actividad).clearNextStartedActivities();
        actividad.abrirEnlace("https://example.com/promo");

        Intent vista = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), vista.getData());
    }

    @Test
    public void descargarImagenPidePermisoYDescargaAlConcederlo() {
        MainActivity actividad = lanzar();
        ShadowDownloadManager descargas = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        actividad.descargarImagen("https://example.com/publicidad.jpg");

        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, pedido.requestedPermissions);
        // No download is queued while the write permission is still pending.
        assertEquals(0, descargas.getRequestCount());

        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permiso de escritura denegado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, descargas.getRequestCount());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the permission queues exactly one download for the URL that was asked for
        // earlier.
        assertEquals(1, descargas.getRequestCount());
        ShadowDownloadManager.ShadowRequest descarga = shadowOf(descargas.getRequest(0));
        assertEquals(Uri.parse("https://example.com/publicidad.jpg"), descarga.getUri());
        // The file goes into Downloads as the URL's base name plus one to four digits, for example
        // publicidad42.jpg.
        assertTrue(descarga.getDestination().getPath().matches(
                ".*/" + Environment.DIRECTORY_DOWNLOADS + "/publicidad\\d{1,4}\\.jpg"));
    }

    @Test
    public void decirHablaYPausarCalla() {
        lanzar();
        MainActivity.decir("Pago recibido");

        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Pago recibido", voz.getLastSpokenText());
        // QUEUE_FLUSH means new speech replaces anything still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, voz.getQueueMode());
        MainActivity.pausar();
        assertTrue(voz.isStopped());
    }

    @Test
    public void audioinicioTocaElSonidoDeCadaPosicion() {
        lanzar();
        // Position n in this table is the raw sound that audioinicio(n) must load into
        // vectormp[n].
        int[] sonidos = {R.raw.pling, R.raw.mov_pagos, R.raw.correcto, R.raw.incorrecto, R.raw.caja, R.raw.messenger};
        for (int posicion = 0; posicion < sonidos.length; posicion++) {
            MainActivity.audioinicio(posicion);
            ShadowMediaPlayer sonido = shadowOf(MainActivity.vectormp[posicion]);
            assertEquals(sonidos[posicion], sonido.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, sonido.getState());
        }
    }

    @Test
    public void reverficarPermisosPideAudioLuegoLecturaYAbreElMenu() {
        MainActivity actividad = lanzar();
        shadowOf(actividad).clearNextStartedActivities();

        // The permissions are asked one per call: audio first, then storage read once audio is
        // granted, and the menu opens only when both are granted.
        pidePermisoSinSeguir(actividad, RECORD_AUDIO);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        pidePermisoSinSeguir(actividad, READ_EXTERNAL_STORAGE);

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        actividad.reverficarPermisos();
        esperarServidor();
        assertEquals("menu", shadowOf(actividad).getNextStartedActivity().getStringExtra("modo"));
    }

    /** reverficarPermisos asks for just that permission and opens no screen. */
    private void pidePermisoSinSeguir(MainActivity actividad, String permiso) {
        actividad.reverficarPermisos();
        esperarServidor();
        assertArrayEquals(new String[]{permiso}, shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
        // Each intent Robolectric recorded must be a permission request; any other intent would
        // mean a screen opened too early.
        for (Intent abierto; (abierto = shadowOf(actividad).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, abierto.getAction());
        }
    }
}
