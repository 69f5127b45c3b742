/*
 * Copies view ids from the app's R.id into constants of the same names, so that screens refer to
 * them through this class. Each constant holds exactly the R.id value it is assigned.
 */
package net.dornedor;

import net.dornedor.pixiver.R;

/**
 * The view ids the screens look up, under the names of their layouts.
 */
public final class ViewIds {
    public static final int ExpandableCardViewContainer = R.id.ExpandableCardViewContainer;
    public static final int btn_buy = R.id.btn_buy;
    public static final int btn_change_email = R.id.btn_change_email;
    public static final int btn_forget_password = R.id.btn_forget_password;
    public static final int btn_login = R.id.btn_login;
    public static final int btn_logout = R.id.btn_logout;
    public static final int btn_register = R.id.btn_register;
    public static final int hintText = R.id.hintText;
    public static final int input_email = R.id.input_email;
    public static final int input_new_email = R.id.input_new_email;
    public static final int input_password = R.id.input_password;
    public static final int ll_dlg_btn_yorn = R.id.ll_dlg_btn_yorn;
    public static final int mini_title = R.id.mini_title;
    public static final int profile_header = R.id.profile_header;
    public static final int refreshLayout = R.id.refreshLayout;
    public static final int scrollView = R.id.scrollView;
    public static final int toolbar = R.id.toolbar;
    public static final int tvTimePeriod = R.id.tvTimePeriod;
    public static final int txt_exp_time = R.id.txt_exp_time;
    public static final int txt_hint = R.id.txt_hint;
    public static final int txt_membership_time = R.id.txt_membership_time;
    public static final int txt_special_inst = R.id.txt_special_inst;
    public static final int txt_user_email = R.id.txt_user_email;
    public static final int wtf_text = R.id.wtf_text;

    /**
     * The constructor is private, so the class can't be instantiated from outside; it only holds
     * constants.
     */
    private ViewIds() {
    }
}
