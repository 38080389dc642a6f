/*
 * Installs the bundled web app from the APK assets into app storage and records every extracted
 * file in the descriptor table. installaAppDaAssets runs four steps in order. It clears the table
 * and the old folder, copies the appId.zip asset to the storage root, and unzips it into that root
 * while inserting one descriptor per entry. Finally it deletes the copied zip. A failure is logged
 * and skips the steps after it. The config is fetched once in the constructor, and the methods
 * here rely on it having loaded.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralmerex.levelapp.androidappgeneratorv2.model.AppConfig;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

public class InstallManager {

    private Context context;
    private AppConfig appConfig;

    /**
     * Created on first use by getLocalFileDescriptorManager and then reused for every descriptor
     * operation.
     */
    private LocalFileDescriptorManager localFileDescriptorManager;

    public InstallManager(Context context) {
        this.context = context;
        appConfig = AppConfigManager.getAppConfigInstance(context);
    }

    public void installaAppDaAssets() {
        try {
            eliminaAppInstallata();
            copiaAppZipDaAssets();
            estraiAppZip();
            eliminaAppZip();
        } catch (Exception e) {
            Logging.error("Errore durante l'installazione da assets", e);
        }
    }

    private String getZipName() {
        return appConfig.getAppId() + ".zip";
    }

    /**
     * Only checks that the app folder exists, not which files it contains.
     */
    public boolean isAppInstallata() {
        return appConfig.getAppFolder().exists();
    }

    public void eliminaAppInstallata() {
        // Descriptor rows are cleared before the files are deleted, so the table never describes
        // files from the previous install.
        getLocalFileDescriptorManager().clearLocalFileDescriptor();

        if( appConfig.getAppFolder().exists() ) {
            FileManager.deleteFolderAndContent(appConfig.getAppFolder());
        }
    }

    private LocalFileDescriptorManager getLocalFileDescriptorManager() {
        if( localFileDescriptorManager == null ) {
            localFileDescriptorManager = new LocalFileDescriptorManager(context);
        }

        return localFileDescriptorManager;
    }

    private File getDestinazioneAppZip() {
        return new File(FileManager.getRootFolder(context), getZipName());
    }

    private void copiaAppZipDaAssets() {
        Logging.info("Inizio copia zip da assets");
        AssetManager assetManager = context.getAssets();

        try {
            InputStream in = assetManager.open(getZipName());
            // The zip goes to the storage root, the same directory it is later extracted into.
            OutputStream os = new FileOutputStream(getDestinazioneAppZip());

            if (!FileManager.copyAndCloseStream(in, os)) {
                throw new IOException("Copia zip da assets non riuscita");
            }

            Logging.info("Copia zip da assets terminata con successo");
        } catch (Exception e) {
            Logging.error("Errore durante la copia dello zip", e);
            // The extraction that follows is skipped, as installaAppDaAssets states.
            throw new RuntimeException(e);
        }
    }

    private void estraiAppZip() {
        ZipManager.unzipArchivio(getDestinazioneAppZip(), FileManager.getRootFolder(context), new ZipManager.ZipUtilsListener() {
            @Override
            public void onUnzipFile(ZipEntry zipEntry) {
                LocalFileDescriptor localFileDescriptor = new LocalFileDescriptor();
                // Entry names carry the appId folder prefix. With appId "demo", the entry
                // "demo/index.html" is stored as "index.html". Only the prefix length is removed,
                // so every entry is expected to begin with that folder.
                String filePath = zipEntry.getName().substring( (appConfig.getAppId() +"/").length() );
                localFileDescriptor.setFilePath(filePath);
                // Every extracted file is stamped with the single assets timestamp from the
                // config, not with a per-entry time.
                localFileDescriptor.setTimestamp(appConfig.getAssetsTimestamp());
                getLocalFileDescriptorManager().inserisciNuovoLocalFileDescriptor(localFileDescriptor);
            }
        });
    }

    private void eliminaAppZip() {
        // Runs only after extraction has finished with the archive.
        getDestinazioneAppZip().delete();
        Logging.info("Zip eliminato con successo");
    }

}
