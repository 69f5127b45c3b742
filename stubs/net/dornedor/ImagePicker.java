// Stand-in for the image-picker library a web page's file input opens (MainChromeClient): the
// user picks a picture from the gallery and its file path comes back in RESULT_PATHS.
package net.dornedor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ImagePicker extends Activity {
    public static final String RESULT_PATHS = "paths";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        String path = null;
        if (uri != null && "file".equals(uri.getScheme()))
            path = uri.getPath();
        else if (uri != null)
            try (Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst())
                    path = c.getString(0);
            } catch (Exception ignored) {
            }
        if (path == null)
            setResult(RESULT_CANCELED);
        else {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_PATHS, paths));
        }
        finish();
    }
}
