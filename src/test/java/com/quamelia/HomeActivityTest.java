/*
 * Robolectric tests that drive HomeActivity, LandingActivity and WebViewActivity against a local
 * VendorServer started for each test over the stubs/server tree. Its URL goes into
 * quamelia.server, so NetUtils and ApiServiceAdapter address it. Background work is awaited with
 * waitFor, which sleeps and drains the main looper so results posted with runOnUiThread arrive.
 * Helpers build activities, find the list, skip permission intents and fill in the login dialog.
 * The tests cover first and later runs, navigation from rows and buttons, push messages, login
 * outcomes, token registration, the notification permission and the app-version check.
 */
package com.quamelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The served home page, also read as the template that firstRunWithAppVersion rewrites.
     */
    private static final String HOME = "stubs/server/clients/twulocal570/home.plist";

    private VendorServer server;

    /**
     * Opens the same preferences file the activities use, so assertions read what the app stored.
     */
    private final AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        server = new VendorServer(Paths.get("stubs/server"));
        // Set before any activity starts, because NetUtils and ApiServiceAdapter read the property
        // each time they build a URL.
        System.setProperty("quamelia.server", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tries up to 200 rounds of 25 ms, about five seconds. Each round idles the main looper so
     * runnables posted from worker threads run. The final assertion fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** A first run, with home.plist stored by the time it returns. */
    private HomeActivity firstRun() throws InterruptedException {
        HomeActivity activity = start();
        // The served home page has three rows, so a count of 3 shows it was fetched, stored and
        // listed.
        waitFor(() -> list(activity).getCount() == 3);
        return activity;
    }

    /** The next activity started, passing over the permission request. */
    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent carrying a package, such as the permission request, is passed over by
        // recursing to the next one; null means no other activity was started.
        return intent != null && intent.getPackage() != null ? nextStarted(activity) : intent;
    }

    private static void assertWebScreen(Intent intent, String url, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    // the home screen

    @Test
    public void firstRunFetchesListsAndCachesLandingPages() throws Exception {
        HomeActivity activity = start();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A first start has nothing stored, so a progress dialog shows while the home page is
        // fetched.
        assertTrue(progress instanceof ProgressDialog);
        // Waiting for contracts.plist checks that the first run also stores that landing page, not
        // only home.plist.
        waitFor(() -> new FileHandler(activity).getScreen("contracts.plist") != null);

        assertEquals(3, list(activity).getCount());
        assertEquals("Contracts", list(activity).getItemAtPosition(0).toString());
        // After the fetch, the dialog must be dismissed, and the setup flag and version "1" from
        // home.plist must be stored.
        assertFalse(progress.isShowing());
        assertTrue(preferences.isSetupDone());
        assertEquals("1", preferences.getAppVersion());
    }

    @Test
    public void laterRunListsStoredPageWithServerDown() throws Exception {
        firstRun();
        server.stop();

        // With the server stopped, the list and the "Version: 1" text can only come from the
        // stored file and preferences.
        HomeActivity activity = start();
        assertEquals(3, list(activity).getCount());
        assertEquals("Version: 1", activity.binding.txtVersion.getText().toString());
    }

    @Test
    public void unreachableServerOnFirstRunSaysSo() throws Exception {
        server.stop();
        HomeActivity activity = start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The data could not be loaded. Please try again later.", ShadowToast.getTextOfLatestToast());
        // No stored page and no server: the failure toast is shown and the list stays empty.
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void backgroundIsLoadedAndListSitsBelowIt() {
        HomeActivity activity = start();

        Object request = activity.binding.bgImage.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Glide keeps its request in the view's tag, so the request text is checked for the
        // background URL.
        assertTrue(String.valueOf(request).contains("https://apps.vendor.example/clients/twulocal570/DefaultBG.png"));
        int margin = ((ViewGroup.MarginLayoutParams) list(activity).getLayoutParams()).topMargin;
        // Expects a 250 dp top margin in pixels, rounded; for example density 2.0 gives 500.
        assertEquals((int) (250 * activity.getResources().getDisplayMetrics().density + 0.5f), margin);
    }

    // navigation

    @Test
    public void landingRowOpensLandingScreenWhoseRowsWork() throws Exception {
        HomeActivity home = firstRun();
        // The landing page must be stored first, so the LandingActivity built below lists it from
        // its file.
        waitFor(() -> new FileHandler(home).getScreen("contracts.plist") != null);
        shadowOf(list(home)).performItemClick(0);

        Intent intent = nextStarted(home);
        assertEquals("contracts.plist", intent.getStringExtra("page"));
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        assertEquals("Flight Attendants Contract", list(landing).getItemAtPosition(0).toString());
        // The list's background is set once the background image load completes.
        waitFor(() -> list(landing).getBackground() != null);

        shadowOf(list(landing)).performItemClick(0);
        // The landing page's first row is a web element, so it opens WebViewActivity with its URL
        // and title.
        assertWebScreen(nextStarted(landing), "https://www.union-zeta.example/contracts/fa.pdf", "Flight Attendants Contract");
    }

    @Test
    public void landingScreenFetchesMissingPage() throws Exception {
        // No run has stored contracts.plist in this test, so LandingActivity must fetch it; the
        // served page has one row.
        Intent intent = new Intent().putExtra("page", "contracts.plist");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();

        waitFor(() -> list(landing).getCount() == 1);
    }

    @Test
    public void webRowOpensWebScreenAndBrowserRowSendsActionView() throws Exception {
        HomeActivity home = firstRun();
        shadowOf(list(home)).performItemClick(1);
        Intent intent = nextStarted(home);
        assertWebScreen(intent, "https://www.union-zeta.example/news.cfm", "News");

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is the only child of the content frame because it was passed to
        // setContentView.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.union-zeta.example/news.cfm", shadowOf(webView).getLastLoadedUrl());
        assertEquals("News", web.getTitle().toString());

        shadowOf(list(home)).performItemClick(2);
        intent = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The third home row is a browser element, so it sends an ACTION_VIEW intent with the URL
        // as data.
        assertEquals("https://www.union-zeta.example/", intent.getDataString());
    }

    @Test
    public void infoMenuAndButtonsOpenTheirPages() {
        HomeActivity home = start();
        shadowOf(home).clickMenuItem(R.id.action_info);
        // The info menu item opens a fixed page on apps.vendor.example, and the first button opens
        // the calendar page.
        assertWebScreen(nextStarted(home), "https://apps.vendor.example/info/mobile_info.html", "Info");

        ((ViewGroup) home.findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertWebScreen(nextStarted(home),
                "https://www.union-zeta.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main", "Calendar");
    }

    @Test
    public void logoutRemovesCredentials() {
        // Credentials are stored before start, so this run has a login to remove; the fifth button
        // is expected to log out and toast.
        preferences.updateUsernamePassword("member", "union570");
        HomeActivity home = start();

        ((ViewGroup) home.findViewById(R.id.buttons)).getChildAt(4).performClick();
        assertNull(preferences.getUsername());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    // push message and members login

    @Test
    public void pushMessageShowsOnStartAndOnNewIntent() {
        preferences.updateUsernamePassword("member", "union570");
        // The "title" extra is shown as the push message dialog, both at start and on a later
        // intent delivered to the running activity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("title", "Meeting at seven")).setup();
        assertMessage("Meeting at seven");

        controller.newIntent(new Intent().putExtra("title", "Vote today"));
        assertMessage("Vote today");
    }

    private static void assertMessage(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
    }

    /** A later run without credentials: the login dialog, filled in. */
    private AlertDialog loginDialog(String username, String password) throws Exception {
        // The second start is a later run with no credentials stored, and that run shows the login
        // dialog.
        firstRun();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        return dialog;
    }

    @Test
    public void rightCredentialsAreStoredAndNotAskedAgain() throws Exception {
        AlertDialog dialog = loginDialog("member", "union570");
        // The right password is accepted by the server and stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> preferences.getPassword() != null);

        start();
        // A later start with stored credentials opens no new dialog, so the latest one is still
        // the same object.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void usernameWithReservedCharactersLogsIn() throws Exception {
        // The & and + in the username must survive the login request for the credentials to be
        // stored.
        loginDialog("r&d+co", "union570").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> preferences.getPassword() != null);
    }

    @Test
    public void wrongCredentialsAskAgain() throws Exception {
        // A rejected password gives its toast, a fresh dialog and no stored username.
        assertAskedAgain(loginDialog("member", "wrong"), "Wrong Credentials. Please try again.");
        assertNull(preferences.getUsername());
    }

    @Test
    public void noAnswerAsksAgain() throws Exception {
        AlertDialog dialog = loginDialog("member", "union570");
        // Stopping the server after the dialog appears makes the login request get no answer.
        server.stop();
        assertAskedAgain(dialog, "Could not authenticate. Please try again.");
    }

    private static void assertAskedAgain(AlertDialog dialog, String toast) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // The dialog is asked again as a new object, not reused.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Members Only Area", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cancelFinishesTheScreen() throws Exception {
        firstRun();
        HomeActivity home = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the finish triggered by the cancel button be processed before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());
    }

    @Test
    public void md5IsHexDigest() {
        // Compares against a fixed digest of "password".
        assertEquals("5f933566e6a228758725650790720349", StringUtils.getMD5("password"));
    }

    // registration, permission, update check

    @Test
    public void tokenIsRegisteredOnce() throws Exception {
        start();
        waitFor(preferences::isDeviceRegistered);
        // Exactly one registration arrives, carrying the stored regId, the package name and
        // version code 1.
        assertEquals(1, server.registrations.size());
        assertEquals(preferences.getRegId(), server.registrations.get(0).get("regId"));
        assertEquals("com.quamelia", server.registrations.get(0).get("packageName"));
        assertEquals("1", server.registrations.get(0).get("versionCode"));

        start();
        // After another start, it waits and idles long enough to catch a second registration,
        // which must not happen because a regId is already stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void notificationPermissionIsAsked() {
        HomeActivity home = start();

        // Only the notification permission is requested.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    private HomeActivity firstRunWithAppVersion(String version) throws Exception {
        server.stop();
        Path root = Files.createTempDirectory("vendor");
        Path home = Files.createDirectories(root.resolve("clients/twulocal570")).resolve("home.plist");
        // Every occurrence of "<string>1</string>" is replaced, so the template's app version must
        // be the only such string in the file.
        Files.writeString(home, Files.readString(Paths.get(HOME)).replace("<string>1</string>", "<string>" + version + "</string>"));
        server = new VendorServer(root);

        // Registers an activity that resolves https ACTION_VIEW intents, so an intent that opens
        // the APK link can be resolved.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        return firstRun();
    }

    @Test
    public void newerAppVersionOpensTheApk() throws Exception {
        HomeActivity home = firstRunWithAppVersion("2");

        assertEquals("2", preferences.getAppVersion());
        // A served version "2" newer than "1" is stored. The APK URL for release 2 is then opened,
        // together with the "not current" toast.
        assertEquals("https://apps.vendor.example/clients/twulocal570/app-twulocal570-release2.apk", nextStarted(home).getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));
    }

    @Test
    public void currentAppVersionOpensNothing() throws Exception {
        // When the served version equals "1", no activity other than the permission request is
        // started.
        assertNull(nextStarted(firstRunWithAppVersion("1")));
    }
}
