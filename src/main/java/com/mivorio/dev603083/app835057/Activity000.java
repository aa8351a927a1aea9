/*
 * Builds the home screen list from R.array.activity_000_classes. Each class name becomes a title
 * through AppInfo.getSectionName, and a tap starts the activity at the same position. The titles
 * array is built in the same order as classNames, so row i of the list always maps to class i.
 */
package com.mivorio.dev603083.app835057;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The home screen: lists the screens named by R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
        {
            // getSectionName uses the part after the last dot plus "_activity_title". For example,
            // a class ending in .Activity001 needs the string Activity001_activity_title. Without
            // that string, getString throws.
            titles[i] = AppInfo.getSectionName(this, i);
        }

        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // setClassName with this context looks the name up in this app's package. A name with
            // no declared activity throws ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, classNames[position]));
        }
        catch (ActivityNotFoundException e)
        {
            // The failure message is formatted with the full class name of the row that was
            // tapped.
            Toast.makeText(this, getString(R.string.failed_to_open_url, classNames[position]), Toast.LENGTH_SHORT).show();
        }
    }
}
