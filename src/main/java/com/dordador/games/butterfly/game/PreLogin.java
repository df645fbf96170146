/*
 * Builds a fullscreen, keep-screen-on dialog from the pre_login layout with two buttons whose
 * actions the caller supplies. The constructor records the instance in sf and builds the dialog;
 * prepare must then attach the button listeners.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;

public class PreLogin {
	public View mainView = null;
	public Button btnLocalLogin = null;
	public Button btnPreLogin = null;
	public static PreLogin sf = null;
	public Dialog preLogin = null;

	public PreLogin() {
		super();
		sf = this;
		initPreLoginView();
	}

	public void initPreLoginView() {
		LayoutInflater inflater = LayoutInflater.from(MainBtf.getInstance()
				.getApplicationContext());
		// Both screen types inflate the same layout.
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			mainView = inflater.inflate(R.layout.pre_login, null, false);
		} else {
			mainView = inflater.inflate(R.layout.pre_login, null, false);
		}
		btnLocalLogin = (Button) mainView.findViewById(R.id.btn_local_login);
		btnPreLogin = (Button) mainView.findViewById(R.id.btn_pre_login);
		preLogin = new Dialog(MainBtf.getInstance(),
				R.style.themes_dialog_one);
		Window window = preLogin.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
		// while the dialog's window is shown.
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		window.addFlags(flag);
		window.setGravity(Gravity.FILL_VERTICAL);
		window.setAttributes(wl);
		preLogin.setContentView(mainView);
	}
	
	/**
	 * sure goes to the local login button and cancel to the pre-login button; a later call
	 * replaces both listeners.
	 */
	public void prepare(View.OnClickListener sure , View.OnClickListener cancel) {
		btnLocalLogin.setOnClickListener(sure);
		btnPreLogin.setOnClickListener(cancel);
	}

}
