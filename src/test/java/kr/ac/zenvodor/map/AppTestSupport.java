package kr.ac.zenvodor.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import campus.CampusApiStub;

/** Shared by the tests: the campus API stand-in, and waiting on the main looper. */
final class AppTestSupport {
    private static CampusApiStub stub;

    private AppTestSupport() {
    }

    /** Starts the stand-in once and points the app's server setting at it. */
    static synchronized void useStandIn() throws Exception {
        if (stub == null) {
            stub = CampusApiStub.start(0);
        }
        System.setProperty("campus.server", stub.baseUrl());
    }

    /** Points the app at a server of the test's own that gives every request this status and body. */
    static com.sun.net.httpserver.HttpServer answering(int status, String body) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("EUC-KR");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("campus.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Starts the app as after a first start, with the stand-in serving it. */
    static MainActivity launchAnswered() throws Exception {
        useStandIn();
        startUpScreensAnswered();
        return StartUpTest.launch();
    }

    /** As after a first start: the terms agreed and the help closed. */
    static void startUpScreensAnswered() {
        ScmModel.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("screen.terms.enabled", false).putBoolean("screen.help.enabled", false).commit();
    }

    /** Runs the main looper until the condition holds, as replies arrive from worker threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The shown dialog whose message holds the text, or null. */
    static android.app.Dialog dialogWith(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && message.getText().toString().contains(text)) {
                return d;
            }
        }
        return null;
    }

    /** Clicks a list row the way a tap does: the adapter's view for that row, with its id. */
    static void clickRow(android.widget.ListView list, int position) {
        android.widget.ListAdapter adapter = list.getAdapter();
        android.view.View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top of the map. */
    static androidx.fragment.app.Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** A GPS fix at the given place, as the device reports it. */
    static void moveTo(android.content.Context context, double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for delayed steps such as the splash. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        SystemClock.uptimeMillis();
    }
}
