/*
 * A Builder sets the public fields of a new AppDialog, and onCreate reads them when the dialog
 * first shows to fill the layout and set what is visible. Android runs onCreate only once per
 * dialog, so later field changes mostly do not reach the views. Every click comes through onClick.
 * The check box only records its state. Any other view dismisses the dialog and then runs the
 * listener that belongs to it. Both show and dismiss do nothing while
 * NetworkUtils.isInactive(owner) is true.
 */
package net.dornedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dornedor.commons.view.NumberProgressBar;
import net.dornedor.pixiver.R;

/**
 * The app's dialog (layout dlg_pixiver): header icon, title, message, optional text or number
 * input, OK/Cancel, a column of extra buttons, an optional checkbox and a number progress bar
 * (hidden until a caller shows it). A button click dismisses first, then calls back.
 */
public class AppDialog extends Dialog implements View.OnClickListener {

    // 点击接口
    public interface ClickListener {
        /**
         * For buttons this runs after dismiss, so the dialog is already closing when the listener
         * sees it.
         */
        void onClick(AppDialog dialog, View v);
    }

    // 输入类型
    public static final class InputKind {
        /**
         * Only NUMBER changes the edit box in onCreate; TEXT and any other value leave the
         * layout's own input type.
         */
        public static final int TEXT = 1;
        public static final int NUMBER = 2;

        protected InputKind() {
        }
    }

    // 构建自定义Dialog的类
    public static final class Builder {

        public AppDialog dialog;

        public Builder(Context context) {
            // The dialog exists from the start, so the builder methods only set its fields; owner
            // is set here when the context is an Activity.
            dialog = new AppDialog(context, null);
        }

        // 添加一个额外按钮
        public Builder addButton(int textRes, ClickListener listener) {
            // The text is resolved now, and the text and listener are appended together so their
            // indexes match; onClick depends on that match.
            dialog.extraTexts.add(dialog.getContext().getText(textRes));
            dialog.extraListeners.add(listener);
            return this;
        }

        // 设置消息体
        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        // 设置标题
        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setInputText(String text) {
            dialog.inputText = text;
            return this;
        }

        public Builder setCancelable(boolean can) {
            // With false, onCreate also hides the cancel button whatever showNegative says, and
            // swallows every key.
            dialog.cancelable = can;
            return this;
        }

        public Builder hideCancelButton() {
            dialog.showNegative = false;
            return this;
        }

        public Builder hideTitle() {
            dialog.showTitle = false;
            return this;
        }

        public Builder hideMessage() {
            dialog.showMessage = false;
            return this;
        }

        public Builder showInput() {
            dialog.showInput = true;
            return this;
        }

        public Builder showIgnoreCheck() {
            dialog.showCheckBox = true;
            return this;
        }

        public Builder setInputMode(int mode) {
            // Pass an InputKind constant.
            dialog.inputKind = mode;
            return this;
        }

        public Builder setOkCallback(ClickListener listener) {
            dialog.onPositive = listener;
            return this;
        }

        public Builder uncheckIgnore() {
            dialog.checked = false;
            return this;
        }

    }

    // null when the dialog was not made for an activity: then it never shows
    public Activity owner;
    /**
     * Set in onCreate and hidden there; a caller must make it visible after the dialog has shown.
     */
    public NumberProgressBar progressBar;
    public LinearLayout ynButtons, optionLayout;
    public CheckBox checkBox;

    /**
     * Either may be null; the button still dismisses the dialog.
     */
    public ClickListener
            onPositive,
            onNegative;

    // 额外按钮（文字与回调一一对应）
    public final List<CharSequence> extraTexts = new ArrayList<>();
    public final List<ClickListener> extraListeners = new ArrayList<>();

    /**
     * Null until onCreate runs, so getInput is only valid after the first show.
     */
    private EditText inputEdit;
    public CharSequence title,
            message,
            inputText = "",
            positiveText,
            negativeText,
            inputHint;

    public boolean cancelable = true,
            cancelOnTouchOutside = true,
            showPositive = true,
            showNegative = true,
            showIcon = true,
            showTitle = true,
            showMessage = true,
            showInput = false,
            showCheckBox = false,
            checked = false;

    public int inputKind = InputKind.TEXT;

    // The second argument is unused: callers pass null.
    public AppDialog(Context context, Void unused) {
        // Theme
        super(context, R.style.UpdateAppDialog);
        // Gives show and dismiss the activity to check; a non-Activity context leaves it null.
        this.owner = context instanceof Activity ? (Activity) context : null;
        // Default button labels; a Builder cannot change them, but callers can assign the fields
        // before the first show.
        positiveText = context.getText(R.string.ok);
        negativeText = context.getText(R.string.cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // getWindow may return null, so the gravity is only set when a window exists.
        if (window != null)
            window.setGravity(Gravity.CENTER);
        setContentView(R.layout.dlg_pixiver);
        ImageView iv = findViewById(R.id.iv_dlg_header);
        TextView tvTitle = findViewById(R.id.tv_dlg_title);
        TextView tvMessage = findViewById(R.id.tv_dlg_message);
        inputEdit = findViewById(R.id.et_dlg);
        ynButtons = findViewById(R.id.ll_dlg_btn_yorn);
        Button btnOk = findViewById(R.id.btn_dlg_ok);
        Button btnCancel = findViewById(R.id.btn_dlg_cancel);

        optionLayout = findViewById(R.id.ll_dlg_btns_pathchooser);
        // Buttons are added in list order, and onClick maps a button back to its listener through
        // indexOfChild. These must therefore be the container's only children.
        for (CharSequence text : extraTexts) {
            Button button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(this);
            optionLayout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        progressBar = findViewById(R.id.bnp_dlg);
        LinearLayout ignoreLayout = findViewById(R.id.cb_dlg);
        checkBox = findViewById(R.id.cb_dlg_ignore);

        if (extraTexts.isEmpty()) optionLayout.setVisibility(View.GONE);
        else optionLayout.setVisibility(View.VISIBLE);
        // header
        if (showIcon) iv.setVisibility(View.VISIBLE);
        else iv.setVisibility(View.GONE);
        // title
        if (showTitle) tvTitle.setVisibility(View.VISIBLE);
        else tvTitle.setVisibility(View.GONE);
        // The text is set even when the title is hidden, so showing the view later shows the right
        // text.
        tvTitle.setText(title);
        // message
        if (showMessage) tvMessage.setVisibility(View.VISIBLE);
        else tvMessage.setVisibility(View.GONE);
        tvMessage.setText(message);
        // input
        if (showInput) inputEdit.setVisibility(View.VISIBLE);
        else inputEdit.setVisibility(View.GONE);

        // NUMBER allows only digits, up to 20 characters.
        if (inputKind == InputKind.NUMBER) {
            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
        inputEdit.setText(inputText);
        if (inputHint != null)
            inputEdit.setHint(inputHint);

        if (showPositive) btnOk.setVisibility(View.VISIBLE);
        else btnOk.setVisibility(View.GONE);
        btnOk.setText(positiveText);
        btnOk.setOnClickListener(this);

        if (showNegative) btnCancel.setVisibility(View.VISIBLE);
        else btnCancel.setVisibility(View.GONE);
        btnCancel.setText(negativeText);
        btnCancel.setOnClickListener(this);

        // A dialog that cannot be cancelled hides the cancel button even if showNegative is true,
        // and swallows every key, including Back.
        if (!(cancelable)) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            btnCancel.setVisibility(View.GONE);
            setOnKeyListener(AppDialog::onDialogKey);
        }
        else {
            setCancelable(true);
            setCanceledOnTouchOutside(cancelOnTouchOutside);
        }

        // The bar is always hidden on creation, whatever a caller did before.
        progressBar.setVisibility(View.GONE);

        if (showCheckBox) ignoreLayout.setVisibility(View.VISIBLE);
        else ignoreLayout.setVisibility(View.GONE);

        // The check box shares this listener. Its branch in onClick copies the state into checked
        // without dismissing.
        checkBox.setOnClickListener(this);
        checkBox.setChecked(checked);
    }

    // 不可取消时吞掉所有按键
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes every key event, so none reach the dialog's default handling.
        return true;
    }


    @Override
    public void onClick(View v) {
        ClickListener l = null;
        int id = v.getId();
        // The check box is the only view that does not close the dialog.
        if (id == (R.id.cb_dlg_ignore)) {
            checked = checkBox.isChecked();
        } else {
            // Dismiss comes before the listener is chosen. getInput still works afterwards because
            // inputEdit keeps its text.
            dismiss();
            if (id == R.id.btn_dlg_ok) {
                l = onPositive;
            } else if (id == R.id.btn_dlg_cancel) {
                l = onNegative;
            } else if (v.getParent() == optionLayout) {
                l = extraListeners.get(optionLayout.indexOfChild(v));
            }
        }
        if (l != null) {
            l.onClick(this, v);
        }
    }

    public String getInput() {
        return inputEdit.getText().toString();
    }

    // 所属 Activity 已结束时不显示也不关闭
    @Override
    public void show() {
        if (NetworkUtils.isInactive(owner)) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // While the owner is inactive this returns early, yet onClick still goes on to run the
        // button's listener.
        if (NetworkUtils.isInactive(owner)) {
            return;
        }

        super.dismiss();
    }
}
