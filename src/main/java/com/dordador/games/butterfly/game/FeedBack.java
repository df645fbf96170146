/*
 * Feedback dialog. The constructor inflates the layout and wires the send button, which is guarded
 * by lockSend so only one send runs at a time. show displays the dialog, uses the logged-in
 * account as the e-mail when there is one (hiding the e-mail field), and sets gameState to
 * GS_FEEDBACK. sendFeedBack checks the text and e-mail, then posts them on a background thread and
 * shows the server's reply; every exit path clears lockSend.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

/**
 * 反馈窗口
 * 
 *
 */
public class FeedBack {

	public static FeedBack sf = null;
	public Dialog rootView;


	public static final int REFRESH_PHOTO = 0;
	public static final int DELETE_PHOTO = 1;
	/**
	 * Read when the object is created, so MainBtf.getInstance() must already be set before the
	 * constructor runs.
	 */
	public Resources res = MainBtf.getInstance().getResources();
	public Context ctx = MainBtf.getInstance().getApplicationContext();

	public View v = null;
	public EditText etWord = null;
	public EditText etEmail = null;
	public String word = null;
	public Button btn_send = null;
	public MainBtf at = null;
	public String email = null;
	/**
	 * Set on click; cleared on validation failure or once the network reply arrives, so the button
	 * stays inert during a send.
	 */
	public boolean lockSend = false;
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_PHOTO: {

				break;
			}
			case DELETE_PHOTO: {

				break;
			}
			default:
				break;
			}

		}
	};

	/**
	 * 构造方法。
	 */
	public FeedBack() {
		sf = this;
		initView();
		// at is assigned after initView, which does not use it; show and sendFeedBack rely on it.
		at = MainBtf.getInstance();
	}

	public void initView() {
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			v = View.inflate(ctx, R.layout.feedback_one, null);
		} else {
			v = View.inflate(ctx, R.layout.feedback, null);
		}

		etWord = (EditText) v.findViewById(R.id.et_word);
		etEmail = (EditText) v.findViewById(R.id.et_email);
		btn_send = (Button) v.findViewById(R.id.btn_send_fb);
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 发送中不再响应
				if(!lockSend){
					lockSend = true;
					sendFeedBack();
				}
			}
		});

		rootView = new Dialog(MainBtf.getInstance(),
				R.style.themes_dialog_one);

		Window window = rootView.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stretches the dialog window vertically; together with the full-screen flag it covers the
		// whole screen height.
		window.setGravity(Gravity.FILL_VERTICAL);
		window.setAttributes(lp);

		rootView.setContentView(v);

		// 关闭时清空输入
		rootView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only the message text is cleared; the e-mail field and the email field keep
				// their values.
				etWord.setText("");
			}
		});
	}
	
	public void show(){
		rootView.show();
		
		// 已登录时用账号作为邮箱
		String userID = at.userStatus.getCurrentUser();
		LogHelper.D.d("userID"+userID);
		// An id equal to the string "null", or a user who is not logged in, brings the e-mail
		// field back and clears the stored address.
		if ((!userID.equals("null")) && at.userStatus.isLoged) {
			email = userID;
			etEmail.setVisibility(View.GONE);
		} else {
			email = null;
			etEmail.setVisibility(View.VISIBLE);
		}
		MainBtf.getInstance().gameState=GameDes.GS_FEEDBACK;
	}
	
	public void hide(){
		rootView.dismiss();
	}

	/**
	 * 发送使用反馈,业务逻辑
	 */
	public void sendFeedBack() {
		// Read on the UI thread into a final local, so the background thread sends this snapshot.
		final String word = etWord.getText().toString();
		if(word.equals("")){	//判断输入框是否为空
			MainBtf.getInstance().msg(MainBtf.getInstance().getText(R.string.err_empty).toString());
			lockSend=false;
			return;
		}
		// read only now: an e-mail kept from an empty send hid the one typed since
		if (email == null || etEmail.getVisibility() == View.VISIBLE) {
			email = etEmail.getText().toString();
		}
		
		if(!Utils.validateEmail(email)){
			MainBtf.getInstance().msg(MainBtf.getInstance().getText(R.string.email_err).toString());
			// Nulled so the next attempt reads the field again.
			email = null;
			lockSend=false;
		}else{
			
			LogHelper.D.d("email:"+email);
			
			MainBtf.getInstance().hideInput(etWord);
			MainBtf.getInstance().hideInput(etEmail);
			
			// The network call runs off the UI thread; lockSend is released only after
			// feedback(...) returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					MainBtf.getInstance().msg(MainBtf.getInstance().getText(R.string.sending).toString());
					String rec = NetFunctions.sl.feedback(word, email);
					MainBtf.getInstance().msg(rec);
					lockSend=false;
				}
			}).start();
		}
	}
}
