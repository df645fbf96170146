/*
 * Builds a panel of tappable rows for feedback, two web pages and two other apps. The feedback row
 * opens FeedBack only when NetFunctions reports a connection, and otherwise shows MainBtf's
 * no-network dialog. show() sets the game state and runs checkInstall(), which records whether
 * each app is installed. updataInstallInfo() then writes the labels on the UI thread, and the app
 * rows either launch the installed app or open its download link in a browser.
 */
package com.dordador.games.butterfly.game;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Utils;

public class Spread {
	
	/**
	 * Set to the newest instance by the constructor.
	 */
	public static Spread sf = null;
	public View v;
	public MainBtf at = MainBtf.getInstance();
	public FeedBack fb = null;
	public RelativeLayout rl1 = null;
	public RelativeLayout rl2 = null;
	public RelativeLayout rl3 = null;
	public RelativeLayout rl4 = null;
	public RelativeLayout rl5 = null;
	public RelativeLayout rl6 = null;
	
	public TextView tvGM = null;
	public TextView tvTT = null;
	
	/**
	 * Label texts loaded in the constructor; updataInstallInfo() needs them, so it must not run
	 * before construction ends.
	 */
	public String installed = null;
	public String click_download = null;
	public boolean haveTT = false;
	public boolean haveGM = false;
	
	/**
	 * initView() runs first because it builds tvTT and tvGM, which the label updates write to.
	 */
	public Spread()
	{
		initView();
		installed = at.getResources().getString(R.string.installed);
		click_download = at.getResources().getString(R.string.click_download);
		sf = this;
		fb = new FeedBack();
		
	}
	
	public void show()
	{
		at.gameState = GameDes.GS_SPREAD;	

		checkInstall();
	}
	
	/**
	 * Only refreshes the flags and labels; the click handlers read the flags as last checked, not
	 * live.
	 */
	public void checkInstall()
	{
		haveGM = Utils.hasInstalled(at, "com.dordador.games.goldminer");
		haveTT = Utils.hasInstalled(at, "com.dordador.tiantian");
		updataInstallInfo();
	}
	
	public void updataInstallInfo()
	{
		// Posted to the UI thread so this may be called from any thread.
		at.runOnUiThread(new Runnable() {
			public void run() {
				if(haveTT)tvTT.setText(installed);
				else tvTT.setText(click_download);
				
				if(haveGM)tvGM.setText(installed);
				else	tvGM.setText(click_download);
				
			}
		});
	}
	
	public void initView()
	{
		v = View.inflate(at, R.layout.spread, null);
		v.setKeepScreenOn(true);
		rl1 = (RelativeLayout)v.findViewById(R.id.layout1);
		rl2 = (RelativeLayout)v.findViewById(R.id.layout2);
		rl3 = (RelativeLayout)v.findViewById(R.id.layout3);
		rl4 = (RelativeLayout)v.findViewById(R.id.layout4);
		rl5 = (RelativeLayout)v.findViewById(R.id.layout5);
		rl6 = (RelativeLayout)v.findViewById(R.id.layout6);
		tvTT = (TextView)v.findViewById(R.id.tv_install_info_tt);
		tvGM = (TextView)v.findViewById(R.id.tv_install_info_gm);
		
		rl1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(NetFunctions.isConnect())
					fb.show();
				else
					MainBtf.getInstance().showNoNetDialog();
			}
		});
		rl2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Uri uri = Uri.parse(MainBtf.res.getString(R.string.url_about));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				MainBtf.getInstance().startActivity(i);
			}
		});
		rl3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Uri uri = Uri.parse(MainBtf.res.getString(R.string.url_recruit));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				MainBtf.getInstance().startActivity(i);
			}
		});
		// With haveGM set it launches the app through its launcher intent, otherwise it opens the
		// download page from the string resources; rl6 does the same for the other package.
		rl5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(haveGM)
				{
					Intent intent = at.getPackageManager().getLaunchIntentForPackage("com.dordador.games.goldminer");
					if (intent != null) // removed since the check
						at.startActivity(intent);
				}
				else
				{
					Uri uri = Uri.parse(MainBtf.res.getString(R.string.url_goldminer_download));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					at.startActivity(i);
				}
			}
		});
		rl6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(haveTT)
				{
					Intent intent = at.getPackageManager().getLaunchIntentForPackage("com.dordador.tiantian");
					if (intent != null) // removed since the check
						at.startActivity(intent);
				}
				else
				{
					Uri uri = Uri.parse(MainBtf.res.getString(R.string.url_erveryday_download));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					at.startActivity(i);
				}
			}
		});
	}
}
