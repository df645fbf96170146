package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.PostAndGet;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Collection Regist View Panel
 */
public class Regist implements View.OnClickListener {
    public Context ctx = null;
    public View v = null;
    public FrameLayout fl = null;
    public Dialog rootView = null;
    public EditText etAccountName = null;
    public EditText etAccountPwd = null;
    public EditText etAccountPwdSure = null;
    public EditText etNickname = null;
    public CheckBox cbAgree = null;
    public Button btnComplete = null;
    public TextView tvRegistHint = null;
    public View vfRegistHint = null;
    public Animation amRegistHint = null;

    public Regist() {
        ctx = MainBtf.getInstance().getApplicationContext();
        initView();
    }

    public void initView() {
        fl = new FrameLayout(MainBtf.getInstance());
        v = View.inflate(ctx, R.layout.collection_regist, null);
        fl.addView(v);
        etAccountName = (EditText) v.findViewById(R.id.et_account_name);
        etAccountPwd = (EditText) v.findViewById(R.id.et_account_pwd);
        etAccountPwdSure = (EditText) v.findViewById(R.id.et_account_pwd_sure);
        etNickname = (EditText) v.findViewById(R.id.et_nickname);
        cbAgree = (CheckBox) v.findViewById(R.id.cb_agree);
        btnComplete = (Button) v.findViewById(R.id.btn_regist_complete);
        tvRegistHint = (TextView) v.findViewById(R.id.tv_regist_hint);
        vfRegistHint = v.findViewById(R.id.vf_regist_hint);
        amRegistHint = AnimationUtils.loadAnimation(ctx, R.anim.push_up_in);
        btnComplete.setOnClickListener(this);
        rootView = new Dialog(MainBtf.getInstance(), R.style.themes_dialog_one);
        final Window window = rootView.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setGravity(Gravity.FILL_VERTICAL);
        window.setAttributes(lp);
        rootView.setContentView(fl);
    }

    public void show() {
        tvRegistHint.setText("");
        /** CollectionView hides fl when it starts */
        fl.setVisibility(View.VISIBLE);
        rootView.show();
        Login.sf.isRegistShowing = true;
        CollectionView.state = CollectionView.REGIST;
        MainBtf.getInstance().gameState = GameDes.GS_REGIST;
    }

    public void hide() {
        rootView.dismiss();
        Login.sf.isRegistShowing = false;
    }

    public void showHint(String hint) {
        tvRegistHint.setText(hint);
        vfRegistHint.startAnimation(amRegistHint);
    }

    public void onClick(View view) {
        final String email = etAccountName.getText().toString();
        final String pwd = etAccountPwd.getText().toString();
        final String nickname = etNickname.getText().toString();
        if (!Utils.validateEmail(email)) {
            showHint(ctx.getString(R.string.email_err));
        } else if (pwd.length() < 6) {
            showHint(ctx.getString(R.string.pwd_too_short));
        } else if (!pwd.equals(etAccountPwdSure.getText().toString())) {
            showHint(ctx.getString(R.string.pwd_err));
        } else if ("".equals(nickname)) {
            showHint(ctx.getString(R.string.kNicknameEmpty));
        } else if (!cbAgree.isChecked()) {
            showHint(ctx.getString(R.string.kUserAgreement));
        } else {
            tvRegistHint.setText("");
            new Thread(new Runnable() {
                public void run() {
                    regist(email, pwd, nickname);
                }
            }).start();
        }
    }

    /** runs on a background thread */
    public void regist(final String email, String pwd, String nickname) {
        final String hint;
        if (Login.checkEmailRegisted(email)) {
            hint = ctx.getString(R.string.email_exist);
        } else {
            List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
            args.add(new BasicNameValuePair("email", email));
            args.add(new BasicNameValuePair("password", pwd));
            args.add(new BasicNameValuePair("nickname", nickname));
            String response = PostAndGet.valuePost(Login.urlHost + "accounts/users", args);
            if (!response.startsWith("err")) {
                MainBtf.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        // back to the login dialog under it, the new account filled in
                        // (hideRegist would open the pre-login choice, whose Cloud account clears the field)
                        hide();
                        CollectionView.state = CollectionView.LOGIN;
                        MainBtf.getInstance().gameState = GameDes.GS_LOGIN;
                        Login.sf.displayNewUser(email);
                    }
                });
                return;
            }
            hint = ctx.getString(R.string.regist_fail);
        }
        MainBtf.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                showHint(hint);
            }
        });
    }

}
