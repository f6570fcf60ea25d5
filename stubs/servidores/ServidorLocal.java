// Stand-in for the app's two web servers, run on this machine (127.0.0.1) with the JDK's HttpServer: the remote
// configuration server (GET of the configuration JSON that PianoActivity reads into utilidades.JSONParametros, and of
// the cross-promotion image it names) and the survey server (POST of EncuestaDialog's answers). JVM only (tests, the
// start command); the app reaches it when the prefs "urlConfiguracion" / "urlEncuesta" point here.
package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class ServidorLocal {

    /** Each survey POST received, as its form fields (feedback, hash, score, tabla), in arrival order. */
    public final BlockingQueue<Map<String, String>> encuestas = new LinkedBlockingQueue<>();

    private final HttpServer servidor;

    /** Starts serving on 127.0.0.1:puerto (0 = any free port): /config.json, /cross.png and POST /encuesta. */
    public ServidorLocal(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/config.json", e -> responde(e, "application/json", configuracion().getBytes(StandardCharsets.UTF_8)));
        servidor.createContext("/cross.png", e -> responde(e, "image/png", imagenCross()));
        servidor.createContext("/encuesta", this::recibeEncuesta);
        servidor.start();
    }

    public String direccion() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void para() {
        servidor.stop(0);
    }

    /** The JSON PianoActivity expects: estado "1" and under "mensaje" the fields of JSONParametros, all strings. */
    private String configuracion() {
        Map<String, String> mensaje = new LinkedHashMap<>();
        mensaje.put("t_sin_anuncios", "75000");
        mensaje.put("t_sin_anuncios_inicial", "20000");
        mensaje.put("t_sin_anuncios_final", "45000");
        mensaje.put("anuncio_home", "1");
        mensaje.put("anuncio_final", "1");
        mensaje.put("primera_red", "ADMOB");
        mensaje.put("segunda_red", "UNITY");
        mensaje.put("tercera_red", "FBAN");
        mensaje.put("primera_red_final", "ADMOB");
        mensaje.put("segunda_red_final", "FBAN");
        mensaje.put("tercera_red_final", "UNITY");
        mensaje.put("url_imagen_cross", direccion() + "/cross.png");
        mensaje.put("url_cross_gp", "com.example.crosspromo");
        StringBuilder json = new StringBuilder("{\"estado\":\"1\",\"mensaje\":{");
        for (Map.Entry<String, String> campo : mensaje.entrySet()) {
            json.append('"').append(campo.getKey()).append("\":\"").append(campo.getValue()).append("\",");
        }
        json.setCharAt(json.length() - 1, '}');
        return json.append('}').toString();
    }

    /** A 320x100 banner: orange with a dark band, enough to tell it apart on screen. */
    private static byte[] imagenCross() throws IOException {
        BufferedImage imagen = new BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        g.setColor(new Color(0xFF9800));
        g.fillRect(0, 0, 320, 100);
        g.setColor(new Color(0x263238));
        g.fillRect(0, 35, 320, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", png);
        return png.toByteArray();
    }

    /** Takes the form-encoded answers, keeps them and answers "1"; anything but a POST is refused. */
    private void recibeEncuesta(HttpExchange e) throws IOException {
        if (!"POST".equals(e.getRequestMethod())) {
            e.sendResponseHeaders(405, -1);
            e.close();
            return;
        }
        Map<String, String> campos = new LinkedHashMap<>();
        for (String par : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        encuestas.add(campos);
        System.out.println("encuesta recibida: " + campos);
        responde(e, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
    }

    private static void responde(HttpExchange e, String tipo, byte[] cuerpo) throws IOException {
        e.getResponseHeaders().set("Content-Type", tipo);
        e.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = e.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    /** java -cp target/classes servidores.ServidorLocal [port]: serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        ServidorLocal servidor = new ServidorLocal(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("config: " + servidor.direccion() + "/config.json   survey: " + servidor.direccion() + "/encuesta");
    }
}
