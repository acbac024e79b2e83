/*
 * Starts the app: it builds a shared text-to-speech engine and a static table of sound players,
 * then, if a network is active, sends the device's Android ID and maker-and-model string to the
 * server with the validarUuid action. When the answer comes back, MainWeb opens in "menu" mode if
 * the first JSON object's code is "true", or in "login" mode otherwise. reverficarPermisos runs
 * the same check but first asks for the record-audio permission and then the read-storage
 * permission, and opens MainWeb only once both are held. The static helpers decir, pausar and
 * audioinicio speak or play sounds through the state that onCreate builds, so before onCreate runs
 * they do nothing. descargarImagen saves an image through DownloadManager; if write permission is
 * missing it asks for it, and onRequestPermissionsResult retries the download when the user grants
 * it.
 */
package com.veldevik.pn;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so that decir and pausar can reach it without an activity instance; each onCreate
     * replaces it with a new engine.
     */
    private static TextToSpeech textToSpeech;
    /**
     * onRequestPermissionsResult matches this code to resume a pending image download. The other
     * permission requests in this class use 200, so their answers never reach the download path.
     */
    private final static int REQUEST_CODE_GALLERY = 1;
    private final static int REQUEST_CODE_RECORD_AUDIO = 2;

    /**
     * Only slots 0 to 5 are filled. audioinicio with an index from 6 to 19 finds null, and an
     * index of 20 or more is out of range; in both cases the exception is swallowed.
     */
    static MediaPlayer[] vectormp = new MediaPlayer[20]; //20 no es dinamico, se debe aumentar manualmente si se incrementan

    /**
     * Keeps the last link passed to descargarImagen so that the permission callback can retry the
     * same download.
     */
    public String enlaceDescarga;
    /**
     * Set to 1 by the first call to descargarImagen and not reset in this class. Until then,
     * onRequestPermissionsResult ignores every result.
     */
    public int permiso_descargar_imagen = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_main);

            // Read once here and captured by the callback below, so the same values are sent to
            // the server and then passed on to MainWeb.
            String deviceId = obtenerUuid();
            String model = obtenerModelo();

            View retryButton = findViewById(R.id.retryButton);
            // The retry button is the only way forward when there is no network or the answer
            // cannot be parsed, because neither case opens another screen.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartApp();
                }
            });

            //inicializar sonido

            try {
                // An engine from an earlier onCreate is shut down before it is replaced.
                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                }
                // Engine setup finishes asynchronously, so the language is set inside the
                // listener. A call to decir made before the listener has run is not sure to be
                // spoken.
                textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = textToSpeech.setLanguage(Locale.getDefault());

                        // A missing or unsupported language is only logged; the engine stays in
                        // use with whatever language it already had.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Este lenguaje no es soportado");
                        }

                    } else {
                        Log.e("TTS", "Inicialización del TextToSpeech fallida");
                    }
                });
            } catch (Exception e) {
                String mensaje_de_error = "Error en textToSpeech ";
                mostrarMensaje(mensaje_de_error);
            }


            try {
                // Callers of audioinicio rely on these indices: 0 pling, 1 mov_pagos, 2 correcto,
                // 3 incorrecto, 4 caja, 5 messenger. MediaPlayer.create returns null on failure,
                // leaving that slot null. Players from an earlier onCreate are released first, and
                // the application context keeps this static array from holding a finished activity.
                for (MediaPlayer anterior : vectormp) {
                    if (anterior != null) {
                        anterior.release();
                    }
                }
                vectormp[0] = MediaPlayer.create(getApplicationContext(), R.raw.pling);
                vectormp[1] = MediaPlayer.create(getApplicationContext(), R.raw.mov_pagos);
                vectormp[2] = MediaPlayer.create(getApplicationContext(), R.raw.correcto);
                vectormp[3] = MediaPlayer.create(getApplicationContext(), R.raw.incorrecto);
                vectormp[4] = MediaPlayer.create(getApplicationContext(), R.raw.caja);
                vectormp[5] = MediaPlayer.create(getApplicationContext(), R.raw.messenger);
            } catch (Exception e) {
                // fromHtml turns the numeric entity into a single character, which is appended to
                // the toast text.
                String mensaje_de_error = "Error en el vectormp de audios " + Html.fromHtml("&#128532;", Html.FROM_HTML_MODE_LEGACY);
                mostrarMensaje(mensaje_de_error);
            }


            try {
                // The greeting is only shown as a toast; nothing is spoken here.
                String text = "Bienvenidos a Pago Norte" + Html.fromHtml("&#128512;", Html.FROM_HTML_MODE_LEGACY);
                mostrarMensaje(text);
            }catch(Exception e){
                String mensaje_de_error = "Error en textToSpeech Bienvenidos a Pago Norte";
                mostrarMensaje(mensaje_de_error);
            }


            // When offline, the user sees "Error en la conexión" and stays on this layout with the
            // retry button.
            if (isConnected()) {
                // The answer is handled in onPostExecute, on the main thread once the request ends,
                // so the screen is not held while the server answers.
                ClassOpen classOpen = new ClassOpen() {
                    @Override
                    protected void onPostExecute(String response) {
                        try {
                            // The answer must be a JSON array whose first element has a "code"
                            // key. An empty array, text that is not JSON, or a missing key raises
                            // JSONException, which shows a toast and leaves the user on this
                            // screen.
                            JSONArray jsonArray = new JSONArray(response);

                            JSONObject jsonObject;

                            jsonObject = jsonArray.getJSONObject(0);  //solo obtenemos el indice 0

                            String code = jsonObject.getString("code");
                            // Only the exact text "true" leads to the menu; any other value, such
                            // as "false" or "1", opens the login.
                            if (code.equals("true")) {
                                pantallaInicio(deviceId, model, "menu");
                            } else {
                                pantallaInicio(deviceId, model, "login");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error en la obtención de datos", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // The query is joined as plain text. For example, an id of abc123 and a model of
                // "maker X1" give action=validarUuid&id=abc123&model=maker X1, with the space kept
                // as it is.
                classOpen.execute("action=validarUuid&id=" + deviceId + "&model=" + model);
            } else {
                Toast.makeText(getApplicationContext(), "Error en la conexión", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en onCreate ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    /**
     * Gets this package's own launcher intent and starts it with CLEAR_TOP, so activities above an
     * existing instance of it in the task are closed. If the package has no launcher entry, the
     * intent is null and nothing happens.
     */
    private void restartApp() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    //Funciones para obtener imagenes y documentos

    public void abrirEnlace(String enlace){
        try {
            // The link goes to any app that handles ACTION_VIEW. A link with no app to open it
            // raises an exception, which is caught and shown as a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
            startActivity(intent);
        }catch(Exception e){
            String mensaje_de_error = "Error en abrirEnlace ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    public void descargarImagen(String enlace){
        enlaceDescarga = enlace;
        permiso_descargar_imagen = 1; //activa el permiso de descargar imagenes

        // Genera un nombre de archivo aleatorio para la imagen
        Random random = new Random();
        // nextInt(10000) gives a number from 0 to 9999. For example, 42 gives publicidad42.jpg.
        // Two downloads can draw the same number.
        int randomNumber = random.nextInt(10000);

        String nombreImagen = "publicidad" + randomNumber + ".jpg";

        // When write permission is held, the download is queued at once. Otherwise permission is
        // requested with REQUEST_CODE_GALLERY, and nothing more happens until
        // onRequestPermissionsResult gets the answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Tienes permiso para acceder a la memoria externa
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(enlace));
                request.setTitle("Descargando imagen");
                request.setDescription("Descarga en proceso");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads folder, and the system notification stays
                // visible after the download completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreImagen);

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The download ID returned by enqueue is discarded; the system service carries out
                // the download, and nothing in this class tracks when it ends.
                manager.enqueue(request);
            } catch (Exception e) {
                String mensaje_de_error = "Error en descargarImagen ";
                mostrarMensaje(mensaje_de_error);
            }
        } else {
            // No tienes permiso, solicita el permiso al usuario
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CODE_GALLERY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Acts only on answers to the gallery request after descargarImagen has set the flag.
            // If permission is granted, descargarImagen runs again with the stored link, now
            // passes the permission check, and queues the download under a newly drawn random
            // name.
            if (permiso_descargar_imagen == 1) { //se aplica el permiso para descargar imagenes
                if (requestCode == REQUEST_CODE_GALLERY) {
                    // An empty result array, which occurs when the request is cancelled, counts as
                    // a denial and shows "Permiso de escritura denegado".
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permiso de escritura concedido, procede a descargar la imagen
                        descargarImagen(enlaceDescarga);
                    } else {
                        // El usuario ha denegado el permiso de escritura
                        String mensaje_de_error = "Permiso de escritura denegado";
                        mostrarMensaje(mensaje_de_error);

                    }
                }
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en el permiso ";
            mostrarMensaje(mensaje_de_error);
        }
    }


    /**
     * Uses the application context, and swallows any exception so that the error paths which call
     * it never throw themselves.
     */
    void mostrarMensaje(String text) {
        try {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }catch(Exception ignored){
        }
    }

    /**
     * QUEUE_FLUSH drops anything that is being spoken or is waiting. From API 21 the four-argument
     * overload is used with a null utterance ID; below that, the older overload takes the ID in a
     * map. If the engine is still null, the exception is swallowed and nothing is said.
     */
    static void decir(String texto){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                //if aqui es para solo las versiones 21 o superiores de android
                textToSpeech.speak(texto, TextToSpeech.QUEUE_FLUSH, null , null);
            } else {
                //else aqui es para las versiones menores a 21
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                textToSpeech.speak(texto, TextToSpeech.QUEUE_FLUSH, map);
            }
        }catch(Exception ignored){
        }
    }

    /**
     * Stops the current speech and clears the queue; before onCreate has built the engine, the
     * call does nothing.
     */
    static void pausar(){
        try {
            textToSpeech.stop();
        }catch(Exception ignored){
        }
    }


    /**
     * Rebuilds the layout and its retry button, then sends the same validarUuid request as
     * onCreate, with a permission gate in the callback.
     */
    public void reverficarPermisos(){
        try {
            setContentView(R.layout.activity_main);
            findViewById(R.id.retryButton).setOnClickListener(view -> restartApp());

            String deviceId = obtenerUuid();
            String model = obtenerModelo();

            if (isConnected()) {
                // As in onCreate, the answer is handled in onPostExecute once the request ends.
                ClassOpen classOpen = new ClassOpen() {
                    @Override
                    protected void onPostExecute(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            JSONObject jsonObject;

                            jsonObject = jsonArray.getJSONObject(0);  //solo obtenemos el indice 0

                            String code = jsonObject.getString("code");

                            // The checks run in a fixed order. If record-audio is missing, only
                            // that permission is requested (on API 23 and later) and nothing
                            // opens. Read-storage is checked only once record-audio is held.
                            // MainWeb opens only when both permissions are granted.
                            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){ //verifica permiso de grabar audio
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    verficarPermisosRECORD_AUDIO();
                                }
                            }else if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){  //verifica permiso de lectura del almacenamiento
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Permisos();
                                }
                            }else{

                                if (code.equals("true")) {
                                    pantallaInicio(deviceId, model, "menu");
                                } else {
                                    pantallaInicio(deviceId, model, "login");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error en la obtención de datos", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                classOpen.execute("action=validarUuid&id=" + deviceId + "&model=" + model);
            } else {
                Toast.makeText(getApplicationContext(), "Error en la conexión", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en reverficarPermisos ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    /**
     * Uses request code 200, as the two methods below do. onRequestPermissionsResult does not act
     * on that code, so granting the permission here does not move the app to another screen.
     */
    private void verficarPermisosRECORD_AUDIO() {
        final int REQUEST_CODE = 200;
        try {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {  //verifica permiso de grabar audio
                // Si no tenemos el permiso, debemos solicitarlo
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en verficarPermisosRECORD_AUDIO ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    /**
     * Follows the same pattern as verficarPermisosRECORD_AUDIO, for the write-storage permission.
     */
    private void verficarPermisosWRITE_EXTERNAL_STORAGE() {
        final int REQUEST_CODE = 200;
        try {
            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Si no tenemos el permiso, debemos solicitarlo
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en verficarPermisosWRITE_EXTERNAL_STORAGE ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    
    /**
     * Reached through Permisos. It asks for read-storage only if that permission is not already
     * granted.
     */
    private void verficarPermisos() {
        final int REQUEST_CODE = 200;
        try {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Si no tenemos el permiso, debemos solicitarlo
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }catch(Exception e){
            String mensaje_de_error = "Error en verficarPermisos ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    /**
     * modo is either "menu" or "login" from the server check. finish() removes this activity, so
     * pressing back in MainWeb does not return here.
     */
    public void pantallaInicio(String deviceId, String model, String modo) {
        try {
            Intent vendedor = new Intent(this, MainWeb.class);
            vendedor.putExtra("modo", modo);
            vendedor.putExtra("deviceId", deviceId);
            vendedor.putExtra("model", model);
            startActivity(vendedor);
            finish();
        } catch (Exception e) {
            String mensaje_de_error = "Error en pantallaInicio ";
            mostrarMensaje(mensaje_de_error);
        }
    }

    /**
     * Each call starts the shared player for that slot. An unfilled slot or an index outside the
     * array throws an exception, which is swallowed without any notice to the user.
     */
    public static void audioinicio(int posicion) {
        try {
            vectormp[posicion].start();
        }catch(Exception ignored){
        }
    }

    public static void vibradores(int posicion) {
        Context context = null;
        try {

            Toast.makeText(context, "vibrando3", Toast.LENGTH_SHORT).show();

        }catch(Exception ignore){
        }
    }


    public static void notif(Context context, String message) {
    }


    /**
     * Wraps verficarPermisos in a second handler, so a failure shows "Error en Permisos" only if
     * verficarPermisos itself lets an exception escape.
     */
    public void Permisos() {
        try {
            verficarPermisos();
        }catch(Exception e){
            String mensaje_de_error = "Error en Permisos ";
            mostrarMensaje(mensaje_de_error);
        }
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, so that case counts as
     * offline, as does a network that exists but is not yet connected.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Joins the maker and the model with one space, for example "maker X1". If reading them fails,
     * both parts stay empty and the result is a single space.
     */
    private String obtenerModelo() {
        String modelo = "";
        String fabricante = "";

        try {
            modelo = Build.MODEL;
            fabricante = Build.MANUFACTURER;
        }catch(Exception e){
            String mensaje_de_error = "Error en obtenerModelo ";
            mostrarMensaje(mensaje_de_error);
        }
        return fabricante + " " + modelo;
    }


    /**
     * Reads ANDROID_ID from secure settings. If that fails, the empty default is returned, and the
     * validarUuid request is sent with no value after id=.
     */
    private String obtenerUuid() {
        String uuid = "";
        try {
            uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e) {
            String mensaje_de_error = "Error en obtenerUuid ";
            mostrarMensaje(mensaje_de_error);
        }
        return uuid;

    }


}
