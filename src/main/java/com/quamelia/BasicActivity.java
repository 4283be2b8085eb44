/*
 * Base for screens that show a menu page kept as a plist file. Subclasses report whether a stored
 * copy exists, name a background image and render a stored page. This class fetches a page from
 * the client's folder on a background thread, parses and stores it, then hands control back to the
 * UI thread. A tapped element's type is turned into one of three things: a LandingActivity, an
 * in-app WebViewActivity or an external ACTION_VIEW intent.
 */
package com.quamelia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.nio.charset.StandardCharsets;

public abstract class BasicActivity extends AppCompatActivity {

    private static final String TAG = "BasicActivity";

    /**
     * Read after a failed fetch to decide whether the failure toast is needed; subclasses answer
     * by looking for a stored copy of the page.
     */
    protected abstract boolean hasData();

    /**
     * @return the client's file shown behind the screen, or null when the screen loads its own
     */
    protected abstract String getBackgroundFileName();

    /**
     * Shows the page, which is stored.
     */
    protected abstract void setupData(String page);

    /**
     * Fetches the page from the client's folder on the server and stores it, then calls setupData.
     */
    protected void setupInitialData(final String page, boolean showProgress) {
        // The dialog is created here on the calling UI thread, before the worker starts. It stays
        // null when showProgress is false, which the null check on the UI thread relies on.
        final ProgressDialog progressDialog = showProgress ? ProgressDialog.show(this, null, "Loading...") : null;

        new Thread() {
            @Override
            public void run() {
                super.run();
                // The blocking request and the file write run on this worker thread. A failed
                // request yields a null body, and storePage turns that into false.
                final boolean stored = storePage(page, NetUtils.executeGetRequest(NetUtils.getClientUrl() + page));

                // setupData and the toast touch views, so they are posted back to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // If a fetch fails while an earlier copy is stored, nothing is shown; the
                        // toast appears only when there is no data at all.
                        if (stored) {
                            setupData(page);
                        } else if (!hasData()) {
                            Toast.makeText(BasicActivity.this, "The data could not be loaded. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }

    private boolean storePage(String page, String result) {
        if (result == null) {
            return false;
        }

        try {
            byte[] plist = result.getBytes(StandardCharsets.UTF_8);
            // Parsing comes before saving, so a body that is not a plist dictionary throws here
            // and never overwrites the stored file.
            Screen screen = new Screen(page, plist);
            new FileHandler(this).saveScreen(page, plist);

            // Only home.plist updates the stored app version and marks setup as done; constructing
            // its Screen also refreshes Screen's app-wide values.
            if (page.equals("home.plist")) {
                AppPreferences preferences = new AppPreferences(this);
                preferences.setAppVersion(screen.getAppVersion());
                preferences.setSetupDone();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not store " + page, e);
            return false;
        }
    }

    /**
     * A null file name means the subclass shows no fetched background, so no request is made.
     */
    protected void setupBackground(final View view) {
        String fileName = getBackgroundFileName();
        if (fileName == null) {
            return;
        }

        // The drawable becomes the view's background rather than image content. A failed load
        // leaves the current background, and when Glide clears the request the background is set
        // to the placeholder it passes.
        Glide.with(this).load(NetUtils.getClientUrl() + fileName).into(new CustomViewTarget<View, Drawable>(view) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setBackground(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
                view.setBackground(placeholder);
            }
        });
    }

    /**
     * For example, type "landing" with typeExtra "contracts.plist" opens a LandingActivity listing
     * that page under the element's title. Other types do nothing, and a null type throws
     * NullPointerException in the string switch.
     */
    protected void handleEvent(ScreenElement screenElement) {
        switch (screenElement.getType()) {
            case "landing":
                Intent intent = new Intent(this, LandingActivity.class);
                intent.putExtra("page", screenElement.getTypeExtra());
                intent.putExtra("title", screenElement.getTitle());
                startActivity(intent);
                break;
            case "web":
                launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), false);
                break;
            case "browser":
                launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), true);
                break;
        }
    }

    /**
     * True hands the URL to whatever app handles ACTION_VIEW; false keeps it in this app's
     * WebViewActivity under the given title.
     */
    protected void launchWebViewWithUrl(String url, String title, boolean openInBrowser) {
        if (openInBrowser) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Both values must be stored; a missing username or a missing password counts as no
     * credential.
     */
    protected boolean isCredentialAvailable() {
        AppPreferences preferences = new AppPreferences(this);
        return preferences.getUsername() != null && preferences.getPassword() != null;
    }
}
