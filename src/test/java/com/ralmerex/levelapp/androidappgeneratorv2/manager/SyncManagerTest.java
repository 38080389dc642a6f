/*
 * Exercises SyncManager against the portal server in three ways: building the sync report from the
 * local record and the portal listing, the 5 MB threshold for asking the user, and applying a
 * report to the app folder. The record is written directly through LocalFileDescriptorManager, and
 * portal files are written with chosen timestamps. Each case therefore controls exactly which
 * files are equal, newer, new or gone.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralmerex.levelapp.androidappgeneratorv2.OspiteAndroid;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * In seconds, as the portal dates files; the record gets TEMPO * 1000 because it keeps
     * milliseconds.
     */
    private static final long TEMPO = 1785542400L;

    @Rule
    public OspiteAndroid ospite = new OspiteAndroid();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context, so it writes the record that SyncManager reads.
     */
    private final LocalFileDescriptorManager registro = new LocalFileDescriptorManager(context);

    private void registra(String filePath, long timestamp) {
        LocalFileDescriptor localFileDescriptor = new LocalFileDescriptor();
        localFileDescriptor.setFilePath(filePath);
        localFileDescriptor.setTimestamp(timestamp);
        registro.inserisciNuovoLocalFileDescriptor(localFileDescriptor);
    }

    /**
     * Tipo 1 marks a file with no record; the timestamp stays 0.
     */
    private static SyncFileDescriptor daScaricare(String filePath, int fileSize) {
        SyncFileDescriptor syncFileDescriptor = new SyncFileDescriptor();
        syncFileDescriptor.setFilePath(filePath);
        syncFileDescriptor.setFileSize(fileSize);
        syncFileDescriptor.setTipo(1);
        return syncFileDescriptor;
    }

    @Test
    public void report_nuoviEPiuRecentiDaScaricareNonListatiDaEliminare() throws Exception {
        // Equal timestamps mean no download, so uguale.js appears in neither list.
        registra("uguale.js", TEMPO * 1000);
        registra("vecchio.js", TEMPO * 1000);
        registra("sparito.js", TEMPO * 1000);
        ospite.scriviFilePortale("demo/uguale.js", "", TEMPO);
        // One second newer on the portal, so vecchio.js is listed as tipo 2.
        ospite.scriviFilePortale("demo/vecchio.js", "", TEMPO + 1);
        // Not recorded and nested, so it is listed as tipo 1 with a path relative to demo and a
        // size of 5 bytes.
        ospite.scriviFilePortale("demo/a/b/nuovo.js", "12345", TEMPO);

        SyncReport syncReport = new SyncManager(context).getSyncReport();

        assertEquals(2, syncReport.getListaSyncFileDescriptorDaScaricare().size());
        for (SyncFileDescriptor syncFileDescriptor : syncReport.getListaSyncFileDescriptorDaScaricare()) {
            if (syncFileDescriptor.getFilePath().equals("vecchio.js")) {
                assertEquals(2, syncFileDescriptor.getTipo());
                assertEquals((TEMPO + 1) * 1000, syncFileDescriptor.getTimestamp());
            } else {
                assertEquals("a/b/nuovo.js", syncFileDescriptor.getFilePath());
                assertEquals(1, syncFileDescriptor.getTipo());
                assertEquals(5, syncFileDescriptor.getFileSize());
            }
        }
        // sparito.js is recorded but absent from the portal, so it is the one to delete.
        assertEquals(1, syncReport.getListaLocalFileDescriptorDaEliminare().size());
        assertEquals("sparito.js", syncReport.getListaLocalFileDescriptorDaEliminare().get(0).getFilePath());
    }

    @Test
    public void report_listaVuotaOFallitaNonEliminaNulla() throws Exception {
        registra("index_android.html", TEMPO * 1000);
        // With no demo folder on the portal, the listing fails and the report is null.
        assertNull(new SyncManager(context).getSyncReport());

        // The app's folder on the portal, empty.
        ospite.scriviFilePortale("demo/vuota", "", TEMPO).delete();
        assertNull(new SyncManager(context).getSyncReport());
        // An empty listing also gives null, so the record keeps index_android.html.
        assertNotNull(registro.getLocalFileDescriptor("index_android.html"));
    }

    @Test
    public void confermaUtenteSoloSopraCinqueMB() {
        SyncReport syncReport = new SyncReport();
        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("a.js", 3 * 1024 * 1024));
        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("b.js", 2 * 1024 * 1024));
        // 3 MB plus 2 MB is exactly 5242880 bytes, which needs no confirmation; one more byte
        // does.
        assertFalse(new SyncManager(context).isConfermaUtenteAggiornamentoNecessaria(syncReport));

        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("c.js", 1));
        assertTrue(new SyncManager(context).isConfermaUtenteAggiornamentoNecessaria(syncReport));
    }

    @Test
    public void applica_rifiutaPercorsiFuoriCartellaENonRegistraDownloadFalliti() throws Exception {
        File appFolder = AppConfigManager.getAppConfigInstance(context).getAppFolder();
        appFolder.mkdirs();
        // A file just outside the app folder, which the report below tries to delete through ../.
        File esterno = new File(appFolder.getParentFile(), "esterno.txt");
        assertTrue(esterno.createNewFile());
        // Outside demo on the portal, reachable only through ../fuori.txt.
        ospite.scriviFilePortale("fuori.txt", "fuori", TEMPO);
        ospite.scriviFilePortale("demo/ok.txt", "ok", TEMPO);
        SyncReport syncReport = new SyncReport();
        LocalFileDescriptor daEliminare = new LocalFileDescriptor();
        daEliminare.setFilePath("../esterno.txt");
        syncReport.getListaLocalFileDescriptorDaEliminare().add(daEliminare);
        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("../fuori.txt", 5));
        // Not on the portal, so its download fails.
        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("manca.txt", 5));
        syncReport.getListaSyncFileDescriptorDaScaricare().add(daScaricare("ok.txt", 2));

        new SyncManager(context).applicaSyncReport(syncReport);

        // The ../ deletion is refused and the file remains.
        assertTrue(esterno.exists());
        // The ../ download neither writes the file nor creates a record.
        assertFalse(new File(appFolder.getParentFile(), "fuori.txt").exists());
        assertNull(registro.getLocalFileDescriptor("../fuori.txt"));
        // A failed download leaves no record, so a later report lists it again as new.
        assertNull(registro.getLocalFileDescriptor("manca.txt"));
        // The valid file is still processed after the failures listed before it.
        assertTrue(new File(appFolder, "ok.txt").exists());
        assertNotNull(registro.getLocalFileDescriptor("ok.txt"));
    }
}
