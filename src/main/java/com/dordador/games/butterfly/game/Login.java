/*
 * Builds the collection login panel as a full-screen dialog and runs account login. The
 * constructor publishes the instance in sf, inflates the layout, wires the buttons and prepares
 * PreLogin's dialog with two actions: local login under the local collection name, or opening this
 * panel. show picks PreLogin or the panel from the stored user and auto-login flag;
 * showPreLoginView fills the fields and may log in automatically. accountLogin checks credentials
 * on a worker thread and returns the outcome through handler to accountLogined. checkEmailRegisted
 * and findProcess query the account service over HTTP.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.games.butterfly.data.UserStatus;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Collection Home Login View Panel
 */
public class Login implements View.OnClickListener, View.OnFocusChangeListener {
    public static Login sf = null;
    /**
     * Read from MainBtf's resources when the class loads, so MainBtf's instance must exist before
     * Login is first used.
     */
    public static final String strLocalName = 
            MainBtf.getInstance().getResources().getString(R.string.kLocalCollection);
    public static String urlHost = "http://api.game-service.example/";
    /**
     * Base of the availability check; checkEmailRegisted appends "/email/" and the raw account
     * text.
     */
    public static String urlSeeAvaliable = urlHost + "/accounts/users/check_avaliable";
    /**
     * When set, the next showPreLoginView skips auto-login once and clears it again.
     */
    public boolean isLogout = false;
    /**
     * Volatile because the login worker thread writes it and the UI thread reads it.
     */
    public volatile boolean isLoginSuccess = false;
    public boolean isRegistShowing = false;
    public Context ctx = null;
    public View v = null;
    public FrameLayout fl = null;
    public Dialog rootView = null;
    public EditText etAccount = null;
    public EditText etAccountPwd = null;
    public EditText etFindEmail = null;
    public CheckBox cbAutoLogin1 = null;
    public CheckBox cbRememberPwd1 = null;
    public Button btnFindPwd = null;
    public Button btnLogin = null;
    public Button btnRegist = null;
    public Button btnSure = null;
    public Button btnCancel = null;
    public TextView tvLoginHint = null;
    public View vfLoginHint = null;
    public Animation amLoginHint = null;
    public ProgressBar proLogin = null;
    public UserStatus curUser = null;
    public Dialog dlgPreLogin = null;
    public View.OnClickListener btnPreLogin = null;
    public View.OnClickListener btnLocalLogin = null;
    public String reason = "";
    
    /**
     * Created on the constructing thread, so runnables posted from the login worker run on that
     * thread; it handles no message codes itself.
     */
    public Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
            
            }
            
        }
        
    };

    /**
     * Builds the views immediately; initPreLogin needs PreLogin.sf to exist already.
     */
    public Login() {
        sf = this;
        ctx = MainBtf.getInstance().getApplicationContext();
        curUser = MainBtf.getInstance().userStatus;
        initView();
    }

    public void initView() {
        fl = new FrameLayout(MainBtf.getInstance());
        v = View.inflate(ctx, R.layout.collection_login, null);
        fl.addView(v);
        etAccount = (EditText) v.findViewById(R.id.et_account);
        etAccountPwd = (EditText) v.findViewById(R.id.et_account_pwd);
        etFindEmail = etAccount; // the account is an e-mail: the one whose password is found
        btnFindPwd = (Button) v.findViewById(R.id.btn_find_pwd);
        btnLogin = (Button) v.findViewById(R.id.btn_login);
        btnRegist = (Button) v.findViewById(R.id.btn_regist);
        proLogin = (ProgressBar) v.findViewById(R.id.pro_login);
        tvLoginHint = (TextView) v.findViewById(R.id.tv_login_hint);
        vfLoginHint = v.findViewById(R.id.vf_login_hint);
        amLoginHint = AnimationUtils.loadAnimation(ctx, R.anim.push_up_in);
        v.setFocusable(true);
        v.setOnClickListener(this);
        etAccount.setOnFocusChangeListener(this);
        etAccountPwd.setOnFocusChangeListener(this);
        btnLogin.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
        btnFindPwd.setOnClickListener(this);
        proLogin.setVisibility(View.INVISIBLE);
        rootView = new Dialog(MainBtf.getInstance(), R.style.themes_dialog_one);
        final Window window = rootView.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setGravity(Gravity.FILL_VERTICAL);
        window.setAttributes(lp);
        rootView.setContentView(fl);
        rootView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isLoginSuccess && !isRegistShowing) {
                }
            }
        });
        initPreLogin();
    }

    public void initPreLogin() {
        dlgPreLogin = PreLogin.sf.preLogin;
        
        // Local login needs no network or password check: it stores the local name as current user
        // with auto-login on and tells the collection the user has logged in.
        btnLocalLogin = new View.OnClickListener() {
            public void onClick(View v) {
                curUser.setCurrentUser(strLocalName);
                curUser.setAutoLogin(true);
                curUser.setRememberPwd(true, strLocalName);
                isLoginSuccess = true;
                MainBtf.getInstance().collection.userLoged(strLocalName);
            }
        };
        // Replaces the PreLogin dialog with this login panel.
        btnPreLogin = new View.OnClickListener() {
            public void onClick(View v) {
                dlgPreLogin.dismiss();
                showPreLoginView();
            }
        };
        PreLogin.sf.prepare(btnLocalLogin, btnPreLogin);
    }

    /**
     * Blocks on a network call, so it must not run on the UI thread. Any non-2xx status or
     * exception, including a reply without "status", returns false.
     */
    public static boolean checkEmailRegisted(String account) {
        boolean ret = false;
        String s = "/email/" + account;
        try {
            HttpGet httpGet = new HttpGet(urlSeeAvaliable + s);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK <= statusCode && statusCode < 300) {
                String answer = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jo = new JSONObject(answer);
                // A status of "ok" means the address is still free, so ok gives false (not
                // registered) and any other status gives true.
                if (jo.get("status").equals("ok")) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Example: a malformed address stops at the first check with email_err and returns false; a
     * registered address sends the request and returns true even when the send fails.
     */
    public boolean findProcess() {
        boolean ret = false;
        String email = etFindEmail.getText().toString();
        if (!Utils.validateEmail(email)) {
            MainBtf.getInstance().msg(ctx.getString(R.string.email_err));
            ret = false;
        } else if (!checkEmailRegisted(email)) {
            MainBtf.getInstance().msg(ctx.getString(R.string.email_unregist));
            ret = false;
        } else {
            String response = MainBtf.getInstance().userStatus.nf.findPwd(email);
            // findPwd answers the server's status, else the failure text or null
            if (null != response && !response.equals(ctx.getString(R.string.remind_send_fail))) {
                response = ctx.getString(R.string.pwd_find_inform);
            } else {
                response = ctx.getText(R.string.remind_send_fail).toString();
            }
            MainBtf.getInstance().msg(response);
            ret = true;
        }
        return ret;
    }

    /**
     * Resets the success flag, shows the dialog and fills the fields. A stored user other than the
     * local name fills the account, turning the text "null" into empty; "admin" gets empty fields.
     * For the local user the current field values are used instead.
     */
    public void showPreLoginView() {
        isLoginSuccess = false;
        rootView.show();
        CollectionView.state = CollectionView.LOGIN;
        tvLoginHint.setText("");
        String fillID = MainBtf.getInstance().userStatus.getCurrentUser();
        String userID;
        String userPwd;
        if (!MainBtf.getInstance().userStatus.getCurrentUser().equals(strLocalName)) {
            if (fillID.equals("null")) {
                fillID = "";
            }
            etAccount.setText(fillID);
            if (MainBtf.getInstance().userStatus.getCurrentUser().equals("admin")) {
                etAccount.setText("");
                etAccountPwd.setText("");
            } else {
                etAccountPwd.setText(MainBtf.getInstance().userStatus.getCurrentUserPwd());
            }
            userID = curUser.getCurrentUser();
            userPwd = curUser.getCurrentUserPwd();
            etAccountPwd.postInvalidate();
        } else {
            userID = etAccount.getText().toString();
            LogHelper.D.d("userID" + userID);
            userPwd = etAccountPwd.getText().toString();
            LogHelper.D.d("userPwd");
        }
        // Auto-login runs only when not just logged out, auto-login is on, the user is not "admin"
        // and the account is non-empty.
        if (!isLogout) {
            if (curUser.isAutoLogin() && !userID.equals("admin")) {
                if (userID.equals("null")) {
                    userID = "";
                    userPwd = "";
                }
                etAccount.setText(userID);
                etAccountPwd.setText(userPwd);
                if (!userID.equals("")) {
                    if (accountLogin()) {
                        hide();
                        CollectionView.state = CollectionView.LOGIN;
                        return;
                    }
                }
            }
        } else {
            // A logout suppresses auto-login for this one showing only.
            isLogout = false;
        }
        fl.setVisibility(View.VISIBLE);
        /** forces to lose focus */
        MainBtf.getInstance().collection.releaseFocus();
        MainBtf.getInstance().gameState = GameDes.GS_LOGIN;
    }

    public void showLocalLoginView() {
        dlgPreLogin.show();
    }

    /**
     * The text "null", the local collection name or auto-login off leads to the PreLogin dialog;
     * only an auto-login account goes straight to the login panel.
     */
    public void show() {
        String user = curUser.getCurrentUser();
        if ("null".equals(user) || strLocalName.equals(user) || !curUser.isAutoLogin()) {
            showLocalLoginView();
        } else {
            showPreLoginView();
        }
    }

    public void displayNewUser(String userID) {
        etAccount.setText(userID);
        etAccountPwd.setText("");
    }

    public void hide() {
        rootView.dismiss();
    }

    public void hideInput(View v) {
        InputMethodManager imm = (InputMethodManager) (MainBtf.getInstance())
                .getSystemService(MainBtf.getInstance().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows the progress bar and checks credentials on a new thread. The value returned is read
     * when the thread is started, not when it finishes; the real outcome reaches the UI through
     * accountLogined.
     */
    public boolean accountLogin() {
        proLogin.setVisibility(View.VISIBLE);
        tvLoginHint.setText("");
        new Thread(new Runnable() {
            public void run() {
                // "admin" is marked successful without a server call, and accountLogined is not
                // posted for it.
                if (etAccount.getText().toString().equals("admin")) {
                    isLoginSuccess = true;
                } else {
                    isLoginSuccess =
                            MainBtf
                                    .getInstance()
                                    .userStatus
                                    .login(etAccount.getText().toString(),
                                            etAccountPwd.getText().toString());
                    handler.post(new Runnable() {
                        public void run() {
                            accountLogined(isLoginSuccess);
                        }
                    });
                }
            }
        }).start();
        return isLoginSuccess;
    }

    /**
     * On success the account becomes the current user with auto-login on and its password
     * remembered; on failure a non-empty reason is shown with the hint animation. The progress bar
     * is hidden in both cases.
     */
    public void accountLogined(boolean isSuccess) {
        if (isSuccess) {
            MainBtf.getInstance().collection.userLoged(etAccount.getText().toString());
            curUser.setCurrentUser(etAccount.getText().toString());
            curUser.setAutoLogin(true);
            curUser.setRememberPwd(true, etAccountPwd.getText().toString());
        } else {
            if (null != reason && !"".equals(reason)) {
                tvLoginHint.setText(reason);
                vfLoginHint.startAnimation(amLoginHint);
            }
        }
        proLogin.setVisibility(View.INVISIBLE);
    }

    /**
     * Login and registration need a connection, else the no-network dialog appears. A click on the
     * panel itself matches no case and only hides the keyboard.
     */
    public void onClick(View v) {
        LogHelper.D.d(""+v.getId());
        switch (v.getId()) {
            case R.id.btn_login:
                if (NetFunctions.isConnect()) {
                    accountLogin();
                } else {
                    MainBtf.getInstance().showNoNetDialog();
                }
                break;
            // Opens the account recovery page in an external activity instead of calling
            // findProcess.
            case R.id.btn_find_pwd:
            		Uri uri = Uri.parse("http://api.game-service.example/accounts/recovery");
            		Intent i = new Intent(Intent.ACTION_VIEW,uri);
            		MainBtf.getInstance().startActivity(i);
            		break;
            case R.id.btn_regist:
                if (NetFunctions.isConnect()) {
                    MainBtf.getInstance().collection.regist.show();
                } else {
                    MainBtf.getInstance().showNoNetDialog();
                }
                break;
        }
        // Runs after every click so the soft keyboard closes for both fields.
        hideInput(etAccount);
        hideInput(etAccountPwd);
    }

    /**
     * Called when the focus state of a view has changed.
     *
     * @param v The view whose state has changed.
     * @param hasFocus The new focus state of v.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

}
