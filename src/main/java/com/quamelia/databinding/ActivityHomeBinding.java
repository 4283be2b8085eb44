/*
 * Holds the views of the home layout, each looked up once from the inflated root so callers reach
 * them as fields.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelia.R;

/**
 * The view binding of layout activity_home, written in the form that view binding generates.
 */
public final class ActivityHomeBinding {

    private final RelativeLayout rootView;

    public final ImageView bgImage;

    public final WebView bannerWebView;

    public final ListView listView;

    public final RelativeLayout mainLayout;

    public final TextView txtVersion;

    private ActivityHomeBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id that the layout lacks, so each of these fields
        // depends on activity_home containing the id.
        this.bgImage = rootView.findViewById(R.id.bgImage);
        this.bannerWebView = rootView.findViewById(R.id.bannerWebView);
        this.listView = rootView.findViewById(R.id.listView);
        // mainLayout is the root view itself, the same object getRoot returns.
        this.mainLayout = rootView;
        this.txtVersion = rootView.findViewById(R.id.txtVersion);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must set the root as its content
        // view; the root's own layout_ attributes are not applied at this point.
        return new ActivityHomeBinding((RelativeLayout) inflater.inflate(R.layout.activity_home, null, false));
    }
}
