/*
 * Stand-in for the app's server, which can't be had here. It answers only what the app asks:
 * action=validarUuid (POSTed by ClassOpen) gives [{"code":"true"}] when id is one of the device ids
 * it was started with, else [{"code":"false"}]; action=menu or action=login (the page MainWeb
 * loads) gives a small HTML page made from that mode, id and model.
 *
 * Run with the JDK alone: java stubs/Servidor.java <port> <device id>...
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Servidor {

    public static void main(String[] args) throws IOException {
        List<String> dispositivos = Arrays.asList(args).subList(1, args.length);
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", intercambio -> {
            String consulta = intercambio.getRequestMethod().equals("POST")
                    ? new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : intercambio.getRequestURI().getRawQuery();
            Map<String, String> campos = new HashMap<>();
            for (String campo : (consulta == null ? "" : consulta).split("&")) {
                String[] par = campo.split("=", 2);
                campos.put(URLDecoder.decode(par[0], StandardCharsets.UTF_8),
                        par.length > 1 ? URLDecoder.decode(par[1], StandardCharsets.UTF_8) : "");
            }
            String accion = campos.getOrDefault("action", "");
            String id = campos.getOrDefault("id", "");
            int estado = 200;
            String tipo = "text/html; charset=utf-8";
            String cuerpo;
            if (accion.equals("validarUuid")) {
                tipo = "application/json";
                cuerpo = "[{\"code\":\"" + dispositivos.contains(id) + "\"}]";
            } else if (accion.equals("menu") || accion.equals("login")) {
                cuerpo = "<!DOCTYPE html><html><body><h1>" + accion + "</h1><p>id: " + html(id)
                        + "</p><p>model: " + html(campos.getOrDefault("model", "")) + "</p></body></html>";
            } else {
                estado = 404;
                cuerpo = "acción desconocida: " + html(accion);
            }
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", tipo);
            intercambio.sendResponseHeaders(estado, bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        });
        servidor.start();
        System.out.println("Servidor de prueba en http://127.0.0.1:" + args[0] + "/ para " + dispositivos);
    }

    private static String html(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
