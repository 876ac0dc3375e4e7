/*
 * Runs the launcher, tax check and nearby-office screens under Robolectric, with their HTTP calls
 * going to a TaxServer that the class starts once on a free port. Before each test, the screens'
 * AsyncTasks are routed to one worker thread and the mycores.server property is aimed at that
 * port, which is where JSONParser reads its address. checkTax and fix build or feed a screen and
 * then call awaitTask, which idles the main looper, waits for the worker to drain, and idles again
 * so results reach the list. row then reads a row's texts by building a fresh view from the list's
 * adapter.
 */
package com.sydeza.mycores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import taxserver.TaxServer;

/**
 * The app's jobs under Robolectric, against the stand-in tax server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Shared by every test; it is started in startServer and stopped only after the last test.
     */
    private static HttpServer server;
    /** Runs the screens' AsyncTasks, one at a time, on a real thread. */
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; pointAtServer reads the chosen port back from
        // the server's address.
        server = TaxServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pointAtServer() {
        // With one worker, a job submitted later runs only after every task queued before it has
        // ended; awaitTask and the latch in nearbyOfficesBranches depend on this order.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // This is set again for each test because taxCheckBranches points it at a closed port.
        System.setProperty("mycores.server", "http://localhost:" + server.getAddress().getPort());
    }

    @Test
    public void taxCheckFromLauncher() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.noPolisi)).setText("dd1234 ab");
        ((EditText) main.findViewById(R.id.kodePlat)).setText("2");
        // The click only records the intent; the screen it names is built from that intent below,
        // so the typed texts travel as its extras.
        main.findViewById(R.id.cekPajak).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), intent.getComponent().getClassName());
        ListView list = checkTax(intent).findViewById(R.id.listView);

        // The server removes spaces and uppercases plates on both sides, so "dd1234 ab" compares
        // as DD1234AB together with code 2.
        assertEquals(2, list.getCount());
        List<String> vehicle = row(list, 0);
        assertEquals("No. POL       : DD 1234 AB", vehicle.get(0));
        assertEquals("Merk             : YAMAHA", vehicle.get(1));
        assertEquals("Milik ke         : 1", vehicle.get(8));
        List<String> tax = row(list, 1);
        assertEquals("PKB Pokok           :      410,000.00", tax.get(0));
        assertEquals("Total                    :    445,000.00", tax.get(6));
        assertEquals("Tanggal Pajak     :   20-01-2027", tax.get(7));
        assertEquals("Tanggal STNK     :    20-01-2031", tax.get(8));
    }

    @Test
    public void taxCheckBranches() throws Exception {
        // An empty plate code is still sent, and it is compared as a string with each record's
        // kode_plat.
        ListView list = checkTax(plate("DD 88 XY", "")).findViewById(R.id.listView);
        assertEquals("No. POL       : DD 88 XY", row(list, 0).get(0));
        assertEquals("Total                    :    2,793,000.00", row(list, 1).get(6));

        // When nothing matches, the server answers success "false" with no data, and the screen
        // lists one message row.
        list = checkTax(plate("DD 404 ZZ", "1")).findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("Data tidak ditemukan!", row(list, 0).get(0));

        // A record with a null amount ends the lookup, not its task.
        checkTax(plate("DD 77 QQ", "1"));
        // The latest dialog being closed shows that the screen still reached the end of its
        // lookup.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Binds a free port and closes it when the block ends, so the next request finds nothing
        // listening, JSONParser.get returns null, and the screen shows the connection message.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mycores.server", "http://localhost:" + closed.getLocalPort());
        }
        list = checkTax(plate("DD 88 XY", "1")).findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("Kendala Koneksi!", row(list, 0).get(0));
    }

    @Test
    public void nearbyOfficesFromLauncher() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.samsatTerdekat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Main5Activity.class.getName(), intent.getComponent().getClassName());

        // The permission is granted before the screen is built, so the screen can ask for updates
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main5Activity screen = Robolectric.buildActivity(Main5Activity.class, intent).setup().get();
        // The server keeps offices within 20 km and sorts them nearest first, which fixes the row
        // order checked below.
        ListView list = fix(screen, -5.1400, 119.4200);

        assertEquals(3, list.getCount());
        assertEquals("Samsat Keliling Pantai Losari", row(list, 0).get(0));
        assertEquals("Jl. Penghibur, Makassar", row(list, 0).get(2));
        assertEquals("Telp. 0411-320003", row(list, 0).get(4));
        assertEquals("Samsat Makassar I", row(list, 1).get(0));
        assertEquals("Samsat Makassar II", row(list, 2).get(0));
    }

    @Test
    public void nearbyOfficesBranches() throws Exception {
        // The screen is built without the permission, so its first step is to ask for it.
        ActivityController<Main5Activity> controller = Robolectric.buildActivity(Main5Activity.class).setup();
        Main5Activity screen = controller.get();
        String[] perms = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, perms[0]);

        // The user grants it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the callback as the system would after the prompt; the grant is registered first
        // so the screen's own permission checks also pass.
        screen.onRequestPermissionsResult(101, perms, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // This fix gets the not-found row, which the next fix's results must replace.
        ListView list = fix(screen, -6.2000, 106.8166);
        assertEquals(1, list.getCount());
        assertEquals("Data tidak ditemukan!", row(list, 0).get(0));

        // The next fix's rows replace these, and the list may lay out before they reach it.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the worker, so the lookup started by the next fix waits behind this job.
        tasks.submit(() -> { hold.await(); return null; });
        locate(screen, -5.1400, 119.4200);
        hold.countDown();
        // Releases the worker, then waits until the lookup has finished by queueing an empty job
        // behind it.
        tasks.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Lays the list out while the old row is still in it, before the idle below delivers the
        // new rows.
        list.layout(0, 0, 321, 123);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount());

        // Switching the network provider off makes the screen show this toast.
        shadowOf(screen.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Enable GPS and Internet", ShadowToast.getTextOfLatestToast());

        // Destroying the screen must stop its location updates, which the empty request list below
        // confirms.
        controller.destroy();
        assertTrue(shadowOf(screen.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void rowTapAndBackShowTheInterstitial() throws Exception {
        // The tax screen leaves a loaded interstitial in MainActivity.mInterstitialAd.
        ListView list = checkTax(plate("DD 1234 AB", "1")).findViewById(R.id.listView);
        InterstitialAd ad = MainActivity.mInterstitialAd;
        assertTrue(ad.isLoaded());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The InterstitialAd used here clears isLoaded only in show, so this proves the row tap
        // showed the ad.
        assertFalse(ad.isLoaded());

        Main5Activity screen = Robolectric.setupActivity(Main5Activity.class);
        // Read again because opening this screen replaced the shared interstitial with a newly
        // loaded one.
        ad = MainActivity.mInterstitialAd;
        assertTrue(ad.isLoaded());
        screen.onBackPressed();
        assertFalse(ad.isLoaded());
        // Back both shows the ad and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upLeadsBackToLauncher() throws Exception {
        Main3Activity screen = checkTax(plate("DD 1234 AB", "1"));
        // Robolectric's activity manager ignores navigateUpTo itself: check that the arrow is
        // handled and where it leads.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The parent intent is where the up arrow leads.
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void unparseableDateIsEmpty() {
        // A value that doesn't fit the input pattern gives an empty string, not an exception.
        assertEquals("", Main3Activity.formateDateFromstring("yyyy-MM-dd", "dd-MM-yyyy", "belum bayar"));
    }

    private static Intent plate(String noPolisi, String kodePlat) {
        // Uses the same extra keys as the launcher: EXTRA_TIMERDATA carries the plate number and
        // EXTRA_KURIR the plate code.
        return new Intent(RuntimeEnvironment.getApplication(), Main3Activity.class)
                .putExtra("EXTRA_TIMERDATA", noPolisi)
                .putExtra("EXTRA_KURIR", kodePlat);
    }

    private Main3Activity checkTax(Intent intent) throws Exception {
        // setup runs create through resume, which starts the lookup task; awaitTask then waits for
        // it.
        Main3Activity screen = Robolectric.buildActivity(Main3Activity.class, intent).setup().get();
        awaitTask();
        return screen;
    }

    /** Delivers a network fix to the screen and waits for the lookup that it starts. */
    private ListView fix(Activity screen, double lat, double lng) throws Exception {
        locate(screen, lat, lng);
        awaitTask();
        return screen.findViewById(R.id.listView);
    }

    /** Delivers a network fix, 5 s after the last one, to the screen. */
    private void locate(Activity screen, double lat, double lng) {
        // Advances the paused main-looper clock by 5 s first, so each fix is 5 s of simulated time
        // after the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // SystemClock follows the clock that idleFor moved, so the fix is stamped as just taken.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs whatever the fix left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, waits for the AsyncTasks that it started, then runs their results. */
    private void awaitTask() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The worker is single-threaded, so this empty job finishes only after the tasks queued
        // before it; the 10 s limit fails the test instead of letting it hang.
        tasks.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Runs the results that the finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nine texts of a row's view, in layout order. */
    private static List<String> row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so nothing from an earlier row
        // carries over.
        ViewGroup view = (ViewGroup) list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        // Every direct child is cast to TextView, so any other child type would throw
        // ClassCastException.
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
