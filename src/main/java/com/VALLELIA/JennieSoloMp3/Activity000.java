package com.VALLELIA.JennieSoloMp3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped.
 */
public class Activity000 extends AndromoActivity {

    private static final String[] SCREENS = {"Audio456355", "Audio456356", "Audio456466", "Gallery182788"};
    private static final int[] TITLES = {R.string.Audio456355_activity_title, R.string.Audio456356_activity_title,
            R.string.Audio456466_activity_title, R.string.Gallery182788_activity_title};

    @Override
    protected void setContentView() {

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
        setToolbarTitle(R.string.app_name);
    }
}
