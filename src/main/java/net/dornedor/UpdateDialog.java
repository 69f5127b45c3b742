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

import net.dornedor.commons.view.NumberProgressBar;
import net.dornedor.pixiver.R;

public final class UpdateDialog extends Dialog implements View.OnClickListener, NumberProgressBar.OnProgressBarListener {

    // 点击接口
    public interface DialogClickListener {
        void onClick(UpdateDialog dialog, View v);
    }

    // 输入类型
    public static final class InputMode {
        public static final int MODE_TEXT = 1;
        public static final int MODE_NUMBER = 2;

        protected InputMode() {
        }
    }

    // 构建自定义Dialog的类
    public static final class UpdateDialogBuilder {

        public UpdateDialog dialog;

        public UpdateDialogBuilder(Context context) {
            dialog = new UpdateDialog(context);
            dialog.okText = context.getString(R.string.ok);
            dialog.cancelText = context.getString(R.string.cancel);
            dialog.button0Text = context.getString(R.string.download_folder);
            dialog.button1Text = context.getString(R.string.dcim_folder);
            dialog.button2Text = context.getString(R.string.picture_folder);
            dialog.button3Text = context.getString(R.string.custom_folder);
        }

        // 设置消息体
        public UpdateDialogBuilder setMessage(String message) {
            dialog.message = message;
            return this;
        }

        public UpdateDialogBuilder setMessage(CharSequence message) {
            dialog.message = message.toString();
            return this;
        }

        // 设置标题
        public UpdateDialogBuilder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public UpdateDialogBuilder setTitle(CharSequence title) {
            dialog.title = title.toString();
            return this;
        }

        public UpdateDialogBuilder setInputText(String text) {
            dialog.inputText = text;
            return this;
        }

        public UpdateDialogBuilder setCancelable2(boolean can) {
            dialog.cancelable = can;
            return this;
        }

        public UpdateDialogBuilder enablePathChooser() {
            dialog.usePathChooser = true;
            return this;
        }

        public UpdateDialogBuilder showFirstButton() {
            dialog.showButton0 = true;
            return this;
        }

        public UpdateDialogBuilder hideCancelButton() {
            dialog.showCancelButton = false;
            return this;
        }

        public UpdateDialogBuilder setShowButton1(boolean show) {
            dialog.showButton1 = show;
            return this;
        }

        public UpdateDialogBuilder setShowButton2(boolean show) {
            dialog.showButton2 = show;
            return this;
        }

        public UpdateDialogBuilder setShowButton3(boolean show) {
            dialog.showButton3 = show;
            return this;
        }

        public UpdateDialogBuilder hideTitle() {
            dialog.showTitle = false;
            return this;
        }

        public UpdateDialogBuilder hideMessage() {
            dialog.showMessage = false;
            return this;
        }

        public UpdateDialogBuilder showInput() {
            dialog.showInput = true;
            return this;
        }

        public UpdateDialogBuilder showIgnoreCheck() {
            dialog.showIgnoreCheck = true;
            return this;
        }

        public UpdateDialogBuilder setInputMode(int mode) {
            dialog.inputMode = mode;
            return this;
        }

        public UpdateDialogBuilder setOkCallback(DialogClickListener listener) {
            dialog.okCallback = listener;
            return this;
        }

        public UpdateDialogBuilder setButton1(String text, DialogClickListener listener) {
            dialog.button1Text = text;
            dialog.button1Callback = listener;
            return this;
        }

        public UpdateDialogBuilder uncheckIgnore() {
            dialog.ignoreChecked = false;
            return this;
        }

        public UpdateDialogBuilder setIgnoreCallback(DialogClickListener callback) {
            dialog.ignoreCallback = callback;
            return this;
        }

    }

    public Context context;
    public NumberProgressBar progressBar;
    public LinearLayout ynButtons, pathButtons;
    public CheckBox ignoreCheckBox;

    private DialogClickListener
            okCallback,
            cancelCallback,
            button0Callback,
            button1Callback,
            button2Callback,
            button3Callback,
            ignoreCallback;

    private EditText inputEdit;
    private String title,
            message,
            inputText = "",
            okText,
            cancelText,
            hint,
            button0Text,
            button1Text,
            button2Text,
            button3Text;

    private boolean cancelable = true,
            usePathChooser = false,
            showOkButton = true,
            showCancelButton = true,
            showButton0 = true,
            showButton1 = true,
            showButton2 = true,
            showButton3 = true,
            showIcon = true,
            showTitle = true,
            showMessage = true,
            showInput = false,
            showIgnoreCheck = false,
            ignoreChecked = false;

    private int inputMode = InputMode.MODE_TEXT;

    private UpdateDialog(Context context) {
        // Theme
        super(context, R.style.UpdateAppDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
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

        pathButtons = findViewById(R.id.ll_dlg_btns_pathchooser);
        Button btn0 = findViewById(R.id.btn_dlg_0);
        Button btn1 = findViewById(R.id.btn_dlg_1);
        Button btn2 = findViewById(R.id.btn_dlg_2);
        Button btn3 = findViewById(R.id.btn_dlg_3);

        progressBar = findViewById(R.id.bnp_dlg);
        progressBar.setOnProgressBarListener(this);
        LinearLayout ignoreLayout = findViewById(R.id.cb_dlg);
        ignoreCheckBox = findViewById(R.id.cb_dlg_ignore);

        if (usePathChooser) {
            ynButtons.setVisibility(View.GONE);
            pathButtons.setVisibility(View.VISIBLE);
        } else {
            ynButtons.setVisibility(View.VISIBLE);
            pathButtons.setVisibility(View.GONE);
        }
        // header
        if (showIcon) iv.setVisibility(View.VISIBLE);
        else iv.setVisibility(View.GONE);
        // title
        if (showTitle) tvTitle.setVisibility(View.VISIBLE);
        else tvTitle.setVisibility(View.GONE);
        tvTitle.setText(title);
        // message
        if (showMessage) tvMessage.setVisibility(View.VISIBLE);
        else tvMessage.setVisibility(View.GONE);
        tvMessage.setText(message);
        // input
        if (showInput) inputEdit.setVisibility(View.VISIBLE);
        else inputEdit.setVisibility(View.GONE);

        if (inputMode == InputMode.MODE_NUMBER) {
            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
        inputEdit.setText(inputText);
        if (hint != null)
            inputEdit.setHint(hint);

        if (showOkButton) btnOk.setVisibility(View.VISIBLE);
        else btnOk.setVisibility(View.GONE);
        btnOk.setText(okText);
        btnOk.setOnClickListener(this);

        if (showCancelButton) btnCancel.setVisibility(View.VISIBLE);
        else btnCancel.setVisibility(View.GONE);
        btnCancel.setText(cancelText);
        btnCancel.setOnClickListener(this);

        if (showButton0) btn0.setVisibility(View.VISIBLE);
        else btn0.setVisibility(View.GONE);
        btn0.setText(button0Text);
        btn0.setOnClickListener(this);

        if (showButton1) btn1.setVisibility(View.VISIBLE);
        else btn1.setVisibility(View.GONE);
        btn1.setText(button1Text);
        btn1.setOnClickListener(this);

        if (showButton2) btn2.setVisibility(View.VISIBLE);
        else btn2.setVisibility(View.GONE);
        btn2.setText(button2Text);
        btn2.setOnClickListener(this);

        if (showButton3) btn3.setVisibility(View.VISIBLE);
        else btn3.setVisibility(View.GONE);
        btn3.setText(button3Text);
        btn3.setOnClickListener(this);
        if (!(cancelable)) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            btnCancel.setVisibility(View.GONE);
            setOnKeyListener(UpdateDialog::onDialogKey);
        }
        else {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        progressBar.setVisibility(View.GONE);

        if (showIgnoreCheck) ignoreLayout.setVisibility(View.VISIBLE);
        else ignoreLayout.setVisibility(View.GONE);

        ignoreCheckBox.setOnClickListener(this);
        ignoreCheckBox.setChecked(ignoreChecked);
    }

    // 不可取消时吞掉所有按键
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }


    @Override
    public void onClick(View v) {
        DialogClickListener l = null;
        int id = v.getId();
        if (id == (R.id.cb_dlg_ignore)) {
            ignoreChecked = ignoreCheckBox.isChecked();
            l = ignoreCallback;
        } else {
            dismiss();
            if (id == R.id.btn_dlg_ok) {
                l = okCallback;
            } else if (id == R.id.btn_dlg_cancel) {
                l = cancelCallback;
            } else if (id == R.id.btn_dlg_0) {
                l = button0Callback;
            } else if (id == R.id.btn_dlg_1) {
                l = button1Callback;
            } else if (id == R.id.btn_dlg_2) {
                l = button2Callback;
            } else if (id == R.id.btn_dlg_3) {
                l = button3Callback;
            }
        }
        if (l != null) {
            l.onClick(this, v);
        }
    }

    public String getInputText() {
        return inputEdit.getText().toString();
    }

    public static boolean isContextValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return true;
    }

    @Override
    public void show() {
        if (isContextValid(context)) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (isContextValid(context)) {
            return;
        }

        super.dismiss();
    }
}
