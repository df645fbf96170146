/*
 * Lets the player share a game photo to Sina Weibo and follow an account from a dialog. The
 * constructor inflates one of two layouts, wires the buttons and builds the dialog. preShow
 * composites the shot file, a fresh screen capture and a logo into show.jpg on a background
 * thread, then signals the handler to enable submit. show() opens the dialog and records the
 * caller and photo path. Submit and follow run Weibo calls on worker threads that share a cached
 * access token keyed to the last successful user, and errors become localized messages.
 */
package com.dordador.games.butterfly.network;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.game.GameCard;
import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.game.PhotoLook;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.ImageItem;

public class MicroBlogSina extends View implements View.OnClickListener {

    public MainBtf at = null;

    public View si = null;

    public String photoPath = null;

    /**
     * Decode options held by the instance; savePhoto decodes with the default options instead.
     */
    public BitmapFactory.Options opts = new BitmapFactory.Options();

    public EditText status = null;

    public EditText etSinaID = null;

    public EditText etSinaPwd = null;

    public Button submit = null;

    public Button btnChangeAccount = null;

    public Button btnCatch = null;

    public Button btnSina = null;

    public Button btnFollow = null;

    public ImageView cur_img = null;

    /**
     * User id of the last successful upload or follow; a different id drops the cached accessToken
     * so the next call authenticates afresh.
     */
    public String preUser = null;

    /**
     * Set for the whole run of savePhoto and cleared in its finally block, so preShow skips
     * starting a second save while one is flagged.
     */
    public boolean photoSaving = false;

    public ProgressBar pro = null;

    /**
     * Dialog that hosts the inflated layout si; created once in initSinaDialog and reused by every
     * show() call.
     */
    public Dialog sinaView = null;

    /**
     * -1 until show() is called; 1 or 2 picks which screen gets its buttons back on dismiss, and 2
     * also picks the default status prefix in sendWord.
     */
    public int callFrom = -1;
    
    /**
     * Token reused across uploads and follows by the same user; cleared on any failure so a stale
     * token is not retried.
     */
    public AccessToken accessToken = null;

    /**
     * Set in the constructor to the most recently constructed instance.
     */
    public static MicroBlogSina sf = null;
    
    /**
     * Marker in a WeiboException message; handleErr parses the text after its last occurrence as
     * JSON.
     */
    public static final String dordador = "XIXUNSINAWEIBOERR:";

    public Bitmap nativePhoto = null;
    
    public Bitmap photo = null;
    
    private Bitmap srcPhoto;
    
    public Bitmap viewPhoto = null;
    
    public MicroBlogSina(Context context, MainBtf mainBtf) {
        super(context);
        this.at = mainBtf;
        // The "one" screen type selects the alternate layout; both must define the same view ids,
        // or the findViewById casts below fail.
        if ("one".equals(MainBtf.getInstance().screen_type)) {
            si = View.inflate(context, R.layout.photo_one, null);
        }
        else {
        	si = View.inflate(context, R.layout.photo, null);
        }
        sf = this;
        status = (EditText) si.findViewById(R.id.et_status);
        // Removing the background leaves the status field without its default frame.
        status.setBackgroundDrawable(null);
        etSinaID = (EditText) si.findViewById(R.id.et_sina_id);
        etSinaPwd = (EditText) si.findViewById(R.id.et_sina_pwd);
        submit = (Button) si.findViewById(R.id.btn_submit);
        btnChangeAccount = (Button) si
                .findViewById(R.id.btn_change_account);
        btnCatch = (Button) si.findViewById(R.id.btn_catch);
        btnSina = (Button) si.findViewById(R.id.btn_sina);
        btnFollow = (Button) si.findViewById(R.id.btn_follow);
        cur_img = (ImageView) si.findViewById(R.id.cur_image);
        pro = (ProgressBar) si.findViewById(R.id.pro_photo);
        submit.setOnClickListener(this);
        btnChangeAccount.setOnClickListener(this);
        btnCatch.setOnClickListener(this);
        btnSina.setOnClickListener(this);
        btnFollow.setOnClickListener(this);
        // Must run after si is inflated, because the dialog takes si as its content view.
        initSinaDialog();
    }

    /**
     * With isRemember false, stores the "no set" sentinel that handler message 1 checks before
     * filling the id and password fields.
     */
    public void updateIDInfo(boolean isRemember) {
        if (isRemember) {
            MainBtf.getInstance().userStatus.setSinaInfo(etSinaID.getText().toString(), etSinaPwd.getText().toString());
        } else {
            MainBtf.getInstance().userStatus.setSinaInfo("no set", "no set");
        }
    }

    /**
     * Only starts the save thread; the submit button stays hidden until savePhoto sends message 0
     * to the handler.
     */
    public void preShow() {
        if (photoSaving == false) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    savePhoto();
                }
            }).start();
        }
    }

    public void initSinaDialog() {
        View layout = si;
        // The dialog belongs to the MainBtf instance, not the Context passed to the constructor.
        sinaView = new Dialog(MainBtf.getInstance(), R.style.themes_weibo);
        Window window = sinaView.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.setGravity(Gravity.NO_GRAVITY);
        window.setAttributes(lp);
        sinaView.setContentView(layout);
        // On dismiss, callFrom 1 restores GameCard buttons directly, while callFrom 2 posts the
        // call through PhotoLook's handler; any other value restores nothing.
        sinaView.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (1 == callFrom) {
                    GameCard.sf.showBtns(true);
                } else if (2 == callFrom) {
                    PhotoLook.sf.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            PhotoLook.sf.showBtns(true);                            
                        }
                    });
                }
            }
        });
    }

    /**
     * The status text is cleared on each open, and callFrom and photoPath are set after show() so
     * they hold the latest caller before any button is pressed.
     */
    public void show(int callfrom, String photoPath) {
    	sinaView.show();
    	status.setText("");
    	callFrom = callfrom;
    	this.photoPath = photoPath;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_account:
                etSinaID.setText("");
                etSinaPwd.setText("");
                break;
            case R.id.btn_submit:
                // Text and path are copied into finals so the worker thread uses the values from
                // the moment of the click.
                final String status = this.status.getText().toString();
                final String path = photoPath;
                File f = new File(path);
                if (!"".equals(path) && null != path && f.exists()) {
                	LogHelper.D.d(path);
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            sendWord(status, path);
                            
                        }
                    }).start();
                } else {
                    at.msg("文件不存在");
                }
                // The dialog closes at once; the upload keeps running on its thread and reports
                // its result through at.msg.
                sinaView.dismiss();
                break;
            case R.id.btn_follow:
                final String userID = etSinaID.getText().toString();
                final String pwd = etSinaPwd.getText().toString();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Empty credentials are checked inside the thread, so the error message
                        // also comes from the worker thread.
                        if (!userID.equals("") && !pwd.equals("")) {
                            // Follows the fixed target id with OAuth enabled.
                            follow(userID, pwd, true, "1234567890");
                        } else {
                            at.msg(at.getText(R.string.errIDPwd).toString());
                        }                        
                    }
                }).start();
                sinaView.dismiss();
                break;

        }
    }
    
    /**
     * The path argument is ignored; only the current PhotoLook photo is kept in viewPhoto.
     */
    public void saveCameraPhoto(String path) {
    	viewPhoto = PhotoLook.sf.photo;
    }

    public void savePhoto() {
        try {
            photoSaving = true;
            nativePhoto = BitmapFactory.decodeFile(GameDes.SHOT_PIC); 

        	// Full-size copy of the decoded shot; the mutable ARGB_8888 copy below is what gets
        	// drawn on, because a Canvas needs a mutable bitmap.
        	srcPhoto = Bitmap.createBitmap(nativePhoto, 0, 0, nativePhoto.getWidth(), nativePhoto.getHeight());
        	// Capture buffer sized to the game canvas and filled by printScren, then drawn at the
        	// photo's top-left corner.
        	Bitmap screenShot = Bitmap.createBitmap(GameDes.CANVAS_WIDTH, GameDes.CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
        	MainBtf.getInstance().GV.printScren(screenShot);
        	Bitmap logo = Image.getFromAssets(at, "photo_logo.png");
            photo = srcPhoto.copy(Bitmap.Config.ARGB_8888, true);
            srcPhoto.recycle();
            Canvas canvas = new Canvas(photo);
            canvas.drawBitmap(screenShot, 0, 0, null);
            screenShot.recycle();
            // Logo is drawn last, 10 pixels in from the top and left edges, so it sits above the
            // capture.
            canvas.drawBitmap(logo, 10, 10, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            
                String path = GameDes.SHOW_FOLDER;
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File photoFile = new File(path, "show.jpg");
                BufferedOutputStream out = new BufferedOutputStream(
                        new FileOutputStream(photoFile));
                // Written as JPEG at quality 80 to SHOW_FOLDER/show.jpg, overwriting any earlier
                // file of that name.
                photo.compress(Bitmap.CompressFormat.JPEG , 80, out);
                out.close();

            // Sent only after the file is written, so submit becomes usable only once show.jpg
            // exists; a failure earlier skips this message and leaves submit hidden.
            handler.sendEmptyMessage(0);
            if (srcPhoto != null) {
                srcPhoto.recycle();
                srcPhoto = null;
            }
            if (logo != null) {
                logo.recycle();
            }
            if (photo != null) {
            	photo.recycle();
            	photo = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing photoSaving here lets a later preShow start a new save even after a
            // failure.
            System.gc();
            photoSaving = false;
        }
    }

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds this view; savePhoto uses it to reach the UI from its worker thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ready state: hides the progress bar and shows and enables submit.
                case 0:
                    pro.setVisibility(View.INVISIBLE);
                    submit.setVisibility(VISIBLE);
                    submit.setEnabled(true);
                    break;
                // Busy state: shows progress, hides submit and pre-fills the saved credentials
                // unless they hold the "no set" sentinel.
                case 1:
                    pro.setVisibility(VISIBLE);
                    submit.setVisibility(INVISIBLE);
                    submit.setEnabled(false);
                    String[] info = MainBtf.getInstance().userStatus.getSinaInfo();
                    if (!info[0].equals("no set")) {
                        etSinaID.setText(info[0]);
                        etSinaPwd.setText(info[1]);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread; saves the typed id and password first, so they are stored even if
     * the upload then fails.
     */
    public void sendWord(String status, String photoPath) {
    	LogHelper.D.d(photoPath);
        updateIDInfo(true);
        String id = etSinaID.getText().toString();
        String pwd = etSinaPwd.getText().toString();
        String response = null;
        if (!id.equals("") && !pwd.equals("")) {
        	// An empty status gets a default text containing the current time as
        	// year:month:day:hour:minute:second, with the kComefrom prefix for callFrom 2 and
        	// kCapturedIn between hint and time otherwise.
        	if (status.equals("")) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");    
                String   date = sDateFormat.format(new   Date());  
                if (2 == callFrom) {
        		    status = this.getResources().getString(R.string.kComefrom) 
        		    + at.getText(R.string.hint_sinaweibo).toString()
        		    + date 
        		    + at.getText(R.string.url_butterfly).toString();
                } else {
                    status = at.getText(R.string.hint_sinaweibo).toString()
                    + this.getResources().getString(R.string.kCapturedIn)
                    + date
                    + at.getText(R.string.url_butterfly).toString();
                }
        	}
            at.msg(at.getText(R.string.try2connect_sina).toString());
            response = uploadStatus(status, photoPath, id, pwd, true);
        } else {
            response = at.getText(R.string.errIDPwd).toString();
        }
        // Shows the outcome: the success or error message from uploadStatus, or the id/password
        // error when either field is empty.
        at.msg(response);
    }

    /**
     * Returns a user-facing message rather than throwing; WeiboException goes through handleErr
     * and any other failure yields send_fail.
     */
    public String uploadStatus(String text, String imgPath, String userID, String pwd, boolean oauth) { 
        String ret = null;
        try {
            if (!userID.equals(preUser)) {
                accessToken = null;
            }
            Weibo weibo = new Weibo(userID, pwd, oauth, accessToken);
            // Keeps whatever token the Weibo object ended up with so the next call by the same
            // user can reuse it.
            accessToken = weibo.accessToken;
            byte[] content = readFileImage(imgPath);
            ImageItem pic = new ImageItem("pic", content);
            // The text is URL-encoded as UTF-8 before it reaches the Weibo client.
            String word = URLEncoder.encode(text, "UTF-8");
            weibo.uploadStatus(word, pic).toString();
            ret = MainBtf.getInstance().getResources().getString(R.string.send_success);
            // Recorded only on success, so a failed attempt never makes the next call reuse a
            // token.
            preUser = userID;
        } catch (WeiboException e) {
            accessToken = null;
            ret = handleErr(e);
        } catch (Exception e) {
            accessToken = null;
            ret = MainBtf.getInstance().getResources().getString(R.string.send_fail);
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public static byte[] readFileImage(String filename) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                new FileInputStream(filename));
        // Uses available() as the file length and requires a single read to fill the whole array,
        // throwing IOException otherwise.
        int len = bufferedInputStream.available();
        byte[] bytes = new byte[len];     
        int r = bufferedInputStream.read(bytes);
        if (len != r) {
            throw new IOException("read file err");
        }
        bufferedInputStream.close();     
        return bytes;     
    }
    
    // maps a Weibo error to a localized message
    public String handleErr(WeiboException e) {
        String ret;
        int code = e.getStatusCode();
        String cause = e.getMessage().substring(e.getMessage().lastIndexOf(dordador) + dordador.length());
        JSONObject json = null;
        try {
            json = new JSONObject(cause);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String errCode = null;
        if (json != null) {
            try {
                errCode = json.getString("error");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (errCode != null) {
            errCode = errCode.split(":")[0]; // the code before the colon, or the whole value
            // the message is the string resource named after the error code
            Class<R.string> strClass = R.string.class;
            // For example an error value "400:bad" becomes the field name "sina_err400".
            errCode = "sina_err" + errCode; 
            try {
                Field f = strClass.getField(errCode);
                int id = 0;
                if (f != null) {
                    try {
                        // The field is static, so null is passed as the instance.
                        id = f.getInt(null);
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
                // Converts the resource id to hex text and parses it back as base 16, which gives
                // the same value for a non-negative id.
                id = Integer.valueOf(Integer.toHexString(id), 16);
                ret = MainBtf.getInstance().getResources().getString(id);
            } catch (SecurityException e1) {
                ret = "system error";
                e1.printStackTrace();
            } catch (NoSuchFieldException e1) {
                LogHelper.D.d("system error:" + code);
                ret = at.getText(R.string.sina_err503).toString();
                e1.printStackTrace();
            } catch (Exception e1) {
                LogHelper.D.d("system error:" + code);
                ret = at.getText(R.string.sina_err503).toString();
                e1.printStackTrace();
            }
        } else {
            ret = at.getText(R.string.sina_err503).toString();
        }
        return ret;
    }
    
    /**
     * Shares the token and preUser handling of uploadStatus; only WeiboException is caught, and
     * its mapped message is shown through at.msg.
     */
    public void follow(String userID, String pwd, boolean oauth, String targerID) {
        String response = null;
        try {
           if (!userID.equals(preUser)) {
               accessToken = null;
           }
           Weibo weibo = new Weibo(userID, pwd, oauth, accessToken);
           accessToken = weibo.accessToken;
           weibo.createFriendship(targerID, true);
           response = at.getText(R.string.remind_follow_success).toString();
           preUser = userID;
        } catch (WeiboException e) {
            accessToken = null;
            LogHelper.D.e("failer code:" + e.getStatusCode(), e);
            LogHelper.D.e("reason:" + e.getMessage(), e);
            response = handleErr(e);
        }
        at.msg(response);
    }
}
