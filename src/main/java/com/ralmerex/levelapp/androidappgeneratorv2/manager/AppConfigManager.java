/*
 * Lazily loads and caches one process-wide AppConfig, parsed from the raw "app" JSON resource. The
 * config is given the folder under FileManager's root where that app's files live. A failure is
 * logged and yields null. Because the cache then stays null, the next getAppConfigInstance call
 * tries the load again.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmerex.levelapp.androidappgeneratorv2.R;
import com.ralmerex.levelapp.androidappgeneratorv2.model.AppConfig;
import com.ralmerex.levelapp.androidappgeneratorv2.util.ConvertUtils;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

import java.io.File;

public class AppConfigManager {

    private static AppConfig appConfig = null;

    public static AppConfig getAppConfigInstance(Context context) {
        if( appConfig == null ) {
            appConfig = caricaAppConfig(context);
        }

        return appConfig;
    }

    private static AppConfig caricaAppConfig(Context context) {
        AppConfig appConfig = null;

        try {
            String appConfigJson = ConvertUtils.getStringFromRawResource(context, R.raw.app);

            // Only fields marked with Gson's @Expose annotation are read from the JSON, and all
            // other fields keep their defaults.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            appConfig = gson.fromJson(appConfigJson, AppConfig.class);
            // The folder is derived from the parsed appId. For example, appId "demo" gives the
            // folder root/demo.
            appConfig.setAppFolder(getAppFolder(appConfig.getAppId(), context));

            Logging.info("App config caricato[" +"id:"+ appConfig.getAppId() +", timestamp:"+ appConfig.getAssetsTimestamp() +"]");
        } catch (Exception e) {
            // Any exception, whether from reading, parsing or a missing field, ends in null rather
            // than a partly filled config.
            appConfig = null;

            Logging.error("Errore caricamento app config", e);
        }

        return appConfig;
    }

    private static File getAppFolder(String appId, Context context) {
        File rootFolder = FileManager.getRootFolder(context);
        return new File(rootFolder, appId);
    }

}
