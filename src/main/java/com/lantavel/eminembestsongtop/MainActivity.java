/*
 * Shows one button per entry of section_classes, labelled with the section_titles entry at the
 * same position; tapping it starts the activity whose class name sits there. Both arrays are read
 * once and shared by the adapter, so their entries must line up.
 */
package com.lantavel.eminembestsongtop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The app's first screen: a grid of buttons, one for each audio section, that open the sections.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] classes = getResources().getStringArray(R.array.section_classes);
        final String[] titles = getResources().getStringArray(R.array.section_titles);
        RecyclerView grid = (RecyclerView) findViewById(R.id.section_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The holder is empty because binding needs only itemView, which is cast to
                // Button, so the section_button layout's root must be a Button.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.section_button, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                Button button = (Button) holder.itemView;
                button.setText(titles[position]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name resolves within this app's package; a name matching no declared
                        // activity makes startActivity throw.
                        startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from classes alone, so titles needs at least as many entries.
                return classes.length;
            }
        });
    }
}
