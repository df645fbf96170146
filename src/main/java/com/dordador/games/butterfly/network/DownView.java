/*
 * Shows a full-screen dialog where the player starts and pauses a resource download, watches its
 * progress and reads rotating tips. Once the file is complete, it unpacks the file and hands
 * control back to the game. Start checks connectivity, then startDownload runs download() on a
 * worker thread, which builds a Download loader and starts it. The loader's progress callback
 * posts message 1 to handler, which moves the bar. When the bar is full the handler posts 20 to
 * unzip, then 21 to load resources and hide, or -1 on failure to return to Start. show() starts a
 * Timer that posts updateSecret, and dismissing the dialog pauses, cancels the timer and picks the
 * next screen from complete.
 */
package com.dordador.games.butterfly.network;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**下载任务的UI
 */
public class DownView {
  
  /**
   * The main activity instance, used for inflating the layout, reading strings, running on the UI
   * thread and switching screens.
   */
  public MainBtf at;
	private Button btnstart;
	private Button btnpause;
	public SeekBar downloadbar;
	public TextView resultView;	
	public View download_view;
	
	public TextView tvSecretTitle;
	public TextView tvSecret;
	public Timer timer;
	/**
	 * Offset from download_intruction1 of the next tip, kept in 0..4 by updateSecret.
	 */
	public int lastSecret = 0;
	
	/**
	 * Points to the most recently constructed instance.
	 */
	public static DownView sf;
	public Dialog rootView;	
	/**
	 * Set only after a successful unzip (message 21); onDismiss uses it to choose the book view
	 * over the menu.
	 */
	public boolean complete = false;
	/**
	 * True from a successful Start click until pauseDownload; updateSecret shows tips only while
	 * it is true.
	 */
	public boolean started = false;
	

	public DownView(){
	  at = MainBtf.getInstance();
	  sf = this;
	  initView();
	}
	
	public void initView() {
		// 加载下载界面
		download_view = View.inflate(at,R.layout.download, null);
		download_view.setKeepScreenOn(true);
		downloadbar = (SeekBar) download_view.findViewById(R.id.downloadbar1);
		// Consuming every touch keeps the user from dragging the bar, so only handler changes its
		// progress.
		downloadbar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		downloadbar.setThumbOffset(0);
		tvSecretTitle = (TextView)download_view.findViewById(R.id.tv_secret_title);
		tvSecret = (TextView)download_view.findViewById(R.id.tv_instruction);
		resultView = (TextView) download_view.findViewById(R.id.result1);
		tvSecretTitle.setText(at.getText(R.string.download_intruction_before));
		
		// Tips stay hidden until Start is pressed.
		tvSecret.setVisibility(View.INVISIBLE);
		
		btnstart = (Button)download_view.findViewById(R.id.btn_start);
		btnpause = (Button)download_view.findViewById(R.id.btn_pause);
		btnstart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection the buttons are left as they are and only the no-network
				// dialog is shown.
				if(NetFunctions.isConnect()) {		        
					btnstart.setEnabled(false);
					btnstart.setVisibility(View.INVISIBLE);
					btnpause.setEnabled(true);
					btnpause.setVisibility(View.VISIBLE);
					tvSecret.setVisibility(View.VISIBLE);
					tvSecretTitle.setText(at.getText(R.string.download_intruction_title));
					started = true;
					startDownload();
				} else {
					MainBtf.getInstance().showNoNetDialog();
				}
			}
		});
		
		btnpause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  pauseDownload();
			}
		});
		
		
		// The dialog that holds the download layout, with fullscreen and keep-screen-on window
		// flags.
		rootView = new Dialog(at, R.style.themes_dialog);
		Window window = rootView.getWindow();  
    WindowManager.LayoutParams lp = window.getAttributes();  
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|  
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
    window.setGravity(Gravity.FILL_VERTICAL);  
    window.setAttributes(lp);
    rootView.setContentView(download_view);
    
    rootView.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        // closing the view pauses the download (the view shows Start again and hides the tips)
        pauseDownload();
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        
        if(complete) {
          MainBtf.getInstance().Download2BookView();
        } else {
          MainBtf.getInstance().DownloadBack2Menu();
        }
      }
    });
	}
	
	/**
	 * Posted to the UI thread because it is also called from the worker thread in download(). It
	 * resets the view to its pre-start state and stops the loader, which clears the loader's run
	 * flag so the next Start builds a new loader.
	 */
	public void pauseDownload() {
	  at.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        btnpause.setEnabled(false);
        btnpause.setVisibility(View.INVISIBLE);
        btnstart.setEnabled(true);
        btnstart.setVisibility(View.VISIBLE);
        started = false;
        tvSecretTitle.setText(at.getText(R.string.download_intruction_before));
        tvSecret.setVisibility(View.INVISIBLE);
        if(loader != null) {
          loader.stop();
        }
      }
    });
	}
	
	public void startDownload() {
	  // A second Start while the current loader is still running does nothing; otherwise
	  // download() replaces loader.
	  if(loader != null && loader._downloadRunFlag ) {
	    return;
	  }
	  
	  new Thread(new Runnable() {		  
	    public void run() {			 
	      String path= "http://downloads.example/dl/9";
	      // Only when external storage is mounted; otherwise the thread ends without creating a
	      // loader.
	      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(GameDes.DOWNLOAD_FOLDER);
            LogHelper.D.d("start download");
            download(path,dir);
	      }
      }
	  }).start(); 
	}
	
	/**
	 * Each call creates a new Timer whose first tip comes after 500 ms; hide() and onDismiss
	 * cancel it.
	 */
	public void show() {	  
	  rootView.show();
	  download_view.setVisibility(View.VISIBLE);      
    download_view.setFocusable(true);
    download_view.requestFocus();
    download_view.requestFocusFromTouch();     
    download_view.setLongClickable(true);
    download_view.setClickable(true);
    
    timer = new Timer();
    timer.scheduleAtFixedRate(new SecretTask(), 500L, 15000L);//15s一次
    at.gameState = GameDes.GS_DWONLOAD;
	}
	
	/**
	 * Dismissing the dialog also fires onDismiss, which pauses the download and switches screens.
	 */
	public void hide() {
	  if(timer != null) {
	    timer.cancel();
      timer = null;
    }
	  if(rootView != null) {
	    rootView.dismiss();
	  }
	}
	
	//////////////////////////////////////////////////////////////////////////
	class SecretTask extends TimerTask {  
    @Override
    public void run() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          updateSecret();//定时换一条详细说明
        }
      });
    }    
  }
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs this
	 * DownView. The codes are 1 for progress, 20 for unzip, 21 for finished and -1 for unzip
	 * failure.
	 */
	public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case 1:
              // size is the total bytes downloaded so far, and the bar's max is the file size set
              // in download(). For example, 1,500,000 of 2,000,000 gives 0.75, so the text shows
              // "75%".
              int size = msg.getData().getInt("size");
              downloadbar.setProgress(size);
              
              float result = (float) downloadbar.getProgress()/ downloadbar.getMax();
              int p = (int) (result * 100); 
              resultView.setText(p+"%");
              if(p>10) {
                downloadbar.setThumbOffset(10);
              }              
              // Above 90% the tip rotation stops and the last instruction stays on screen.
              if(p>90 ) {
                if(timer != null){
                  timer.cancel();
                  timer = null;
                }
                tvSecret.setText(at.getText(R.string.download_intruction7));                
              }
              
              // The bar is full only when every byte has arrived; message 20 then starts the
              // unpacking.
              if (downloadbar.getProgress() == downloadbar.getMax()) {
                final String zipfullpath = loader.getFileAbsName();
                LogHelper.D.d("zipfullpath:" + zipfullpath);
                tvSecretTitle.setVisibility(View.INVISIBLE);
                tvSecret.setText(R.string.kInstalling);
                handler.sendEmptyMessage(20);
              }
              break;
      case 20:
        final String zipfullpath = loader.getFileAbsName(); 
        // unzipped off the main thread; the view goes on when the files are there
        new Thread(new Runnable() {
          public void run() {
            try {                
                Download.UnZipFolder(zipfullpath, GameDes.RES_PATH);
                File file = new File(zipfullpath);  
                if (file.exists()) {  
                    file.delete();  
                }
                
            } catch (Exception e) {
              LogHelper.D.d();
              e.printStackTrace();
              handler.sendEmptyMessage(-1);
              return;
            }
            handler.sendEmptyMessage(21);
          }
        }).start();
        break;
      case 21:
        // complete must be set before hide(), because hide triggers onDismiss, which reads it to
        // choose the book view.
        at.initRes();
        complete = true;
        hide();
        break;
      // Shows an error and returns the view to Start.
      case -1:
        at.msg("err" );
        pauseDownload();
        break;
      }
    }    
  };
  
	/**
	 * Takes five consecutive string resource ids from download_intruction1. For example,
	 * lastSecret 4 shows the fifth tip and becomes 5, so the next call wraps to 0.
	 */
	public void updateSecret() {
	  if( !started){
	    return;
	  }
	  if(lastSecret >= 5) {
	    lastSecret = 0;
	  }
	  String secret = at.getText(R.string.download_intruction1+lastSecret++).toString();
	  tvSecret.setText(secret);
	}
	//////////////////////////////////////////////////////////////////////////
	
	public Download loader;
	
	/**
	 * Runs on the worker thread from startDownload. The Download constructor already contacts the
	 * server.
	 */
	public void download(String path, File dir) {		
	  loader = new Download(MainBtf.getInstance().getApplicationContext(), path, dir, 1);
	  if (loader.getFileAbsName() == null) { // the server was not reached (the loader said so): back to Start
	    pauseDownload();
	    return;
	  }
	  int length = loader.getFileSize();
	  // The bar is measured in bytes, so its max is the file length.
	  downloadbar.setMax(length);
	  
	  loader.start(
			new DownloadProgressListener() {
				// Called from the loader's polling thread; the total is handed to handler as
				// message 1.
				public void onProgressChange(int size) {
					Message msg = new Message();
					msg.what = 1;
					msg.getData().putInt("size", size);
					handler.sendMessage(msg);
				}
			});
	  LogHelper.D.d("2.down started ");
	}
}
