/*
 * Shows the names from one string array in a list. A tap opens a hint dialog whose title is the
 * chosen name and whose text is the entry at the same index of the second array.
 */
package com.bratator.heat.Voice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bratator.heat.R;
import com.bratator.heat.tools.CustomDialog;

/**
 * Lists the areas; choosing one shows that area's voice-control guide. The two string arrays
 * share their order.
 */
public class SelectAreaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_area);
        String[] areas = getResources().getStringArray(R.array.voice_areas);
        String[] guides = getResources().getStringArray(R.array.voice_guides);
        ListView listView = (ListView) findViewById(R.id.area_list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, areas));
        // position indexes both arrays, so voice_guides needs at least as many entries as
        // voice_areas, or a tap beyond its end throws.
        listView.setOnItemClickListener((parent, view, position, id) ->
                new CustomDialog(this).createHint(areas[position], guides[position]));
    }
}
