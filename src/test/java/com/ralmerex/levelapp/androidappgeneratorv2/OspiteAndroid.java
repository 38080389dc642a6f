/*
 * A JUnit rule that, before each test, brings up a ServerPortale on a free port and exports its
 * base URL as the levelapp.baseUrl property. It also clears two static singletons so the app
 * rebuilds them against that server. During a test, esegui alternates between starting the
 * services the app requested, advancing the main looper 50 ms and polling a condition. Each
 * service class keeps one controller across starts. Start ids count up across all classes, so a
 * service's stopSelf id can be matched against its latest start.
 */
package com.ralmerex.levelapp.androidappgeneratorv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.webservice.LevelAppApi;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portale.ServerPortale;

/**
 * The part of the Android host that Robolectric leaves to its caller, for the start and the tests:
 * it starts each service that the app asks for as Android would, delivers the main looper's
 * messages and lets the clock run. As a rule, it also runs the portal stand-in on a free loopback
 * port, over a given folder or a temporary one, and points the app at it.
 */
public class OspiteAndroid extends ExternalResource {

    /**
     * One live controller per service class; an entry is removed only when its service stops
     * itself with its latest start id.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> servizi = new HashMap<>();
    /**
     * The latest start id given to each class, compared with the id passed to stopSelf.
     */
    private final Map<Class<?>, Integer> ultimoStartId = new HashMap<>();
    /**
     * A shared counter, so ids are unique across classes as well; it never resets within one rule
     * instance.
     */
    private int startId = 0;

    private final TemporaryFolder cartellaTemporanea = new TemporaryFolder();
    /**
     * Filled only through the no-argument constructor's stream; it stays empty when a stream is
     * passed in.
     */
    private final ByteArrayOutputStream ricevuto = new ByteArrayOutputStream();
    private final PrintStream out;
    private File cartellaPortale;
    private ServerPortale portale;

    /** The portal serves a temporary folder and keeps what it prints for getRicevutoDalPortale. */
    public OspiteAndroid() {
        // Autoflush pushes each println through at once.
        this.out = new PrintStream(ricevuto, true);
    }

    public OspiteAndroid(File cartellaPortale, PrintStream out) {
        this.cartellaPortale = cartellaPortale;
        this.out = out;
    }

    @Override
    protected void before() throws Throwable {
        // A given folder is used as is and is never deleted by after(); only the temporary one is.
        if (cartellaPortale == null) {
            cartellaTemporanea.create();
            cartellaPortale = cartellaTemporanea.getRoot();
        }
        // Port 0 lets the server pick a free port, which getBaseUrl reports back.
        portale = new ServerPortale(0, cartellaPortale, out);
        // Set before the singletons are cleared, so the app finds this URL when it rebuilds them.
        System.setProperty("levelapp.baseUrl", portale.getBaseUrl());
        // What the app keeps for the process would still point at an earlier test's folders.
        azzera(AppConfigManager.class.getDeclaredField("appConfig"));
        azzera(LevelAppApi.class.getDeclaredField("levelAppApi"));
    }

    @Override
    protected void after() {
        portale.ferma();
        // TemporaryFolder.delete does nothing when the folder was never created.
        cartellaTemporanea.delete();
    }

    public String getRicevutoDalPortale() {
        return ricevuto.toString();
    }

    /**
     * Writes a file into the portal's folder, modified at tempo (Unix time in seconds).
     */
    public File scriviFilePortale(String percorso, String contenuto, long tempo) throws IOException {
        File file = new File(cartellaPortale, percorso);
        // Parents are made first, so nested paths such as demo/a/b/nuovo.js can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contenuto.getBytes(StandardCharsets.UTF_8));
        // Seconds to milliseconds: tempo 1785542400 gives 1785542400000.
        file.setLastModified(tempo * 1000);
        return file;
    }

    private static void azzera(Field campo) throws IllegalAccessException {
        // The fields are static, so the target object is null; setAccessible lets private ones be
        // written.
        campo.setAccessible(true);
        campo.set(null, null);
    }

    public static XWalkView getWebView(Activity activity) {
        return (XWalkView) activity.findViewById(R.id.mainWebview);
    }

    public static boolean isWebViewSulloSchermo(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_WEBVIEW);
        // A fragment that is added but hidden does not count as on screen, which is how the splash
        // delay is observed.
        return fragment != null && fragment.getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the host until condizione holds, 50 ms of the app's clock a step; false when it still
     * does not hold after 30 s of real time.
     */
    public boolean esegui(BooleanSupplier condizione) throws Exception {
        // The limit is wall-clock time, while idleFor moves the looper's fake clock, so the app
        // may see far more than 30 s pass.
        long limite = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < limite) {
            // Services come first, so a start requested during the previous step runs before the
            // looper and the condition.
            avviaServiziRichiesti();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condizione.getAsBoolean()) {
                return true;
            }
            // The real sleep gives threads outside the main looper time to progress, since they do
            // not follow its fake clock.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Runs the host until every service that was asked for has ended.
     */
    public boolean eseguiFinoAllaFineDeiServizi() throws Exception {
        // Also true when no service was ever started, because the map is then empty at the first
        // check.
        return esegui(servizi::isEmpty);
    }

    private void avviaServiziRichiesti() throws ClassNotFoundException {
        // A service that stopped itself after its last start is destroyed, as Android does.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = servizi.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> servizio = it.next();
            ShadowService shadow = shadowOf(servizio.getValue().get());
            // Comparing with the latest start id means a stopSelf for an older start does not end
            // a service that has been started again.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == ultimoStartId.get(servizio.getKey())) {
                servizio.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        // Drains every start the app has requested since the last call, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> servizio = servizi.get(classe);
            if (servizio == null) {
                // onCreate runs only once per class; later starts reuse that instance, as Android
                // does for a running service.
                servizio = Robolectric.buildService(classe, intent).create();
                servizi.put(classe, servizio);
            }
            // The id is recorded before onStartCommand, so a stopSelf issued inside it already
            // matches.
            ultimoStartId.put(classe, ++startId);
            servizio.withIntent(intent).startCommand(0, startId);
        }
    }
}
