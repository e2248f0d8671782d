/*
 * Runs the activity by hand and prints each screen it shows: it opens the address in the url
 * property, or else the index of a newly started Foro. It prints that screen's rows, then taps
 * each row number in the toques property and opens and prints any screen the tap starts.
 */
package com.privitor;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: mvn -q test -Dtest=Lanzador [-Durl=...] [-Dtoques=1,1,6,0] runs the app on the stand-in forum. */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {
    @Test
    public void lanza() throws Exception {
        String url = System.getProperty("url");
        Activity a = Privitor_mainTest.abre(url != null ? url : Foro.iniciar(0));
        imprime(a);
        // With no toques property the split yields one blank entry, which is skipped, so only the
        // first screen prints; a non-numeric entry makes parseInt throw.
        for (String toque : System.getProperty("toques", "").split(",")) {
            if (toque.isBlank()) continue;
            Intent siguiente = Privitor_mainTest.toca(a, Integer.parseInt(toque.trim()));
            System.out.println("Toque en " + toque + (siguiente == null ? ": no se abre nada" : ": se abre " + siguiente.getStringExtra("url")));
            // Reassigning a makes later taps act on the newly opened screen.
            if (siguiente != null) imprime(a = Privitor_mainTest.abre(siguiente));
        }
    }

    static void imprime(Activity a) {
        System.out.println("== Pantalla: " + a.getIntent().getStringExtra("url"));
        List<String> filas = Privitor_mainTest.filas(a);
        for (int i = 0; i < filas.size(); i++) System.out.println(i + " | " + filas.get(i).replace("|", " | ").replace("\n", "\\n"));
    }
}
