/*
 * Builds the exit-confirmation dialog once at construction, choosing the "_one" layout when
 * screen_type is "one" and the standard layout otherwise. prepare must be called before each
 * showing to set the prompt text and the listeners of both buttons; sf points at the latest
 * instance.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;

public class ExitView{

	public static ExitView sf = null;
	public View exitView = null;
	public TextView exitWords = null;
	public Button btnExit = null;
	public Button btnCancel = null;

	public Dialog exit = null;

	public ExitView() {
		sf = this;
		initExitView();
	}

	/**
	 * 初始化退出确认页面
	 */
	public void initExitView() {
		LayoutInflater inflater = LayoutInflater.from(MainBtf.getInstance()
				.getApplicationContext());
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			exitView = inflater.inflate(R.layout.exit_confirm_one, null, false);
		} else {
			exitView = inflater.inflate(R.layout.exit_confirm, null, false);
		}
		// The text view and buttons are looked up once here and reused by every prepare call.
		exitWords = (TextView) exitView.findViewById(R.id.tv_exit_confirm);
		btnExit = (Button) exitView.findViewById(R.id.btn_exit);
		btnCancel = (Button) exitView.findViewById(R.id.btn_cancel);

		// The dialog takes the activity instance as its context, while the layout was inflated
		// with the application context.
		exit = new Dialog(MainBtf.getInstance(), R.style.themes_dialog_alert);
		exit.setContentView(exitView);
	}
	/**
	 * 每次出现前，填写文字和两个按钮的操作。
	 */
	public void prepare(String exitTip,View.OnClickListener jumpListener,View.OnClickListener backListener){
		exitWords.setText(exitTip);
		// Replaces any earlier listeners, so each showing uses only the actions passed in.
		btnExit.setOnClickListener(jumpListener);
		btnCancel.setOnClickListener(backListener);
	}

}
