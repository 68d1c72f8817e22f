/*
 * Displays text passed in the launching intent as a read-only page with a title from the intent,
 * optionally followed by version and build lines. onCreate reads the extras into the two fields
 * first, then applies the title and sets the text, so that order must be kept.
 */
package au.gov.melmerix.authenticator.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;

public class FileViewerActivity extends AuthenticatorActionBarActivity {

    /**
     * Holds the text that is shown. It comes straight from the FileName extra and is used as
     * content, not opened as a file.
     */
    private String fileContent = "";

    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_viewer);
        getParameters();
        updateTitle();
        showFileContent();
    }

    private void getParameters() {
        Bundle parameters = getIntent().getExtras();
        fileContent = parameters.getString("FileName");
        title = parameters.getString("Title");
        // getBoolean returns false when ShowVersionInfo is absent, so the version lines appear
        // only when the caller asks for them.
        boolean showVersionInfo = parameters.getBoolean("ShowVersionInfo");
        if (showVersionInfo)
            appendVersionInfo();
    }

    private void appendVersionInfo() {
        // Adds two newlines, then "Version: 1.0.99" and "Build: 40239" on separate lines.
        // fileContent is replaced only once the whole string is built.
        String newFileContent = fileContent + "\n\n";
        try {
            String version = String.format("Version: %1$s", "1.0.99");
            version += String.format("\nBuild: %1$s", 40239);
            newFileContent += version;
            fileContent = newFileContent;
        } catch (Exception e) {
        }
    }

    private void updateTitle() {
        setTitle(title);
        // Sets both the window title and the action bar title to the same value.
        getSupportActionBar().setTitle(title);
    }

    private void showFileContent() {
        TextView txtFileContent = (TextView) findViewById(R.id.fileContent);
        txtFileContent.setText(fileContent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_viewer, menu);
        boolean returnValue = super.onCreateOptionsMenu(menu);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // The Up button and the blue bar background are applied when the menu is created, not in
        // onCreate.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.action_bar_blue_line));

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // The settings item is consumed without any action. Every other item, Up included,
            // goes to the parent.
            case R.id.action_settings:
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
