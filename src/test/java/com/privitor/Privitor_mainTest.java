/*
 * Tests the Privitor_main activity under Robolectric against a Foro server started afresh before
 * each test, so every test sees the same pages. The abre methods build and set up the activity for
 * an address and wait for its list to fill. The toca method taps a row and returns the Intent it
 * starts, and filas reads the rows back as text, so each test compares a screen as a list of
 * strings.
 */
package com.privitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Privitor_mainTest {
    /**
     * Index address of this test's server, ending in "/", so board and topic paths are appended
     * directly.
     */
    String foro;

    @Before
    public void iniciaForo() throws Exception {
        foro = Foro.iniciar(0);
    }

    static Activity abre(Intent intent) {
        Activity a = Robolectric.buildActivity(Privitor_main.class, intent).setup().get();
        ListView lv = a.findViewById(R.id.listView1); // the page loads off the main thread: wait up to 5 s
        // Idling the main looper runs work posted back from the loading thread; if nothing arrives
        // within 5 s the activity is returned with no adapter.
        for (long fin = System.nanoTime() + 5_000_000_000L; lv.getAdapter() == null && System.nanoTime() < fin; Thread.onSpinWait())
            shadowOf(a.getMainLooper()).idle();
        return a;
    }

    static Activity abre(String url) {
        return abre(new Intent().putExtra("url", url));
    }

    /** Taps a row of the screen's list; returns the Intent that it starts, or null. */
    static Intent toca(Activity a, int fila) {
        ListView lv = a.findViewById(R.id.listView1);
        lv.performItemClick(lv.getAdapter().getView(fila, null, lv), fila, fila);
        // Null when the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The screen's rows as "Titulo|Enlace|Post|", read from the views that the list's adapter inflates. */
    static List<String> filas(Activity a) {
        ListView lv = a.findViewById(R.id.listView1);
        List<String> filas = new ArrayList<>();
        // Checking for a null adapter makes a screen that never loaded read as no rows.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            String fila = "";
            // Each field is followed by "|", so empty fields leave "||"; "Noticias|<foro>b0.0||"
            // is a title, a link and an empty post.
            for (int id : new int[]{R.id.Titulo, R.id.Enlace, R.id.Post}) fila += ((TextView) v.findViewById(id)).getText() + "|";
            filas.add(fila);
        }
        return filas;
    }

    @Test
    public void indiceListaSeccionesYTableros() {
        // Category headings carry no link, boards link to their index in order, and every page
        // ends with Opciones and a link back to the index.
        assertEquals(List.of("Foro general|||", "Noticias|" + foro + "b0.0||", "Programación|" + foro + "b1.0||",
                "Otros temas|||", "Off-topic|" + foro + "b2.0||", "Opciones|||", "Índice|" + foro + "||"), filas(abre(foro)));
    }

    @Test
    public void toqueAbreSoloFilasConDireccion() {
        Activity a = abre(foro);
        // Row 0 is a heading with no address, so tapping it starts nothing.
        assertNull(toca(a, 0));
        Intent i = toca(a, 1);
        assertEquals(Privitor_main.class.getName(), i.getComponent().getClassName());
        assertEquals(foro + "b0.0", i.getStringExtra("url"));
    }

    @Test
    public void tableroListaTemasYEnlacesDePagina() {
        List<String> f = filas(abre(foro + "b0.0"));
        assertEquals("Normas del foro|" + foro + "t0.0.html||", f.get(1));
        // Rows 5 and 6 follow the title, three topics and the "Páginas" heading; with three topics
        // a page, the next page starts at b0.3, which is also the last.
        assertEquals(List.of("Ir a página siguiente|" + foro + "b0.3||", "Ir a página final|" + foro + "b0.3||"), f.subList(5, 7));
        assertEquals(List.of("Ir a la primera página|" + foro + "b0.0||", "Ir a la página anterior|" + foro + "b0.0||"),
                filas(abre(foro + "b0.3")).subList(3, 5));
    }

    @Test
    public void temaDeUnaPaginaListaTituloYMensajes() {
        // Message rows put the author in Titulo and the text in Post, which starts with a newline.
        assertEquals(List.of("Nueva versión del foro|||", "Admin||\nYa está aquí la versión 2 & más.\nComentad qué os parece.|",
                "Marta||\n¡Qué rápida va!|"), filas(abre(foro + "t1.0.html")));
    }

    @Test
    public void temaDeVariasPaginasTerminaConSusNumeros() {
        List<String> f = filas(abre(foro + "t0.0.html"));
        // Page links use offsets in steps of five messages: page 2 is t0.5 and page 3 is t0.10.
        assertEquals(List.of("2|" + foro + "t0.5.html||", "3|" + foro + "t0.10.html||"), f.subList(6, f.size()));
    }

    @Test
    public void direccionSinRespuestaDejaLaListaVacia() throws Exception {
        ServerSocket s = new ServerSocket(0);
        // Closing the socket frees a port that nothing listens on, so the load fails and the
        // activity must stay open with an empty list.
        s.close();
        Activity a = abre("http://localhost:" + s.getLocalPort() + "/");
        assertTrue(filas(a).isEmpty());
        assertFalse(a.isFinishing());
    }
}
