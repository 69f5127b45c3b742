/*
 * Lets the user walk the folder tree and save one writable folder as the "dp" local setting.
 * onCreate builds the screen in code and opens the saved folder, or external storage when none is
 * saved. open replaces directory and the list contents, and choose acts on that directory.
 */
package net.dornedor.commons;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dornedor.AppConfig;
import net.dornedor.BaseActivity;

// Menu "save directory" → custom: browse folders and store the chosen one as the download folder ("dp").
public class PathChooserActivity extends BaseActivity {
    public File directory;
    public TextView pathText;
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        Button choose = new Button(this);
        choose.setText(R.string.choose_this_directory);
        choose.setOnClickListener(v -> choose());
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the ".." entry that open always puts first, and it climbs to the parent; at
            // the root getParentFile gives null, so the tap does nothing.
            File next = position == 0 ? directory.getParentFile() : new File(directory, adapter.getItem(position));
            if (next != null)
                open(next);
        });
        layout.addView(pathText);
        layout.addView(choose);
        // Height 0 with weight 1 gives the list the space left under the label and button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // A saved path that is no longer a folder climbs to its nearest folder ancestor, e.g.
        // /sdcard/a/b with b gone opens /sdcard/a.
        File start = new File(AppConfig.getLocal("dp", Environment.getExternalStorageDirectory().getAbsolutePath()));
        while (!start.isDirectory() && start.getParentFile() != null)
            start = start.getParentFile();
        open(start);
    }

    public void open(File dir) {
        directory = dir;
        pathText.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // listFiles gives null when dir can't be listed, leaving only "..".
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory() && !f.isHidden())
                    names.add(f.getName());
        // Sorted before ".." is inserted, so ".." stays at position 0 as the click handler
        // expects.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }

    public void choose() {
        // An unwritable folder is refused and the screen stays open.
        if (!directory.canWrite()) {
            Toast.makeText(this, R.string.directory_not_writable, Toast.LENGTH_SHORT).show();
            return;
        }
        AppConfig.putLocal("dp", directory.getAbsolutePath());
        Toast.makeText(this, getText(R.string.save_path) + directory.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        finish();
    }
}
