/*
 * Runs the app's home screen. It loads a client-specific background image, builds a list from the
 * stored home.plist screen and passes taps to the shared event handler, while walking "landing"
 * elements to cache linked pages. During onCreate it shows any push message from the launch
 * intent, asks for members-area credentials for some client ids or when the screen's login setting
 * requires it, sends the Firebase messaging token to the backend, and requests notification
 * permission. Credential checks run on a plain thread and report back through a Handler using
 * codes 1 to 3. Member-number and SID lookups run as single-use AsyncTasks that store their result
 * in AppPreferences and show it in the action bar subtitle.
 */
package com.quamelia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

/**
 * Overrides the BasicActivity hooks hasData, getBackgroundFileName and setupData, and calls
 * inherited helpers such as setupBackground, setupInitialData, handleEvent and
 * launchWebViewWithUrl. Many branches compare the fixed CLIENT_ID against literals, so the build's
 * id decides which of them can ever run.
 */
public class HomeActivity extends BasicActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Compared case-insensitively throughout and inserted into download and background URLs;
     * lowercased for the background path.
     */
    public static final String CLIENT_ID = "twulocal570";

    private ScreenAdapter adapter;

    private String url;

    /**
     * Names of plist pages already visited by cachePage. It is created lazily on first use and
     * lives as long as this activity instance.
     */
    private Set<String> pages;

    public String versionfetched = "N";

    /**
     * Version code that getVersionNumber puts into the download URL. No method shown here assigns
     * it, so it stays 0 unless set from outside.
     */
    public int versionNumberfromDB;

    /**
     * Returned unchanged by setOneSignalExternalID's background step.
     */
    public String externalRegistrationId;

    ActivityHomeBinding binding;


    /**
     * Passed with the POST_NOTIFICATIONS request so the permission result can be matched to it.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setContentView, loadClientBackground and moveListViewDown,
        // because all three use its views.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        FirebaseAnalytics.getInstance(this);

        setContentView(binding.getRoot());
        loadClientBackground();
        moveListViewDown();

        AppPreferences preferences = new AppPreferences(this);

        // With setup already done, the stored home.plist is rendered at once and setupInitialData
        // still runs with false, as its comment says. On first run only the background is applied
        // here, because setupUI is reached only through setupData.
        if (preferences.isSetupDone()) {
            setupData("home.plist");
            setupInitialData("home.plist", false); // get non plist data
        } else {
            setupInitialData("home.plist", true);

            setupBackground(binding.mainLayout);
        }

        // A push notification that opens the app puts its text under the "title" extra;
        // onNewIntent does the same when the activity is already running.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if (getIntent().getExtras().containsKey("title")) {
                String text = getIntent().getExtras().getString("title");
                Log.d(this.getClass().getName(), "Push message: " + text);
                promptAlert(text);
            }
        }

        // Lowercasing makes this a broad "amfa" substring test; checkForMemberNumber then narrows
        // it to exact ids and also requires a stored username.
        if (CLIENT_ID.toLowerCase().contains("amfa")) {
            checkForMemberNumber();
        }


        // These client ids ask for credentials at every start unless a credential is already
        // saved.
        if (CLIENT_ID.equalsIgnoreCase("gojetibt618")
                || CLIENT_ID.equalsIgnoreCase("dcsea") || CLIENT_ID.equalsIgnoreCase("ibewlocal531")
                || CLIENT_ID.equalsIgnoreCase("testsite016")) {
            if (!isCredentialAvailable()) {
                promptForCredentials();
            }
        }

        String pageType = Screen.getLoginPage();

        // A second trigger comes from screen data: the page marked "login=homepage" also requires
        // a saved credential.
        if (pageType != null && pageType.equals("login=homepage")) {
            if (!isCredentialAvailable()) {
                promptForCredentials();
            }
        }




        // The token arrives asynchronously. On success it goes to sendRegistrationIdToBackend; on
        // failure the exception, if any, is only printed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    sendRegistrationIdToBackend(task.getResult());
                } else {
                    Exception exception = task.getException();
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            }
        });




        // Runtime notification permission exists only on Android 13 and later. The request is made
        // only when the permission is missing and the system does not advise showing a rationale;
        // in the rationale case nothing is requested or shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(
                            HomeActivity.this,
                            new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            REQUEST_CODE_NOTIFICATION_PERMISSION
                    );
                }
            }
        }



    }



    /**
     * Called instead of onCreate when an existing instance receives a new intent, so push messages
     * sent to a running screen are still shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if ((intent != null) && (intent.getExtras() != null)) {
            if (intent.getExtras().containsKey("title")) {
                String text = intent.getExtras().getString("title");

                Log.d(this.getClass().getName(), "Push message: " + text);
                promptAlert(text);
            }
        }
    }

    @Override
    protected boolean hasData() {
        // Ties BasicActivity's data check to the same setup-done flag that onCreate uses to choose
        // its path.
        AppPreferences preferences = new AppPreferences(this);
        return preferences.isSetupDone();
    }

    @Override
    protected String getBackgroundFileName() {
        // Supplies no file name to the base class; this screen's image comes from
        // loadClientBackground instead.
        return null;
    }

    private void setupUI() {

        // FileHandler must return a screen for home.plist, because getScreenElements is called on
        // it with no null check.
        Screen screen = new FileHandler(this).getScreen("home.plist");



        adapter = new ScreenAdapter(this,screen.getScreenElements());


        // Only the brs2023 build filters items. An element with the convention title stays when
        // the stored member number equals the delegates label; otherwise a removal is made at the
        // position held by indexF or removeIndex. indexF counts the loop position, and removeIndex
        // keeps the position of the last removal made when no member number was stored.
        if (CLIENT_ID.equalsIgnoreCase("brs2023")) {
            List<ScreenElement> elements = screen.getScreenElements();
            int indexF = 0;
            int removeIndex = 0;
            for( ScreenElement elem : elements){

                        if (elem.getTitle().equalsIgnoreCase("54th Regular Convention")) {

                            String strMemberNumber = (new AppPreferences(this)).getMemberNumber();

                            if (strMemberNumber != null && !strMemberNumber.isEmpty()) {

                                if (strMemberNumber.equalsIgnoreCase("2026 Convention Delegates")) {
                                    removeIndex =0;
                                } else {
                                    elements.remove(removeIndex);

                                }
                             } else {

                                elements.remove(indexF);
                                removeIndex =indexF;
                                }

                    }

                    indexF++;

            }




        }




        binding.listView.setAdapter(adapter);

        // A tap looks up the ScreenElement at that adapter position and hands it to handleEvent,
        // which decides what the element opens.
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScreenElement screenElement = adapter.getItem(position);

                handleEvent(screenElement);
            }
        });

        // Only the stancodsa build loads a banner into the web view and makes it visible; for
        // every other client it keeps its layout visibility.
        if ((CLIENT_ID.equalsIgnoreCase("stancodsa"))) {

            binding.bannerWebView.loadUrl("http://apps.vendor.example/clients/stancodsa/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);

        }



    }

    @Override
    protected void setupData(String pagePLIST) {

        // The background is applied for every page, but the list is rebuilt only when the page is
        // home.plist. Other page names only go through caching.
        setupBackground(binding.mainLayout);

        if(pagePLIST.equals("home.plist")){

            setupUI();
        }

        // Caching starts from the page just shown, so every page reachable through "landing" links
        // is resolved before the version checks below.
        cachePage(pagePLIST);

        // App type is read from static Screen state. When it is null, neither the update check nor
        // the version label runs.
        String appType = Screen.getAppType();
        if (appType != null) {

            if (appType.equals("private")) {

                AppPreferences preferences = new AppPreferences(this);
		        // The stored app version must hold a decimal integer, because checkForAppUpdate
		        // parses it with Integer.parseInt.
		        String fetchedAppVersionNumber = preferences.getAppVersion();
		
                checkForAppUpdate(fetchedAppVersionNumber);
            }

            try {
                PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // Shows the installed versionCode, for example "Version: 42", in the list text
                // colour.
                binding.txtVersion.setText("Version: " + pInfo.versionCode);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Depth-first walk over linked pages. HashSet.add returns false for a name already present, so
     * each page is handled once per activity instance and cycles stop. For example, home.plist
     * linking to a.plist that links back to home.plist visits a.plist once and then stops. A page
     * with no stored screen is requested through setupInitialData with false instead of being
     * walked.
     */
    private void cachePage(String page) {

        if (pages == null) {
            pages = new HashSet<>();
        }

        if (pages.add(page)) {
            Screen screen = new FileHandler(this).getScreen(page);
            if (screen == null) {
                setupInitialData(page, false); // get non plist data
            } else {
                for (ScreenElement element : screen.getScreenElements()) {
                    // A "landing" element's typeExtra is used as the name of another plist page,
                    // which is cached in turn.
                    if (element.getType().equals("landing")) {
                        cachePage(element.getTypeExtra());
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The info item opens an in-app web page; the superclass result is still returned for
        // every item, including this one.
        if (id == R.id.action_info) {
            showInfoScreen();

        }

        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        String url = "https://apps.vendor.example/info/mobile_info.html";
        String title = "Info";


        launchWebViewWithUrl(url, title, false);


    }

    /**
     * Runs only for the four listed ids and only when a username is stored. memberNumberFetch is
     * one AsyncTask instance, and Android lets an AsyncTask execute only once, so this fetch can
     * start at most once per activity instance.
     */
    private void checkForMemberNumber() {
        AppPreferences preferences = new AppPreferences(this);

        if ((CLIENT_ID.equalsIgnoreCase("AMFA") || CLIENT_ID.equalsIgnoreCase("AMFA32")
            || CLIENT_ID.equalsIgnoreCase("AMFA14")|| CLIENT_ID.equalsIgnoreCase("brs2023")) &&
            (preferences.getUsername() != null && !preferences.getUsername().isEmpty())) {

            String memberNumber = preferences.getMemberNumber();

            if (memberNumber == null || memberNumber.isEmpty()) {
                memberNumberFetch.execute((Void) null);

            } else {

                // A cached member number is shown directly, with no network request.
                getSupportActionBar().setSubtitle("Member#: " +  preferences.getMemberNumber());
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. OK submits the credentials, and
     * Cancel finishes the activity, so the user either authenticates or leaves this screen.
     */
    private void promptForCredentials() {
        final AppPreferences preferences = new AppPreferences(this);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Members Only Area");
        LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout.dialog_credentials, null);
        alert.setView(mView);
        final EditText etUsername = mView.findViewById(R.id.etUsername);
        final EditText etPassword = mView.findViewById(R.id.etPassword);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String regId = preferences.getRegId();
                // The username is fully URL-encoded, while the password only has spaces replaced,
                // for example "my pass" becomes "my%20pass". These encoded forms are what get
                // checked and later saved.
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");

                checkForAuthentication(username, password, regId);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }


    /**
     * Runs the login request on a new Thread, since network calls are not allowed on the main
     * thread, and reports back through handler: 1 when the request succeeds, 2 when it is
     * rejected, 3 when there is no response. The password is hashed with StringUtils.getMD5 except
     * for ibewlocal531, which sends it as typed. The URL is loginUrl followed by the action,
     * username, password and deviceID parameters.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {
        final AppPreferences preferences = new AppPreferences(this);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String loginUrl = Screen.getLoginUrl();
                String strPassword = (CLIENT_ID.equalsIgnoreCase("ibewlocal531") ? password : StringUtils.getMD5(password));


                String strUrl = loginUrl + "&action=applogin&username=" + username.trim() + "&password=" + strPassword.trim() + "&deviceID=" + deviceID;


                Log.i(TAG, "Login URL: " + loginUrl);



                // For ibewlocal531 a session id is requested from a separate endpoint with the
                // unhashed password. SIDFetch runs on its own, so this thread does not wait for
                // it. If the login URL carries an SID= parameter, the request URL becomes loginUrl
                // followed by the SID preferences hold at this moment.
                if (CLIENT_ID.equalsIgnoreCase("ibewlocal531")) {
                    String sidURL = "https://www.union-epsilon.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim() ;

                    SIDFetch.execute(sidURL);
                    if(loginUrl.contains("SID=")) {
                        strUrl = loginUrl + preferences.getSID();
                    }
                }


                String result = NetUtils.executeGetRequest(strUrl);

                // Screen.getIncorrectText must not return null because of the length call. When it
                // is empty, the marker becomes "Incorrect" for dcsea and tcslea and "<b>Incorrect"
                // for every other id.
                String errorText = Screen.getIncorrectText();

                if (errorText.length() < 1) {
                    if (CLIENT_ID.equalsIgnoreCase("dcsea") || CLIENT_ID.equalsIgnoreCase("tcslea")) {
                        errorText = "Incorrect";
                    } else {
                        errorText = "<b>Incorrect";
                    }
                }


                // A response counts as rejected only when it contains both "errortext" and the
                // marker. Any other non-null response counts as success and saves the username and
                // password exactly as passed in.
                if (result != null) {
                    if (result.contains("errortext") && result.contains(errorText) ) {
                        handler.sendEmptyMessage(2); // authentication failed
                    } else {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        appPreferences.updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1); // authentication ok
                    }
                } else {
                    handler.sendEmptyMessage(3); // could not authenticate
                }
            }
        }.start();
    }

    private void authenticationOK() {
        AppPreferences preferences = new AppPreferences(this);
        preferences.getUsername();
        preferences.getPassword();
    }

    /**
     * Both failure paths show a toast and reopen the dialog, so the prompt repeats until a login
     * succeeds or the user cancels.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that creates it. Field
     * initialisation runs while the activity is constructed on the main thread, so the messages
     * sent by checkForAuthentication are handled there, where UI calls are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3) {
                couldNotAuthenticate();
                return;
            }

            if (msg.what == 2) {
                authenticationFailed();
                return;
            }

            if (msg.what == 1) {
                authenticationOK();
                return;
            }
        }
    };

    /**
     * Picks a verify URL by client id; any other id leaves an empty format string. The username is
     * inserted as stored and the stored password is MD5-hashed first.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {

            AppPreferences preferences = new AppPreferences(getApplicationContext());

            String verifyURL = "";

            if (CLIENT_ID.equalsIgnoreCase("AMFA")) {
                verifyURL = "https://www.union-alpha.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }


            if (CLIENT_ID.equalsIgnoreCase("AMFA32")) {
                verifyURL = "https://www.union-beta.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }


            if (CLIENT_ID.equalsIgnoreCase("AMFA14")) {
                verifyURL = "https://www.union-gamma.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }

            if (CLIENT_ID.equalsIgnoreCase("brs2023")) {
                verifyURL = "https://www.union-delta.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }


            String md5OfPassword = StringUtils.getMD5(preferences.getPassword());
            verifyURL = String.format(verifyURL, preferences.getUsername(), md5OfPassword);

            String result = NetUtils.executeGetRequest(verifyURL);

            if (result != null) {
                if (CLIENT_ID.equalsIgnoreCase("AMFA")) {
                    // AMFA keeps the text after the last comma, for example "ok,Jane,12345" gives
                    // "12345".
                    int lastCommaIndex = result.lastIndexOf(',');
                    return result.substring(lastCommaIndex + 1);
                }

                // AMFA32 takes the text between the last comma and the last pipe, for example
                // "ok,Jane,777|x" gives "777". With no pipe it falls back to the text after the
                // last comma.
                if (CLIENT_ID.equalsIgnoreCase("AMFA32")) {
                    int lastCommaIndex = result.lastIndexOf(',');
                    int lastPipeIndex = result.lastIndexOf('|');
                    if (lastPipeIndex > 0) {
                        return result.substring(lastCommaIndex + 1, lastPipeIndex);
                    } else {
                        return result.substring(lastCommaIndex + 1);
                    }

                }

                // Same as AMFA32, but any "|" left in the result is also removed.
                if (CLIENT_ID.equalsIgnoreCase("AMFA14")) {
                    int lastCommaIndex = result.lastIndexOf(',');
                    int lastPipeIndex = result.lastIndexOf('|');
                    if (lastPipeIndex > 0) {
                        return result.substring(lastCommaIndex + 1, lastPipeIndex).replace("|", "");
                    } else {
                        return result.substring(lastCommaIndex + 1);
                    }

                }


                if (CLIENT_ID.equalsIgnoreCase("brs2023")) {
                    int lastCommaIndex = result.lastIndexOf(',');
                    int lastPipeIndex = result.lastIndexOf('|');
                    if (lastPipeIndex > 0) {
                        return result.substring(lastCommaIndex + 1, lastPipeIndex).replace("|", "");
                    } else {
                        return result.substring(lastCommaIndex + 1);
                    }

                }

                // An id with no parsing rule yields an empty string, and a null response yields
                // null; both are passed to updateMemberNumber and stored.
                return "";
            }
            return null;

        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);

            updateMemberNumber(memberNumber);
        }

    };




    /**
     * The background step just hands back externalRegistrationId, and onPostExecute only calls the
     * superclass.
     */
    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {

            return externalRegistrationId;

        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);


        }

    };


    /**
     * Takes the URL as its first parameter. It returns null for a missing or blank URL, no active
     * network, a non-2xx status, a null body or any caught exception. On success it stores the
     * body text as the SID and shows it in the subtitle. The connectivity check is skipped if it
     * throws, and the request uses a 10-second connect timeout and a 15-second read timeout.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(String... params) {
            String url = null;
            if (params != null && params.length > 0) {
                url = params[0];
            }

            if (url == null || url.trim().isEmpty()) {
                return null; // nothing to fetch
            }

            // Cheap connectivity check (optional but helps avoid noisy failures)
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (!isConnected) {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            } catch (Exception ignored) { /* If this check itself fails, continue and let request try */ }

            // Build client with sane timeouts
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The URL carries credentials, so only its host is logged
            String host = Uri.parse(url).getHost();

            // try-with-resources closes the response on every path, including the early returns.
            try (Response response = client.newCall(request).execute()) {
                // Handle non-2xx codes explicitly
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code() + " for " + host);
                    return null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body for " + host);
                    return null;
                }

                // string() reads the whole body and can be called only once per response.
                String sid = body.string(); // returns "" if body is empty

                // Persist, then return for onPostExecute
                new AppPreferences(getApplicationContext()).setSID(sid);
                return sid;
            } catch (UnknownHostException dns) {
                Log.e("SIDFetch", "DNS failed for: " + host, dns);
            } catch (SSLException ssl) {
                Log.e("SIDFetch", "SSL error for: " + host, ssl);
            } catch (IOException io) {
                Log.e("SIDFetch", "Network IO error for: " + host, io);
            } catch (Exception ex) {
                Log.e("SIDFetch", "Unexpected error", ex);
            }
            return null; // note: result will be null on failures
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The prefs already have the SID; no need to re-read.
            if (s != null) {
                getSupportActionBar().setSubtitle("SID: " + s);
            }
        }
    };








    /**
     * Stores the value and then shows whatever preferences return for it, so the subtitle reflects
     * the stored form.
     */
    private void updateMemberNumber(String memberNumber) {
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        preferences.setMemberNumber(memberNumber);

        getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());
    }



    /**
     * Example: installed code 12 and stored code 15 gives a download URL with the client id as the
     * folder and in the file name, and 15 as the release number, then a toast and a browser open.
     * Nothing happens when either code is 0 or below, for example when the package lookup fails,
     * or when the installed code is not lower.
     */
    private void checkForAppUpdate(String strVersion) {
        int dbVersionCode = Integer.parseInt(strVersion);

        int appVersionCode = 0;

        try {
            PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appVersionCode > 0 && dbVersionCode > 0 && appVersionCode < dbVersionCode) {
            Log.i(TAG, "Need to Update App");

            String BASE_URL = "https://apps.vendor.example/clients/%s/app-%s-release%d.apk";
            String urlLink = String.format(BASE_URL, CLIENT_ID, CLIENT_ID, dbVersionCode);

                Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
                openUrlInBrowser(urlLink);

        }
    }

    /**
     * Builds the same download URL and prompt as checkForAppUpdate, but from versionNumberfromDB
     * and without comparing versions.
     */
    private void getVersionNumber(String flag) {

        String urlLink;
        String BASE_URL;
        if (flag == "Y") {
            BASE_URL = "https://apps.vendor.example/clients/%s/app-%s-release%d.apk";
            urlLink = String.format(BASE_URL, CLIENT_ID, CLIENT_ID, versionNumberfromDB);


            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            openUrlInBrowser(urlLink);
        }


    }




    /**
     * OK with a null listener just dismisses the dialog, and the dialog cannot be cancelled any
     * other way.
     */
    private void promptAlert(String text) {
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    private void sendRegistrationIdToBackend(String regId) {

        Log.i(TAG, "Token: " + regId);

        AppPreferences prefs = new AppPreferences(this);

        // Skips registration only when the device is marked registered and the stored id matches
        // this token exactly.
        if (prefs.isDeviceRegistered() && prefs.getRegId().equals(regId)) {
            Log.i(TAG, "Device already registered");

            return; // already registered
        }

        Log.i(TAG, "Need to register device");

        ApiService service = ApiServiceAdapter.getInstanceWithoutClient();

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version code is sent as a string together with the package name and stored device
        // id.
        service.registerDevice(regId, getPackageName(), String.valueOf(packageInfo.getLongVersionCode()),
                prefs.getDeviceId(), new retrofit.Callback<retrofit.client.Response>() {
                    @Override
                    public void success(retrofit.client.Response response, retrofit.client.Response response2) {
                        // The token is stored only on success. A failed call stores nothing, so a
                        // later call with the same token does not find it and registers again.
                        prefs.setRegId(regId);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }


                });
    }

    /**
     * Layout click handler that clears the stored credential. It does not prompt again; the next
     * start does that.
     */
    public void onLogout(View view) {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }



    /**
     * resolveActivity checks for a handler first, because startActivity throws
     * ActivityNotFoundException when no app can view the link.
     */
    private void openUrlInBrowser(String link) {

        Intent openLinkIntent = new Intent();
        openLinkIntent.setAction(Intent.ACTION_VIEW);
        openLinkIntent.setData(Uri.parse(link));
        openLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        //Check for a suitable browser capable of handling an http(s) request.
        if (openLinkIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openLinkIntent);
        } else {
            // Fallback logic
            Toast.makeText(this, "No browser app found to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Layout click handlers for the calendar and social buttons each open a fixed page in the
     * in-app web view under the given title.
     */
    public void onCalendar(View view) {
        String calendarURL = "https://www.union-zeta.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main";
        launchWebViewWithUrl(calendarURL, "Calendar", false);
    }

    public void onFacebook(View view) {
        String urlLink = "https://www.facebook.com/examplefirefighters/";

        launchWebViewWithUrl(urlLink, "Facebook", false);

    }

    public void onTwitter(View view) {
        String urlLink = "https://twitter.com/examplefire/";

        launchWebViewWithUrl(urlLink, "Twitter", false);
    }



    public void onInstgram(View view) {
        String urlLink = "https://www.instagram.com/examplefirelocal/";

        launchWebViewWithUrl(urlLink, "Instagram", false);
    }

    /**
     * The image path uses the lowercased client id. DiskCacheStrategy.DATA caches the downloaded
     * original data, and dontTransform draws it without Glide's default fitting transformation.
     */
    private void loadClientBackground() {

            String BASE_URL = "https://apps.vendor.example/clients/" + CLIENT_ID.toLowerCase() + "/DefaultBG.png";

            Glide.with(this).load(BASE_URL).diskCacheStrategy(DiskCacheStrategy.DATA).dontTransform().into(binding.bgImage);
        }


    /**
     * Converts dp to px for the device's screen density
     */
    private int dp( int dips){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 250 dp at
        // density 2.75 is 687.5 plus 0.5, giving 688 px.
        return (int)(dips*displayMetrics.density +0.5f);
    }

    private void moveListViewDown(){
        // Set ListView margin
        ViewGroup.MarginLayoutParams layoutMargin = (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        // Pushes the list 250 dp down, below the background image area. The cast requires the
        // list's parent layout to use margin layout params.
        layoutMargin.topMargin = dp(250);
        // The params must be set again so the new margin is applied and a layout pass is
        // requested.
        binding.listView.setLayoutParams(layoutMargin);
    }




}
