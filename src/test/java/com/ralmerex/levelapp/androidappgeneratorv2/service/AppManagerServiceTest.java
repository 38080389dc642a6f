/*
 * Robolectric tests that drive AppManagerService through start intents and check what it leaves on
 * disk and in the LocalFileDescriptorManager records. Each test builds an intent carrying a mode
 * extra and, optionally, a SyncReport, starts it, and then has the ospite rule run until the
 * services finish, asserting that this call returns true. File contents are read back from the app
 * folder that AppConfigManager reports. Timestamps are read from the records, which hold the
 * portal's second values multiplied by 1000. State broadcasts on the local broadcast manager are
 * collected to check the order of states across repeated starts.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmerex.levelapp.androidappgeneratorv2.OspiteAndroid;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.LocalFileDescriptorManager;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the application context that the service, its files and its broadcasts all
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerServiceTest {

    /** res/raw/app.json's assetsTimestamp, in seconds. */
    private static final long ASSETS_TIMESTAMP = 1785542400L;

    @Rule
    public OspiteAndroid ospite = new OspiteAndroid();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * It is built on the same application context as the service, so records seeded here are the
     * ones the service deletes, and its reads show what the service wrote.
     */
    private final LocalFileDescriptorManager registro = new LocalFileDescriptorManager(context);

    /** Starts the service as MainActivity does. */
    private void avviaServizio(String modalita, SyncReport syncReport) {
        Intent intent = new Intent(context, AppManagerService.class).putExtra("MODALITA_SERVICE_KEY", modalita);
        // A null report adds no STATO_SYNC_REPORT_KEY extra at all, which is how every full-update
        // start in these tests is sent.
        if (syncReport != null) {
            intent.putExtra("STATO_SYNC_REPORT_KEY", syncReport);
        }
        context.startService(intent);
    }

    private File getAppFolder() {
        return AppConfigManager.getAppConfigInstance(context).getAppFolder();
    }

    /**
     * Files.readAllBytes throws when the file is missing, so reading a file the service did not
     * write fails the test with an exception rather than an assertion.
     */
    private String leggi(String percorso) throws Exception {
        return new String(Files.readAllBytes(new File(getAppFolder(), percorso).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void primoAvvio_sostituisceLaVecchiaInstallazioneConLoZipDegliAssets() throws Exception {
        File vecchio = new File(getAppFolder(), "vecchio.js");
        // The app folder may not exist before the first run, and createNewFile returning true
        // proves the file is new.
        vecchio.getParentFile().mkdirs();
        assertTrue(vecchio.createNewFile());
        LocalFileDescriptor recordVecchio = new LocalFileDescriptor();
        recordVecchio.setFilePath("vecchio.js");
        // The record is seeded as well as the file, so the test checks that both go.
        registro.inserisciNuovoLocalFileDescriptor(recordVecchio);

        avviaServizio("MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO", null);
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());

        assertFalse(vecchio.exists());
        assertNull(registro.getLocalFileDescriptor("vecchio.js"));
        assertTrue(leggi("index_android.html").contains("function goBackIfPossible()"));
        assertTrue(leggi("css/stile.css").startsWith("body"));
        // The zip's timestamp is kept in milliseconds: 1785542400 s times 1000 gives 1785542400000
        // for every installed file.
        assertEquals(ASSETS_TIMESTAMP * 1000, registro.getLocalFileDescriptor("index_android.html").getTimestamp());
        assertEquals(ASSETS_TIMESTAMP * 1000, registro.getLocalFileDescriptor("css/stile.css").getTimestamp());
        // The app folder's parent holds only "demo" afterwards, so the install leaves no other
        // entry beside it.
        assertArrayEquals(new String[] {"demo"}, getAppFolder().getParentFile().list());
    }

    @Test
    public void aggiornamento_scaricaINuoviEIPiuRecentiEliminaIRimossi() throws Exception {
        avviaServizio("MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO", null);
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());
        // Portal paths carry the demo prefix, while local paths and records drop it. Being 60 s
        // after the zip's timestamp makes this copy newer than the installed one.
        ospite.scriviFilePortale("demo/index_android.html", "<p>nuova</p>", ASSETS_TIMESTAMP + 60);
        // js/nuovo.js is new to the device. css/stile.css is never written to the portal, so the
        // second run must remove it locally and from registro.
        ospite.scriviFilePortale("demo/js/nuovo.js", "var nuovo;", ASSETS_TIMESTAMP + 120);

        avviaServizio("MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO", null);
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());

        assertEquals("<p>nuova</p>", leggi("index_android.html"));
        // (1785542400 + 60) * 1000 = 1785542460000, so the record takes the portal's seconds
        // converted to milliseconds.
        assertEquals((ASSETS_TIMESTAMP + 60) * 1000, registro.getLocalFileDescriptor("index_android.html").getTimestamp());
        assertEquals("var nuovo;", leggi("js/nuovo.js"));
        assertEquals((ASSETS_TIMESTAMP + 120) * 1000, registro.getLocalFileDescriptor("js/nuovo.js").getTimestamp());
        assertFalse(new File(getAppFolder(), "css/stile.css").exists());
        assertNull(registro.getLocalFileDescriptor("css/stile.css"));
    }

    @Test
    public void ripetizioneDellaStessaModalitaIgnorata() throws Exception {
        // Collects each broadcast's STATO_KEY in the order the broadcasts arrive.
        final List<String> stati = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stati.add(intent.getStringExtra("STATO_KEY"));
            }
        }, new IntentFilter("AZIONE_CAMBIO_STATO"));

        // Delivered to the same running instance.
        avviaServizio("MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO", null);
        // This start repeats the pending mode, so it must add no states.
        avviaServizio("MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO", null);
        // An empty SyncReport is enough to select the sync-report path, which reports its own
        // three states.
        avviaServizio("MODALITA_SERVICE_APPLICA_SYNC_REPORT", new SyncReport());
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());

        // Four states come from the one full update, none from the repeat and three from the sync
        // report, and each run opens with STATO_AVVIATO and closes with STATO_TERMINATO.
        assertEquals(List.of("STATO_AVVIATO", "STATO_CONFIGURAZIONE_APPLICAZIONE", "STATO_VERIFICA_AGGIORNAMENTI", "STATO_TERMINATO",
                "STATO_AVVIATO", "STATO_AGGIORNAMENTO", "STATO_TERMINATO"), stati);
    }
}
