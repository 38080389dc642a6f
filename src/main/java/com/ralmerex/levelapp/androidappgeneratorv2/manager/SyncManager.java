/*
 * Compares the server's file tree for the configured app with the locally registered file
 * descriptors and brings the app folder in line with it. getSyncReport fetches the remote list,
 * walks it recursively and fills a SyncReport with new or newer files to download and registered
 * files to delete. Callers then use isAggiornamentoNecessario and
 * isConfermaUtenteAggiornamentoNecessaria to decide whether to run applicaSyncReport, which
 * deletes and downloads files and updates the stored descriptors. All descriptor work goes through
 * one lazily created LocalFileDescriptorManager per SyncManager instance.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.Context;

import com.ralmerex.levelapp.androidappgeneratorv2.model.AppConfig;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.RemoteFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncReport;
import com.ralmerex.levelapp.androidappgeneratorv2.util.ConvertUtils;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;
import com.ralmerex.levelapp.androidappgeneratorv2.util.SyncFileDescriptorUtils;
import com.ralmerex.levelapp.androidappgeneratorv2.util.UrlProvider;
import com.ralmerex.levelapp.androidappgeneratorv2.webservice.LevelAppApi;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.Response;

public class SyncManager {

    /**
     * Permette di impostare una soglia massima di dimensione dati al di sotto
     * della quale è possibile aggiornare l'applicazione senza chiedere conferma
     * all'utente. Se la dimensione complessiva dei file da scaricare
     * supera questa soglia occorre chiedere il permesso all'utente prima di
     * procedere con l'aggiornamento.
     */
    public static final int SOGLIA_CONFERMA_UTENTE = 5 * 1024 * 1024; //(5MB)

    private Context context;
    private AppConfig appConfig;
    /**
     * Created on first use by getLocalFileDescriptorManager and reused for the life of this
     * object, so the marks set and read back within getSyncReport act on one instance; a new
     * SyncManager gets a new one.
     */
    private LocalFileDescriptorManager localFileDescriptorManager;

    public SyncManager(Context context) {
        this.context = context;
        this.appConfig = AppConfigManager.getAppConfigInstance(context);
    }

    /**
     * Returns null, not an empty report, when the remote list could not be fetched or is empty, so
     * callers must check for null before using the result.
     */
    public SyncReport getSyncReport() {
        SyncReport syncReport = null;
        List<RemoteFileDescriptor> listaRemoteFileDescriptor = getListaRemoteFileDescriptor();
        if (listaRemoteFileDescriptor != null && !listaRemoteFileDescriptor.isEmpty()) {
            // Runs before the walk, whose per-file calls to
            // impostaLocalFileDescriptorNonDaEliminare act on the same manager; the deletion list
            // copied in after the walk reflects both steps.
            getLocalFileDescriptorManager().impostaTuttiLocalFileDescriptorDaEliminare();
            syncReport = new SyncReport();
            for (RemoteFileDescriptor remoteFileDescriptor : listaRemoteFileDescriptor) {
                verificaRemoteFileDescriptor(remoteFileDescriptor, syncReport);
            }
            syncReport.getListaLocalFileDescriptorDaEliminare().addAll(getLocalFileDescriptorManager().getListaLocalFileDescriptorDaEliminare());
        }
        return syncReport;
    }

    /**
     * Deletes first, then downloads; any entry whose resolved path does not lie inside the app
     * folder is logged and skipped.
     */
    public void applicaSyncReport(SyncReport syncReport) {

        // Elimina file
        for (LocalFileDescriptor localFileDescriptorDaEliminare : syncReport.getListaLocalFileDescriptorDaEliminare()) {
            getLocalFileDescriptorManager().eliminaLocalFileDescriptor(localFileDescriptorDaEliminare);
            File fileDaEliminare = new File(appConfig.getAppFolder(), localFileDescriptorDaEliminare.getFilePath());
            if (!isContenutoInCartella(appConfig.getAppFolder(), fileDaEliminare)) {
                Logging.error("Percorso esterno alla cartella dell'app: " + localFileDescriptorDaEliminare.getFilePath(), null);
                continue;
            }
            // A file already missing on disk is skipped; the result of delete() is not checked.
            if (fileDaEliminare.exists()) {
                //noinspection ResultOfMethodCallIgnored
                fileDaEliminare.delete();
                Logging.info(fileDaEliminare.getName() + " eliminato");
            }
        }

        // Scarica file
        DownloadManager downloadManager = new DownloadManager();
        for (SyncFileDescriptor syncFileDescriptorDaScaricare : syncReport.getListaSyncFileDescriptorDaScaricare()) {
            try {
                File destinazione = new File(appConfig.getAppFolder(), syncFileDescriptorDaScaricare.getFilePath());
                if (!isContenutoInCartella(appConfig.getAppFolder(), destinazione)) {
                    Logging.error("Percorso esterno alla cartella dell'app: " + syncFileDescriptorDaScaricare.getFilePath(), null);
                    continue;
                }
                // Parent folders must exist before the download writes the file, for example for a
                // new path such as img/icons/a.png.
                FileManager.createFileParentDirs(destinazione);
                // The URL joins the apps URL, the app id and the relative path with slashes: app
                // id x and path img/a.png give appsUrl/x/img/a.png.
                String url = UrlProvider.getAppsUrl() + "/" + appConfig.getAppId() + "/" + syncFileDescriptorDaScaricare.getFilePath();
                downloadManager.downloadFile(destinazione, url);
                // Reached only if downloadFile returned without throwing, so a failed download
                // leaves the stored descriptor as it was.
                salvaSyncFileDescriptor(syncFileDescriptorDaScaricare);
            } catch (Exception e) {
                Logging.error("Errore nel download: " + syncFileDescriptorDaScaricare.getFilePath(), e);
            }
        }
    }

    /**
     * False only when both lists are empty; a report that only deletes files still counts as an
     * update.
     */
    public boolean isAggiornamentoNecessario(SyncReport syncReport) {
        return !(syncReport.getListaSyncFileDescriptorDaScaricare().isEmpty() && syncReport.getListaLocalFileDescriptorDaEliminare().isEmpty());
    }

    /**
     * Sums the download sizes in a long and compares strictly: two files of 3 MB give 6291456
     * bytes, above 5242880, so true; exactly 5242880 gives false. Deletions do not count.
     */
    public boolean isConfermaUtenteAggiornamentoNecessaria(SyncReport syncReport) {
        long dimensioneAggiornamento = 0;
        for (SyncFileDescriptor syncFileDescriptor : syncReport.getListaSyncFileDescriptorDaScaricare()) {
            dimensioneAggiornamento += syncFileDescriptor.getFileSize();
        }
        return dimensioneAggiornamento > SOGLIA_CONFERMA_UTENTE;
    }

    /**
     * Resolves both paths canonically so that .. segments are applied, then walks up from the
     * file's parent looking for the folder. With folder /data/app, path a/b.txt has parents
     * /data/app/a and then /data/app, so the result is true. Path ../x resolves to /data/x, whose
     * parents never match, so the result is false. The folder itself is rejected because the walk
     * starts at the parent.
     */
    private static boolean isContenutoInCartella(File cartella, File file) {
        try {
            // A null folder falls back to the canonical form of the empty path, which is the
            // current working directory.
            File base = (cartella != null ? cartella : new File("")).getCanonicalFile();
            for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logging.error("Errore nella risoluzione del percorso: " + file.getPath(), e);
        }
        return false;
    }

    private LocalFileDescriptorManager getLocalFileDescriptorManager() {
        if (localFileDescriptorManager == null) {
            localFileDescriptorManager = new LocalFileDescriptorManager(context);
        }
        return localFileDescriptorManager;
    }

    /**
     * The type comes from verificaRemoteFileDescriptor: 1 when no descriptor was registered for
     * the path, 2 when the registered one is older.
     */
    private void salvaSyncFileDescriptor(SyncFileDescriptor syncFileDescriptor) {
        LocalFileDescriptor localFileDescriptor = SyncFileDescriptorUtils.getLocalFileDescriptorFromSyncFileDescriptor(syncFileDescriptor);
        // Tipo 1: file nuovo, altrimenti file da aggiornare
        if (syncFileDescriptor.getTipo() == 1) {
            getLocalFileDescriptorManager().inserisciNuovoLocalFileDescriptor(localFileDescriptor);
        } else {
            getLocalFileDescriptorManager().aggiornaTimestampLocalFileDescriptor(localFileDescriptor);
        }
    }

    /**
     * Recurses through directory entries and adds only plain files to the download list;
     * directories themselves are never listed, and one with null or empty content adds nothing.
     */
    private void verificaRemoteFileDescriptor(RemoteFileDescriptor remoteFileDescriptor, SyncReport syncReport) {
        if (!remoteFileDescriptor.isFileIsDir()) {
            String filePath = remoteFileDescriptor.getFileUrl();
            SyncFileDescriptor syncFileDescriptor = null;
            LocalFileDescriptor localFileDescriptor = getLocalFileDescriptorManager().getLocalFileDescriptor(filePath);
            if (localFileDescriptor != null) {
                // File già registrato: da non eliminare e verificare
                // se deve essere aggiornato
                getLocalFileDescriptorManager().impostaLocalFileDescriptorNonDaEliminare(localFileDescriptor);
                if (isAggiornamentoRichiesto(remoteFileDescriptor, localFileDescriptor)) {
                    syncFileDescriptor = SyncFileDescriptorUtils.getSyncFileDescriptorFromRemoteFileDescriptor(remoteFileDescriptor, 2);
                }
            } else {
                // File nuovo: da scaricare e non registrato
                syncFileDescriptor = SyncFileDescriptorUtils.getSyncFileDescriptorFromRemoteFileDescriptor(remoteFileDescriptor, 1);
            }
            if (syncFileDescriptor != null) {
                syncReport.getListaSyncFileDescriptorDaScaricare().add(syncFileDescriptor);
            }
        } else {
            List<RemoteFileDescriptor> listaRemoteFileDescriptorChildren = remoteFileDescriptor.getFolderContent();
            if (listaRemoteFileDescriptorChildren != null && !listaRemoteFileDescriptorChildren.isEmpty()) {
                for (RemoteFileDescriptor remoteFileDescriptorChild : listaRemoteFileDescriptorChildren) {
                    verificaRemoteFileDescriptor(remoteFileDescriptorChild, syncReport);
                }
            }
        }
    }

    /**
     * Converts the server's lastMod through ConvertUtils and compares strictly with the stored
     * timestamp, so equal values mean no update.
     */
    private boolean isAggiornamentoRichiesto(RemoteFileDescriptor remoteFileDescriptor, LocalFileDescriptor localFileDescriptor) {
        long remoteFileDescriptorTimestamp = ConvertUtils.getTimestampFromUnixEpochTime(remoteFileDescriptor.getFileLastMod());
        long localFileDescriptorTimestamp = localFileDescriptor.getTimestamp();
        return remoteFileDescriptorTimestamp > localFileDescriptorTimestamp;
    }

    /**
     * Returns null on a non-successful response or an IOException, each logged; getSyncReport
     * treats null like an empty list.
     */
    private List<RemoteFileDescriptor> getListaRemoteFileDescriptor() {

        List<RemoteFileDescriptor> listaRemoteFileDescriptor = null;

        LevelAppApi levelAppApi = LevelAppApi.getInstance();
        try {
            // execute() runs the call synchronously and blocks the calling thread until the
            // response arrives.
            Response<List<RemoteFileDescriptor>> response = levelAppApi.getWebService().getListaRemoteFileDescriptor(appConfig.getAppId()).execute();
            if (response.isSuccess()) {
                listaRemoteFileDescriptor = response.body();
            } else {
                Logging.error("Errore durante la richiesta della lista di SyncFileDescriptor: codice " + response.code(), null);
            }
        } catch (IOException e) {
            Logging.error("Errore durante la richiesta della lista di SyncFileDescriptor", e);
        }
        return listaRemoteFileDescriptor;
    }
}
