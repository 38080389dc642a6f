/*
 * Stand-in for the app's portal server, which can't be had here. It serves the apps in a folder
 * (a subfolder for each appId) from the files themselves, on 127.0.0.1 only, and prints each
 * device registration and notification read receipt that it receives, a line each.
 *
 * Start: java stubs/server/portale/ServerPortale.java PORT FOLDER
 */
package portale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ServerPortale {

    private static final String LISTA = "/it/async/servizio-aggiornamento-app/";
    private static final String CONTENUTI = "/it/contenuti/apps/";
    private static final String NOTIFICHE = "/it/async/servizio-notifiche/";

    private final HttpServer server;
    private final File cartella;
    private final PrintStream out;

    /**
     * Port 0 takes a free one.
     */
    public ServerPortale(int porta, File cartella, PrintStream out) throws IOException {
        this.cartella = cartella;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext(LISTA, this::lista);
        server.createContext(CONTENUTI, this::contenuto);
        server.createContext(NOTIFICHE, this::notifica);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void ferma() {
        server.stop(0);
    }

    /** GET LISTA{appId}: the app's file tree as JSON, 404 for an unknown appId. */
    private void lista(HttpExchange exchange) throws IOException {
        File app = new File(cartella, exchange.getRequestURI().getPath().substring(LISTA.length()));
        if (!app.isDirectory()) {
            rispondi(exchange, 404, new byte[0]);
            return;
        }
        rispondi(exchange, 200, descriviCartella(app, "").getBytes(StandardCharsets.UTF_8));
    }

    /** file_url is the path relative to the app's folder, with "/". */
    private String descriviCartella(File dir, String percorso) {
        StringBuilder json = new StringBuilder("[");
        File[] figli = dir.listFiles();
        for (int i = 0; i < figli.length; i++) {
            File f = figli[i];
            String url = percorso + f.getName();
            json.append(i > 0 ? "," : "")
                    .append("{\"file_name\":").append(testo(f.getName()))
                    .append(",\"file_is_dir\":").append(f.isDirectory())
                    .append(",\"file_size\":").append(f.isDirectory() ? 0 : f.length())
                    .append(",\"file_last_mod\":").append(f.lastModified() / 1000)
                    .append(",\"file_url\":").append(testo(url));
            if (f.isDirectory()) {
                json.append(",\"folder_content\":").append(descriviCartella(f, url + "/"));
            }
            json.append("}");
        }
        return json.append("]").toString();
    }

    private static String testo(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** GET CONTENUTI{appId}/{path}: the file's bytes, 404 when there is none. */
    private void contenuto(HttpExchange exchange) throws IOException {
        File file = new File(cartella, exchange.getRequestURI().getPath().substring(CONTENUTI.length()));
        if (!file.isFile()) {
            rispondi(exchange, 404, new byte[0]);
            return;
        }
        rispondi(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** POST NOTIFICHE{registra-device|registra-lettura-notifica}: prints the form's fields. */
    private void notifica(HttpExchange exchange) throws IOException {
        String servizio = exchange.getRequestURI().getPath().substring(NOTIFICHE.length());
        StringBuilder riga = new StringBuilder(servizio);
        String corpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String campo : corpo.split("&")) {
            riga.append(' ').append(URLDecoder.decode(campo, StandardCharsets.UTF_8));
        }
        out.println(riga);
        rispondi(exchange, 200, new byte[0]);
    }

    private static void rispondi(HttpExchange exchange, int codice, byte[] corpo) throws IOException {
        exchange.sendResponseHeaders(codice, corpo.length > 0 ? corpo.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(corpo);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerPortale portale = new ServerPortale(Integer.parseInt(args[0]), new File(args[1]), System.out);
        System.out.println("Portale su " + portale.getBaseUrl() + " dalla cartella " + args[1]);
    }
}
