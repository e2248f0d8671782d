// Stand-in for the forum that Privitor_main reads, whose site can't be reached from here: it serves on localhost
// the WAP pages of a forum read from stubs/foro.txt, in the markup that the activity's parser reads.
package com.privitor;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Foro {
    static final int TEMAS = 3, MENSAJES = 5; // por página

    record Nodo(String texto, List<Nodo> hijos) {}

    /** Starts the forum on the port (0: a free one); returns its index address. */
    public static String iniciar(int puerto) throws Exception {
        Nodo raiz = new Nodo("", new ArrayList<>());
        Nodo[] ultimo = {raiz, null, null, null, null};
        List<Nodo> tableros = new ArrayList<>(), temas = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get("stubs/foro.txt"))) {
            int nivel = l.isEmpty() ? -1 : "CBTP".indexOf(l.charAt(0));
            if (nivel < 0) continue;
            Nodo n = new Nodo(l.substring(2), new ArrayList<>());
            ultimo[nivel].hijos().add(n);
            ultimo[nivel + 1] = n;
            if (nivel == 1) tableros.add(n);
            if (nivel == 2) temas.add(n);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        String base = "http://localhost:" + servidor.getAddress().getPort() + "/";
        Pattern ruta = Pattern.compile("/([bt])(\\d+)\\.(\\d+)(\\.html)?");
        servidor.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            Matcher m = ruta.matcher(p);
            StringBuilder h = new StringBuilder("<html><body>");
            int codigo = 200;
            if (p.equals("/")) {
                for (Nodo c : raiz.hijos()) {
                    titulo(h, "titlebg", c.texto());
                    for (Nodo b : c.hijos()) enlace(h, base + "b" + tableros.indexOf(b) + ".0", b.texto());
                }
            } else if (m.matches() && m.group(1).equals("b")) {
                Nodo b = tableros.get(Integer.parseInt(m.group(2)));
                int inicio = Integer.parseInt(m.group(3)), ultima = (b.hijos().size() - 1) / TEMAS * TEMAS;
                String pagina = base + "b" + m.group(2) + ".";
                titulo(h, "titlebg", b.texto());
                for (Nodo t : b.hijos().subList(inicio, Math.min(inicio + TEMAS, b.hijos().size())))
                    enlace(h, base + "t" + temas.indexOf(t) + ".0.html", t.texto());
                titulo(h, "titlebg", "Páginas");
                if (inicio > 0) {
                    enlace(h, pagina + "0", "&lt;&lt;");
                    enlace(h, pagina + (inicio - TEMAS), "&lt;");
                }
                if (inicio < ultima) {
                    enlace(h, pagina + (inicio + TEMAS), "&gt;");
                    enlace(h, pagina + ultima, "&gt;&gt;");
                }
            } else if (m.matches() && m.group(4) != null) {
                Nodo t = temas.get(Integer.parseInt(m.group(2)));
                int inicio = Integer.parseInt(m.group(3)), paginas = (t.hijos().size() + MENSAJES - 1) / MENSAJES;
                titulo(h, "catbg", t.texto());
                if (paginas > 1) {
                    h.append("<p class=\"windowbg\">(").append(inicio / MENSAJES + 1).append('/').append(paginas).append(") ");
                    for (int i = 0; i < paginas; i++)
                        enlace(h, base + "t" + m.group(2) + "." + i * MENSAJES + ".html", Integer.toString(i + 1));
                    h.append("</p>");
                }
                for (Nodo n : t.hijos().subList(inicio, Math.min(inicio + MENSAJES, t.hijos().size()))) {
                    String[] autorTexto = n.texto().split("\\|", 2);
                    h.append("<p class=\"windowbg\"><b>").append(autorTexto[0]).append("</b><br />").append(autorTexto[1]).append("</p>");
                }
            } else {
                codigo = 404;
            }
            titulo(h, "titlebg", "Opciones");
            enlace(h, base, "Índice");
            byte[] cuerpo = h.append("</body></html>").toString().getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(codigo, cuerpo.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(cuerpo);
            }
        });
        servidor.start();
        return base;
    }

    static void titulo(StringBuilder h, String clase, String texto) {
        h.append("<p class=\"").append(clase).append("\">").append(texto).append("</p>");
    }

    static void enlace(StringBuilder h, String direccion, String texto) {
        h.append("<a href=\"").append(direccion).append("\">").append(texto).append("</a><br />");
    }
}
