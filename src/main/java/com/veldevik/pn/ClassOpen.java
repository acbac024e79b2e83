package com.veldevik.pn;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The app's connection to its server. It POSTs its argument, as it is, as a form body and returns
 * the body of the answer, or "" when the server can't be reached, which the caller's JSON parsing
 * then rejects.
 */
public class ClassOpen extends AsyncTask<String, Void, String> {

    /**
     * The server's address. MainWeb loads its pages from here too.
     */
    public static String servidor = "http://127.0.0.1:8080/";

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(servidor).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(params[0].getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner entrada = new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return entrada.hasNext() ? entrada.next() : "";
            }
        } catch (IOException e) {
            Log.e("ClassOpen", "Error al conectar con " + servidor, e);
            return "";
        }
    }
}
