/*
 * Connects the main WebView's events to MainActivity. Load progress goes to the web controller's
 * indicator and page titles go to the toolbar after sanitizeTitle. File inputs are routed through
 * ImagePicker, with the pending ValueCallback stored on the activity until its result comes back.
 */
package net.dornedor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.dornedor.commons.MainActivity;

// Progress, title and file choosing for the main screen's WebView.
public class MainChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Both the controller and its indicator may be missing, for example before they are set
        // up. Progress is then dropped.
        WebAgent agent = activity.webController;
        if (agent != null && agent.indicatorHolder.indicator != null)
            agent.indicatorHolder.indicator.setProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (activity.toolbar != null)
            activity.toolbar.setTitle(activity.sanitizeTitle(title));
    }

    // A page's file input: the picker's paths come back in MainActivity.onActivityResult (27).
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // An earlier chooser that was never answered is answered with null first, so its file
        // input gets no file before the new callback replaces it.
        if (activity.filePathCallback != null)
            activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = filePathCallback;
        activity.startActivityForResult(new Intent(activity, ImagePicker.class), 27);
        // Returning true tells the WebView that the app will deliver the chosen files through
        // filePathCallback.
        return true;
    }
}
