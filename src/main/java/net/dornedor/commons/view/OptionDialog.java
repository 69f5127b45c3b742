package net.dornedor.commons.view;

import android.content.DialogInterface;

/**
 * The dialog a list action is called from: an AppDialog of option buttons.
 */
public interface OptionDialog extends DialogInterface {
}
