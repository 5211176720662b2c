/*
 * Builds the start screen from two resource arrays plus one extra row, and routes each tap by its
 * position. A row below screens.length starts the activity named by the app package, a dot and
 * that screen entry. Every later row, including the Google Play title appended last, runs
 * Googleplay_1592943746_a5b781918b.runIntent instead.
 */
package com.mivorio.dev378700.app444886;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start screen, named by R.array.activity_000_classes: lists the audio screens in the build
 * (R.array.activity_000_screens with their titles) and the Google Play link, and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.activity_000_screens);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the add
        // below would throw on it.
        List<String> titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.activity_000_titles)));
        titles.add(getString(R.string.Googleplay_1592943746_a5b781918b_title));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With three screens, rows 0 to 2 open screens and row 3, the appended title, opens Google
        // Play.
        if (position < screens.length)
            startActivity(new Intent().setClassName(this, getPackageName() + "." + screens[position]));
        else
            new Googleplay_1592943746_a5b781918b().runIntent(this);
    }
}
