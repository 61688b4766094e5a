/*
 * Shows a caption as the screen title and a block of text in a TextView, both taken from the
 * "caption" and "text" intent extras, with the logo and an up button in the action bar.
 */
package com.bradanor.mobilemet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.tennesseevalleynow.R;

public class PlainTextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plain_text_view);
        Intent intent = getIntent();
        // getExtras() returns null when the intent carries no extras, which would make the next
        // line throw, so callers must pass both extras.
        Bundle args = intent.getExtras();
        String caption = args.getString("caption");
        String text = args.getString("text");

        setTitle(caption);
        TextView bodyView = (TextView)findViewById(R.id.bodyText);
        bodyView.setText(text);

        ActionBar appBar = getSupportActionBar();
        if(appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);

            //allows logo
            appBar.setDisplayUseLogoEnabled(true);

            //Shows logo
            appBar.setIcon(R.drawable.logo);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no selection reaches the default handling; only home
        // closes the screen.
        return true;
    }

}
