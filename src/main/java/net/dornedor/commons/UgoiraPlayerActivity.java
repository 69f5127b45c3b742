/*
 * Activity that shows the item named by the "p" extra in a WebView running a bundled asset page.
 * onCreate percent-escapes that value as UTF-8, then creates and configures the WebView. It loads
 * the asset page with the escaped value as its p query parameter and asks the page to run
 * adjust(). Missing extras, a missing "p", or a WebView that cannot be built end the activity
 * before any content is set. The view is stored in webView only after setup, and onPause, onResume
 * and onDestroy forward to it when it is present.
 */
package net.dornedor.commons;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;
import java.util.Objects;

import net.dornedor.AdjustCallback;
import net.dornedor.BaseActivity;
import net.dornedor.CharBuffers;
import net.dornedor.StringUtils;
import net.dornedor.UrlEscaper;
import net.dornedor.UrlEscaping;
import net.dornedor.WebViewCreator;
import net.dornedor.WebViewSupport;

public final class UgoiraPlayerActivity extends BaseActivity {
    public static final int ZERO_VALUE;

    public WebView webView;

    static {
        ZERO_VALUE = 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            return;
        }

        String param = extras.getString("p");
        if (param == null) {
            finish();
            return;
        }

        // Percent-escape the parameter; nothing is copied until the first character that needs escaping
        String encoded = param;
        UrlEscaper escaper = UrlEscaping.PARAM_ESCAPER;
        int length = encoded.length();
        int index = 0;
        // The outer loop only scans for the first unsafe char; when none exists, encoded remains
        // the original String. Otherwise the block escapes from that point to the end, and break
        // leaves the loop.
        while (index < length) {
            char first = encoded.charAt(index);
            boolean[] safeChars = escaper.safeChars;
            // safeChars is indexed by char value; anything at or beyond its length counts as
            // unsafe.
            if (first < safeChars.length && safeChars[first]) {
                index++;
                continue;
            }
            int end = encoded.length();
            // Output starts in the buffer from CharBuffers.BUFFER and moves to a larger new array
            // whenever an escape would not fit.
            char[] dest = CharBuffers.BUFFER.get();
            Objects.requireNonNull(dest);
            // unescapedStart is the first input char not yet copied to dest; destIndex is how many
            // chars of dest are filled.
            int unescapedStart = 0;
            int destIndex = 0;
            while (index < end) {
                if (index >= end) {
                    throw new IndexOutOfBoundsException("Index exceeds specified range");
                }
                int next = index + 1;
                int codePoint = encoded.charAt(index);
                // A high surrogate followed by a low one becomes a single supplementary code
                // point; a lone low surrogate, or a high one followed by anything else, throws.
                if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) {
                    if (codePoint > Character.MAX_HIGH_SURROGATE) {
                        next--;
                        String message = "Unexpected low surrogate character '" + (char) codePoint + "' with value "
                                + codePoint + " at index " + next + " in '" + encoded + "'";
                        throw new IllegalArgumentException(message);
                    }
                    if (next == end) {
                        // A high surrogate at the very end is marked by negating it, which the
                        // check below reports as a trailing surrogate.
                        codePoint = -codePoint;
                    } else {
                        char low = encoded.charAt(next);
                        if (!Character.isLowSurrogate(low)) {
                            String message = "Expected low surrogate but got char '" + low + "' with value "
                                    + (int) low + " at index " + next + " in '" + encoded + "'";
                            throw new IllegalArgumentException(message);
                        }
                        codePoint = Character.toCodePoint((char) codePoint, low);
                    }
                }
                if (codePoint < 0) {
                    throw new IllegalArgumentException("Trailing high surrogate at end of input");
                }
                char[] replacement;
                if (codePoint < safeChars.length && safeChars[codePoint]) {
                    replacement = null;
                } else if (codePoint == 32 && escaper.spaceAsPlus) {
                    replacement = UrlEscaper.PLUS;
                } else {
                    char[] hex = UrlEscaper.HEX_DIGITS;
                    // One UTF-8 byte: '%' plus the high and low nibble, e.g. '#' (35) gives hex[2]
                    // then hex[3].
                    if (codePoint <= 127) {
                        replacement = new char[3];
                        replacement[0] = '%';
                        replacement[2] = hex[codePoint & 0xf];
                        replacement[1] = hex[codePoint >>> 4];
                    } else if (codePoint <= 2047) {
                        replacement = new char[6];
                        replacement[0] = '%';
                        replacement[3] = '%';
                        replacement[5] = hex[codePoint & 0xf];
                        int bits = codePoint >>> 4;
                        replacement[4] = hex[bits & 3 | 8];
                        bits = bits >>> 2;
                        replacement[2] = hex[bits & 0xf];
                        replacement[1] = hex[bits >>> 4 | 0xc];
                    } else if (codePoint <= 65535) {
                        replacement = new char[9];
                        replacement[0] = '%';
                        replacement[1] = 'E';
                        replacement[3] = '%';
                        replacement[6] = '%';
                        replacement[8] = hex[codePoint & 0xf];
                        int bits = codePoint >>> 4;
                        replacement[7] = hex[bits & 3 | 8];
                        bits = bits >>> 2;
                        replacement[5] = hex[bits & 0xf];
                        bits = bits >>> 4;
                        replacement[4] = hex[8 | bits & 3];
                        replacement[2] = hex[bits >>> 2];
                    } else {
                        if (codePoint > Character.MAX_CODE_POINT) {
                            String message = StringUtils.concat("Invalid unicode character value ", codePoint);
                            throw new IllegalArgumentException(message);
                        }
                        replacement = new char[12];
                        replacement[0] = '%';
                        replacement[1] = 'F';
                        replacement[3] = '%';
                        replacement[6] = '%';
                        replacement[9] = '%';
                        replacement[11] = hex[codePoint & 0xf];
                        int bits = codePoint >>> 4;
                        replacement[10] = hex[bits & 3 | 8];
                        bits = bits >>> 2;
                        replacement[8] = hex[bits & 0xf];
                        bits = bits >>> 4;
                        replacement[7] = hex[bits & 3 | 8];
                        bits = bits >>> 2;
                        replacement[5] = hex[bits & 0xf];
                        bits = bits >>> 4;
                        replacement[4] = hex[8 | bits & 3];
                        replacement[2] = hex[bits >>> 2 & 7];
                    }
                }
                // Advances past both chars of a combined surrogate pair, otherwise past one.
                int nextIndex = (Character.isSupplementaryCodePoint(codePoint) ? 2 : 1) + index;
                if (replacement != null) {
                    int skipped = index - unescapedStart;
                    int destEnd = destIndex + skipped;
                    int required = replacement.length + destEnd;
                    // If the pending safe run plus the replacement do not fit, dest grows to that
                    // size plus the unread input plus 32 spare chars: destIndex 10, 4 skipped, a
                    // 3-char replacement and 20 chars left give 17 + 20 + 32 = 69.
                    if (dest.length < required) {
                        int newSize = end - index + required + 32;
                        // A negative size means the int sum overflowed.
                        if (newSize < 0) {
                            throw new AssertionError("Cannot increase internal buffer any further");
                        }
                        char[] grown = new char[newSize];
                        if (destIndex > 0) {
                            System.arraycopy(dest, 0, grown, 0, destIndex);
                        }
                        dest = grown;
                    }
                    // The run of safe chars since the last escape is copied in one getChars call
                    // before the replacement.
                    if (skipped > 0) {
                        encoded.getChars(unescapedStart, index, dest, destIndex);
                        destIndex = destEnd;
                    }
                    if (replacement.length > 0) {
                        System.arraycopy(replacement, 0, dest, destIndex, replacement.length);
                        destIndex += replacement.length;
                    }
                    unescapedStart = nextIndex;
                }
                // Safe chars are skipped without copying; they are copied as a block at the next
                // escape or after the loop.
                for (index = nextIndex; index < end; index++) {
                    char ch = encoded.charAt(index);
                    if (ch >= safeChars.length || !safeChars[ch]) {
                        break;
                    }
                }
            }
            // Copies the final safe run, growing dest to exactly the needed length if it is too
            // small.
            int remaining = end - unescapedStart;
            if (remaining > 0) {
                int total = remaining + destIndex;
                if (dest.length < total) {
                    if (total < 0) {
                        throw new AssertionError("Cannot increase internal buffer any further");
                    }
                    char[] grown = new char[total];
                    if (destIndex > 0) {
                        System.arraycopy(dest, 0, grown, 0, destIndex);
                    }
                    dest = grown;
                }
                encoded.getChars(unescapedStart, end, dest, destIndex);
                destIndex = total;
            }
            // Only the filled prefix of dest becomes the result, so leftover buffer contents are
            // never included.
            encoded = new String(dest, 0, destIndex);
            break;
        }

        WebView view = null;
        try {
            // With useFactory set, WebViewCreator builds the view; if it throws, a plain WebView
            // with a software layer is used instead, and the exception is reported unless it is
            // PackageManager.NameNotFoundException.
            if (WebViewSupport.useFactory) {
                try {
                    view = WebViewCreator.create(this);
                } catch (Exception e) {
                    if (!(e instanceof PackageManager.NameNotFoundException)) {
                        Map attributes = AppSettings.ErrorReporter.attributes;
                        AppSettings.ErrorReporter.report(e, true);
                    }
                    WebView newWebView = new WebView(this);
                    newWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    view = newWebView;
                }
            } else {
                WebView newWebView = new WebView(this);
                view = newWebView;
            }
        } catch (Exception fallbackException) {
            Map attributes = AppSettings.ErrorReporter.attributes;
            AppSettings.ErrorReporter.report(fallbackException, true);
            finish();
            return;
        }

        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = view.getSettings();
        
        // Pinch zoom is on with the on-screen zoom buttons hidden; wide viewport plus overview
        // mode start the page zoomed out to fit the screen width.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
        view.setScrollbarFadingEnabled(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        
        setContentView(view);
        
        // The escaped value is appended as the p query parameter of the bundled page.
        String url = "file:///android_asset/pages/ugoira.html?p=".concat(encoded);
        view.loadUrl(url);
        
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        // Asks the page to run its adjust() function; AdjustCallback gets the result together with
        // a main-looper Handler and the view.
        view.evaluateJavascript("javascript:adjust()", new AdjustCallback(handler, view));
        // Set only after setup succeeds, so after an early finish the lifecycle methods below see
        // null and skip the WebView.
        webView = view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        WebView view = webView;
        if (view != null) {
            // destroy releases the WebView's internal state; the view must not be used afterwards.
            view.destroy();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        WebView view = webView;
        if (view != null) {
            // Pauses what the WebView can pause, such as animations, while the activity is not in
            // the foreground; onResume undoes it.
            view.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView view = webView;
        if (view != null) {
            view.onResume();
        }
    }
}
