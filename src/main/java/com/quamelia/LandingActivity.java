/*
 * Shows one menu page, named by the intent extra "page", as a list whose rows are routed through
 * handleEvent. A stored copy is shown at once; otherwise the page is fetched with a progress
 * dialog and shown once it is stored.
 */
package com.quamelia;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.storage.FileHandler;

/**
 * Lists the elements of the page that a landing element names.
 */
public class LandingActivity extends BasicActivity {

    private String page;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        setTitle(getIntent().getStringExtra("title"));

        listView = findViewById(R.id.listView);
        // page must be set before hasData runs, because hasData reads it.
        page = getIntent().getStringExtra("page");

        if (hasData()) {
            setupData(page);
        } else {
            setupInitialData(page, true);
        }
    }

    @Override
    protected boolean hasData() {
        // Parses the stored file on each call, so an unreadable file counts the same as a missing
        // one.
        return new FileHandler(this).getScreen(page) != null;
    }

    @Override
    protected String getBackgroundFileName() {
        return "DefaultBG.png";
    }

    @Override
    protected void setupData(String page) {
        setupBackground(listView);

        // Runs only after hasData was true or a store succeeded, so a stored page is expected
        // here.
        final ScreenAdapter adapter = new ScreenAdapter(this, new FileHandler(this).getScreen(page).getScreenElements());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleEvent(adapter.getItem(position));
            }
        });
    }
}
