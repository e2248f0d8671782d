/*
 * Downloads a forum page over HTTP on a worker thread, turns it into list rows by searching the
 * raw markup for fixed tags, and shows the rows in a list. onCreate sets up the click handler and
 * starts comienza. comienza takes the address from the launching intent's "url" extra, or a
 * default if there are no extras. For an index page it alternates parsea_titulo and
 * parsea_contenido; if the address contains "html" it runs numero_dentro_foro and then
 * parsea_contenido_dentro_foro. The three parsea methods delete what they have read from the
 * shared StringBuilder, so each new search finds the next item.
 */
package com.privitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Privitor_main extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Each row is a map using the keys Titulo, Direccion and Post. The worker thread fills
        // this list, and the click handler reads it back by row position.
        List<Map<String, String>> Contenido = new ArrayList<Map<String, String>>();
        List<Map<String, String>> Botones = new ArrayList<Map<String, String>>();
        ListView lv = findViewById(R.id.listView1);

        //ESTO REALIZA LAS REFERENCIAS DE ENLACES CORRECTAS
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //Obtiene el mapa referido a la pulsación y va al índice correspondiente a la dirección
                String url = Contenido.get(position).get("Direccion");
                // Rows holding only a title or a post have no Direccion, so tapping them does
                // nothing.
                if (url != null) {
                    // Opens a new copy of this same activity, which reads the "url" extra in
                    // comienza and loads that page.
                    Intent intent = new Intent(getApplicationContext(), Privitor_main.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });

        String enlace = "http://foro.elhacker.net/index.php?wap2";
        // Runs on a separate thread because Android does not allow network access on the main
        // thread.
        new Thread(() -> comienza(enlace, Contenido, Botones)).start();
    }

    void comienza(String enlace, List<Map<String, String>> Contenido, List<Map<String, String>> Botones) {
        try {
            boolean fin_pagina = false;

            StringBuilder total = new StringBuilder();
            String url_por_defecto = "http://foro.elhacker.net/index.php?wap2";
            // When there are extras, the "url" extra replaces the default address.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                url_por_defecto = extras.getString("url");
            }

            URL url = new URL(url_por_defecto);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            // The body is always decoded as ISO-8859-1, whatever charset the server uses.
            BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));

            String line ;
            while ((line = r.readLine()) != null) {
                // Lines are joined without line breaks, so a tag split across two lines can still
                // be matched.
                total.append(line);
            }
            // Addresses without "html" are treated as index pages, where titles and links are read
            // in turn until no title is left.
            if (url_por_defecto.indexOf("html") == -1) {
                while (parsea_titulo(total, Contenido)) {
                    parsea_contenido(total, Contenido);
                }
            } else {
                numero_dentro_foro(total, url_por_defecto, Botones);
                parsea_contenido_dentro_foro(total, Contenido);
                // Page-number rows go after the posts, at the end of the list.
                Contenido.addAll(Botones);
                fin_pagina = true;
            }

            String[] from = new String[]{"Titulo", "Direccion", "Post"}; //Mapea las cadenas en el layout
            SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), Contenido, R.layout.listitem, from,
                    new int[]{R.id.Titulo, R.id.Enlace, R.id.Post}
            );
            ListView lv = findViewById(R.id.listView1);
            // The adapter is set on the UI thread because views may only be changed from that
            // thread.
            runOnUiThread(() -> lv.setAdapter(adapter));

            urlConnection.disconnect();

        } catch (Exception e) {
            // Any network or parsing error is printed here, and the list then stays empty.
            e.printStackTrace();

        }
    }

    void numero_dentro_foro(StringBuilder total, String enlace, List<Map<String, String>> Botones) {

        int pos1 = total.indexOf("<p class=\"windowbg\">(");//El número
        // Moves past the 21 characters of <p class="windowbg">( to reach the page counter.
        pos1 = pos1 + 21;
        int pos2 = total.indexOf("/", pos1);

        // A page counter has the form current/total, so a "/" before the next "<" means there are
        // several pages.
        if (pos2 <= total.indexOf("<", pos1)) {//Si hay varias páginas
            total.substring(pos1, pos2);
            pos1 = total.indexOf("<a", pos2);
            // The total is the text after the "/" up to two characters before the next <a; for
            // example, a total of 4 makes the loop add rows for pages 2 to 4.
            String numero_paginas = total.substring(pos2 + 1, pos1 - 2);
            int paginas = Integer.parseInt(numero_paginas);
            for (int i = 1; i < paginas; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Titulo", Integer.toString(i + 1));

                // Every match of dot-digits-dot is replaced by the page offset i*5. For example,
                // i=2 (row "3") turns ".0." into ".10.".
                map.put("Direccion", enlace.replaceAll("\\.[0-9]*\\.", "." + i * 5 + "."));
                Botones.add(map);

            }
        }
    }

    boolean parsea_titulo(StringBuilder total, List<Map<String, String>> Contenido) {
        boolean b;

        //Sacar el primer titulo, lo almacena y lo borra de total
        int indice1 = total.toString().indexOf("<p class=\"titlebg\">");
        if (indice1 != -1) {
            int indice2 = total.toString().indexOf("</p>", indice1);
            // The offset 19 is the length of <p class="titlebg">.
            String titulo = total.toString().substring(indice1 + 19, indice2);
            // Deletes from the tag up to, but not including, </p>, so the next search reaches the
            // next title.
            total.delete(indice1, indice2);

            //Meter titulo en el mapa
            Map<String, String> map = new HashMap<String, String>();
            map.put("Titulo", titulo);
            Contenido.add(map);
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    void parsea_contenido(StringBuilder total, List<Map<String, String>> Contenido) {

        String titulo;
        String direccion;
        int referencia;
        int indice1_dir = total.toString().indexOf("<a href=\"");
        referencia = total.toString().indexOf("<p class=\"titlebg\">");

        // Reads only the links that come before the next title marker, or every remaining link
        // once no title is left.
        while ((indice1_dir < referencia || referencia == -1) && indice1_dir != -1) {
            //Sacar la dirección
            int indice2_dir = total.toString().indexOf("\"", indice1_dir + 9);
            // The offset 9 is the length of <a href=".
            direccion = total.toString().substring(indice1_dir + 9, indice2_dir);

            //Sacar el título,
            int indice1_tit = total.toString().indexOf(">", indice2_dir);
            int indice2_tit = total.toString().indexOf("</a>", indice1_tit);//consigue la posición en la que acabamos
            titulo = total.toString().substring(indice1_tit + 1, indice2_tit);
            // Link text made of arrow entities becomes a navigation label. The checks run in
            // order, so a later match replaces an earlier label.
            if (titulo.indexOf("&gt;&gt;") != -1) {
                titulo = "Ir a página final";
            }
            if (titulo.indexOf("&gt;") != -1) {
                titulo = "Ir a página siguiente";
            }
            if (titulo.indexOf("&lt;&lt;") != -1) {
                titulo = "Ir a la primera página";
            }
            if (titulo.indexOf("&lt;") != -1) {
                titulo = "Ir a la página anterior";
            }

            //Meter en el mapa título y dirección
            Map<String, String> map = new HashMap<String, String>();
            map.put("Titulo", titulo);
            map.put("Direccion", direccion);

            // Removes the link up to its </a>, so the next search for <a href=" finds the
            // following link.
            total.delete(indice1_dir, indice2_tit);
            Contenido.add(map);

            //referencia del siguiente título
            indice1_dir = total.toString().indexOf("<a href=\"");
            referencia = total.toString().indexOf("<p class=\"titlebg\">");
        }
    }

    void parsea_contenido_dentro_foro(StringBuilder total, List<Map<String, String>> Contenido) {
        //Primero obtiene el título principal del post

        int pos_titulo_post = total.indexOf("<p class=\"catbg\">");
        int pos_titulo_post_acaba = total.indexOf("</p>", pos_titulo_post);
        // The offset 17 is the length of <p class="catbg">.
        String titulo_post = total.substring(pos_titulo_post + 17, pos_titulo_post_acaba);
        Map<String, String> map = new HashMap<String, String>();//Se mete el título en el mapa
        map.put("Titulo", titulo_post);

        Contenido.add(map);
        int pos1, pos2;
        // The windowbg marker is not deleted. Only the text from <b> onward is removed, so each
        // pass reaches the next <b>, and the loop stops when no <b> follows a marker.
        while ((pos1 = total.indexOf("<p class=\"windowbg\">")) != -1) {
            pos1 = total.indexOf("<b>", pos1);
            if (pos1 == -1) {
                break;
            }
            pos2 = total.indexOf("</b>", pos1);
            String nombre_user = total.substring(pos1 + 3, pos2);

            int pos3 = total.indexOf("<br />", pos2);
            int pos4 = total.indexOf("</p>", pos3);
            // The post starts at the <br /> after the user name and is turned into plain text,
            // without markup.
            String post = Html.fromHtml(total.substring(pos3, pos4)).toString();
            //Se mete el usuario y su post en el mapa
            Map<String, String> map1 = new HashMap<String, String>();
            map1.put("Titulo", nombre_user);
            map1.put("Post", post);


            total.delete(pos1, pos4);
            Contenido.add(map1);
        }
    }

}
