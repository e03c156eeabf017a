/*
 * Runs a web-based ERP client inside a WebView, reached only through an activation prompt and then
 * a login dialog whose credentials are appended to the start URL. onCreate calls InputBox, which
 * reads the "InUse" preference and shows either a stop message, the login dialog or the activation
 * prompt. A successful activation or login leads to Tostart, which sets up the main WebView,
 * builds the start and barcode URLs from the stored device id and credentials, loads the page and
 * schedules a daily alarm. Pages that open new windows get up to three stacked popup WebViews,
 * each in its own dialog and closed newest first. Navigations pass through UrlMethod, which can
 * disable the device, reopen login, offer an upgrade or start a barcode scan. Scan results and
 * file-upload choices come back through onActivityResult.
 */
package com.elririo.elanerp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Popup WebViews created by onCreateWindow, filled in the order wv1, wv2, wv3; null marks a
     * free slot, and the Back key and onCloseWindow work from wv3 down to wv1.
     */
    WebView wv1 = null;
    WebView wv2 = null;
    WebView wv3 = null;
    /**
     * Main WebView, set by Tostart; onActivityResult and ToHome use it, so they rely on Tostart
     * having run.
     */
    WebView baseview = null;
    /**
     * Device id, read from preferences or stored there by Tostart, and sent in every start URL.
     */
    String IMEI = "";
    /**
     * Start URL saved by Tostart; ToHome reloads it, or runs the activation/login gate again while
     * it is still empty.
     */
    String Homes = "";
    /**
     * Barcode workflow URL; onActivityResult appends "&usercode=" and the encoded scan text to it.
     */
    String BarcodeURL = "";
    /**
     * Set by the activation dialog to one of two codes; when it matches, Tostart swaps in a
     * fixed-account start URL instead of the one built from the login fields.
     */
    String isMan = "";
    /**
     * Shown in dialog titles; ver below is sent as the "ver" query parameter.
     */
    String vername = "3.4";
    String ver ="34";
    /**
     * Dialogs hosting the popup WebViews, paired by number with wv1..wv3; onCloseWindow cancels
     * the one for the slot it frees.
     */
    AlertDialog alert1;
    AlertDialog alert2;
    AlertDialog alert3;
    /**
     * Lets the inner chrome client set the activity title.
     */
    MainActivity activity;
    /**
     * Credentials from the login dialog, URL-encoded into the start and barcode URLs; userids also
     * goes to the alarm receiver.
     */
    String userids ="";
    String pwds ="";

    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Single-Uri upload callback used by the branch for API 19 and below; that branch hands it the
     * result and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Fallback result for that branch when the returned intent is null.
     */
    private Uri mCapturedImageURI = null;

    // the same for Android 5.0 lollipop
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the photo file made for the camera option; used when the chooser
     * returns no intent.
     */
    private String mCameraPhotoPath;
    /**
     * Equal to FILECHOOSER_RESULTCODE; onActivityResult matches upload results by this code.
     */
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Scanner request code; being 0, it differs from the upload code 1, so onActivityResult can
     * test it first and return.
     */
    private static final int BARCODESCAN = 0;


    // Create an image file
    private File createImageFile() throws IOException{
        // Second-resolution timestamp for the name prefix; createTempFile adds its own unique
        // part, so two calls in the same second still give different files.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in the shared Pictures directory so the camera app can write into it; an
        // IOException reaches onShowFileChooser, which then drops the camera option.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity=this;
        // Every launch passes through the activation/login gate before any page loads.
        InputBox();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The file chooser branches below return early for other request codes
        if(requestCode==BARCODESCAN) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String url = BarcodeURL + "&usercode=" + Uri.encode(contents);
                baseview.loadUrl(url);
            }else{
                baseview.goBack();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only answer an upload when the code matches and a callback is waiting; anything else
            // goes to the superclass.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            // A null result tells the WebView the choice was cancelled, which still completes the
            // request.
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                // A camera capture with EXTRA_OUTPUT set may return no intent, so the photo path
                // saved in onShowFileChooser is used instead.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback is answered once and then released; onShowFileChooser reads null here
            // as "no request pending".
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            // Path for API 19 and below, using the single-Uri callback.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                if (requestCode != INPUT_FILE_REQUEST_CODE) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                if (requestCode == INPUT_FILE_REQUEST_CODE) {
                    if (null == mUploadMessage) {
                        return;
                    }
                    Uri result = null;
                    try {
                        // A result other than OK delivers null, which cancels the upload in the
                        // page.
                        if (resultCode != RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = intent == null ? mCapturedImageURI : intent.getData();
                        }
                    } catch (Exception e) {
                        // The error is shown as a toast, and a result is still delivered below so
                        // the page is not left waiting.
                        Toast.makeText(getApplicationContext(), "activity :" + e,
                                Toast.LENGTH_LONG).show();
                    }
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the main WebView's history into the bundle along with the activity state.
        super.onSaveInstanceState(outState);
        WebView wv = findViewById(R.id.webView1);
        wv.saveState(outState);
    }


    @Override
    public void finish() {
        // 顯示對話盒
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // finish is overridden, so every exit path (Back at the root page, the quit menu item,
        // Cancel in the login dialog, OK in msgbox) asks first; only Yes calls quit.
        dialog.setTitle("ACME ERP ver:"+vername);
        dialog.setMessage("Do  you really want to exit ?");
        dialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quit();
                    }
                });
        dialog.setNegativeButton("No", null);
        dialog.show();
    }

    protected void quit(){
        // Calls the real finish, bypassing the confirmation override above.
        super.finish();
    }

    /**
     * Back closes the newest popup first by running window.close() in it and moves focus to the
     * window beneath; with no popups it goes back in the main view or asks to exit.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the press itself is handled here; other actions get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    WebView webView = findViewById(R.id.webView1);

                    // Focus moves one level down: wv3 to wv2, wv2 to wv1, wv1 to the main view.
                    if (wv3 != null) {
                        wv3.loadUrl("javascript:window.close();");
                        wv2.requestFocus();
                        return true;
                    }

                    if (wv2 != null) {
                        wv2.loadUrl("javascript:window.close();");
                        wv1.requestFocus();
                        return true;
                    }

                    if (wv1 != null) {
                        wv1.loadUrl("javascript:window.close();");
                        webView.requestFocus();
                        return true;
                    }


                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
            // Every other key gets the default handling
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Login dialog from the password_dialog layout, prefilled from preferences; the save checkbox
     * starts ticked whenever a saved employee number exists.
     */
    protected void Login(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(textEntryView);
        final EditText emp_no = textEntryView.findViewById(R.id.EditText_emp_no);
        final  EditText pwd = textEntryView.findViewById(R.id.EditText_Pwd);
        final  CheckBox chk = textEntryView.findViewById(R.id.CheckBox_saveinfo);

        emp_no.setText(getinfo("emp_no"));
        pwd.setText(getinfo("pwd"));
        if (emp_no.getText().toString().equals("")){
            chk.setChecked(false);
        }else{
            chk.setChecked(true);
        }
        builder.setTitle("Login Acme ERP(ver " + vername +")");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Credentials are kept in fields for Tostart; with the box unticked the stored
                // pair is overwritten with empty strings, so the next dialog starts blank and
                // unticked.
                userids = emp_no.getText().toString();
                pwds = pwd.getText().toString();
                if (chk.isChecked()) {
                    saveinfo(emp_no.getText().toString(), pwd.getText().toString());
                }else{
                    saveinfo("","");
                }
                // UrlMethod also reopens this dialog on a password error, so Tostart can run again
                // and rebuild the URLs with the new credentials.
                Tostart();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel goes through the overridden finish, so the exit confirmation still
                // appears.
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the stored value, or "" when the key is absent, so callers never get null.
     */
    private String getinfo(String key){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String value=settings.getString(key, null);
        if(settings.getString(key, null)==null){
            value="";
        }
        return value;
    }

    private void saveinfo(String emp_no, String pwd){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SE = settings.edit();
        SE.putString("emp_no", emp_no);
        SE.putString("pwd", pwd);
        // commit writes at once, so the values are stored before Tostart runs.
        SE.commit();
    }

    /**
     * Sets up the main view and loads the start page; reached after login or directly from a
     * fixed-account activation code.
     */
    private void Tostart() {
        WebView view=findViewById(R.id.webView1);
        baseview=view;
        view.setWebViewClient(new MyWebViewClient());
        view.setWebChromeClient(new MyWebChromeclient());
        setwebview(view);
        // Downloads leave the WebView: the URL is handed to an app that handles ACTION_VIEW.
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String
                    contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SE = settings.edit();
        // The device id is read once and kept in preferences; later launches, and an id stored by
        // the activation dialog, reuse it. If reading fails, "00000000" is stored instead.
        if(settings.getString("IMEI", null)==null){
            try{
                IMEI = readDeviceId();
            }catch(Exception e){
                IMEI = "00000000";
            }
            SE.putString("IMEI", IMEI);
            SE.commit();
        }else{
            IMEI=settings.getString("IMEI", "NOTDEFINE");
        }
        // Example: user "a b" with password "x&y" gives "&userid=a%20b&pwd=x%26y".
        String tails="&userid="+Uri.encode(userids)+"&pwd="+Uri.encode(pwds);
        String URL = "https://erp-portal.example/mobile/default.aspx?mobile=1&ver="+ver+"&app_wf=MSYSM&IMEI=" + IMEI+tails;
        // Differs from the start URL only in app_wf, so scan results reach another workflow with
        // the same device and user.
        BarcodeURL="https://erp-portal.example/mobile/default.aspx?mobile=1&ver="+ver+"&app_wf=PTRSK&IMEI=" + IMEI+tails;
        // The fixed-account codes replace the start URL outright; BarcodeURL keeps the login
        // fields, which Login has not filled on this path.
        if(isMan.equals("10001")){
            URL = "https://erp-portal.example/mobile/default.aspx?mobile=1&pwd=PASSWORD_PLACEHOLDER&emp_no=10001&defaultwf=MSYSM&IMEIS=" + IMEI;
        }
        if(isMan.equals("10002")){
            URL = "https://erp-portal.example/mobile/default.aspx?mobile=1&pwd=PASSWORD_PLACEHOLDER&emp_no=10002&defaultwf=MSYSM&IMEIS=" + IMEI;
        }
        alert(URL);
        Homes=URL;
        view.loadUrl(URL);
        // Runs on every start and replaces any earlier alarm.
        scheduleNotification();
    }

    /**
     * Stores the activation input itself as the device id; Tostart then finds it and skips reading
     * the hardware id.
     */
    private void setIMEI(String IMEI){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SE = settings.edit();
            SE.putString("IMEI", IMEI);
            SE.commit();
    }

    /**
     * InUse="1" marks the device as activated, so later launches of InputBox go straight to login.
     */
    private void inuse(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SE = settings.edit();
        SE.putString("InUse", "1");
        SE.commit();
    }

    /**
     * Three states from InUse: "0" (set by ToStop) shows a stop message whose OK exits; any other
     * stored value opens login; an absent value shows the activation prompt.
     */
    private void InputBox() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String inver = settings.getString("InUse", null);
        if(inver != null){
            if(inver.equals("0")) {
                msgbox("本裝置已停止使用本系統");
                return;
            }else{
                Login();
            }
            return;
        }
        String msg="請輸入啟用密碼";
        // Each prompt appends one "0" to InUseCnt, one character per attempt: lengths 0, 1 and 2
        // keep the normal title, so from the fourth prompt the title changes and no input field is
        // added.
        String inCnt = settings.getString("InUseCnt", "");
        if(inCnt.length()>2){
            msg="已超過次數";
        }
        SharedPreferences.Editor SE = settings.edit();
        SE.putString("InUseCnt",inCnt+"0");
        SE.commit();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg);
        // The input field is inflated from an XML resource kept under mipmap.
        final EditText input =(EditText)getLayoutInflater().inflate(R.mipmap.initedittext, null);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Without the field, the input stays empty and none of the checks below can match, so OK
        // only closes the dialog.
        if(msg != "已超過次數") {
            builder.setView(input);
        }
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,int which) {
                        // Upper-cased and trimmed before comparison, so codes match regardless of
                        // case and surrounding spaces.
                        String otp = input.getText().toString().toUpperCase().trim();
                        // Input starting with "[" activates the device and becomes its stored id.
                        if(otp.startsWith("[")){
                            inuse();
                            setIMEI(otp);
                            Login();
                            return;
                        }
                        if(otp.equals("ACTIVATION_CODE_1")){
                            isMan = "10001";
                            inuse();
                            Tostart();
                            return;
                        }
                        if(otp.equals("ACTIVATION_CODE_2")){
                            isMan = "10002";
                            inuse();
                            Tostart();
                            return;
                        }
                        // Date-based code from dstr; any other input only closes the dialog, and
                        // with InUse still unset the prompt returns on the next launch with the
                        // counter one longer.
                        if(otp.equals(dstr())){
                            inuse();
                            Login();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Code for the current day in the default time zone: two-digit month, "A", two-digit day, "B",
     * e.g. month 11 and day 07 give "11A07B".
     */
    private String dstr(){
        SimpleDateFormat s = new SimpleDateFormat("MM");
        SimpleDateFormat s1 = new SimpleDateFormat("dd");
        String mm=s.format(new Date());
        String dd=s1.format(new Date());
        String rtn=mm+"A"+dd+"B";
        return rtn;
    }

    /**
     * Settings shared by the main view and every popup; multiple-window support plus automatic
     * window opening are what route the page's window.open calls to onCreateWindow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void setwebview(WebView view)
    {
        WebSettings webSettings = view.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        view.getSettings().setJavaScriptEnabled(true); //設定相容js
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Focus lets form controls inside the page react to input.
        view.requestFocus(View.FOCUS_DOWN);   //讓WEBVIEW上的控制項有作用
    }

    /**
     * Shows a popup WebView in a dialog kept in alert1..alert3 by slot number; clearing
     * FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for inputs in the dialog. A number outside
     * 1..3 shows nothing.
     */
    private void OpenWV(WebView rtnwebview,int cno) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rtnwebview);
        switch(cno) {
            case 1:
                alert1=builder.create();
                alert1.show();
                alert1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                break;
            case 2:
                alert2=builder.create();
                alert2.show();
                alert2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                break;
            case 3:
                alert3=builder.create();
                alert3.show();
                alert3.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                break;
        }

    }

    // 建立選項式功能表
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "home" returns to the start page and "quit" asks to exit; every item is reported as
        // handled.
        int id = item.getItemId();

        switch (id){
            case R.id.home:
                ToHome();
                break;

            case R.id.quit:
                finish();
                break;


        }
        return true;
    }

    /**
     * Asks every open popup to close, then reloads the start URL; if Tostart never ran, Homes is
     * empty and the gate runs again instead.
     */
    private void ToHome() {
        if (wv3 != null) {
            wv3.loadUrl("javascript:window.close();");
        }

        if (wv2 != null) {
            wv2.loadUrl("javascript:window.close();");
        }

        if (wv1 != null) {
            wv1.loadUrl("javascript:window.close();");
        }

        if (Homes.equals("")) {
            InputBox();
            return;
        }
        baseview.loadUrl(Homes);
    }

    private class MyWebChromeclient extends WebChromeClient {

        /**
         * One instance serves the main view and, through onCreateWindow, every popup, so progress
         * from any of them drives the same title and bar; the bar is hidden at 100 and shown below
         * it.
         */
        @Override
        public void onProgressChanged(WebView view,int newProgress){
            super.onProgressChanged(view, newProgress);
            activity.setTitle("Loading...");
            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setProgress(newProgress*100);
            if(newProgress == 100){
                activity.setTitle(R.string.app_name);
            }
            progressBar.setProgress(newProgress);
            if(newProgress==100){
                progressBar.setVisibility(View.GONE);
            }
            else{
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onCloseWindow(WebView window){
            if (wv3 != null){
                wv3.setVisibility(View.GONE);
                window.removeView(wv3);
                alert("close window(newwebvie02)");
                wv3=null;
                alert3.cancel();
            }else if (wv2 != null){
                wv2.setVisibility(View.GONE);
                window.removeView(wv2);
                alert("close window(newwebvie0)");
                wv2=null;
                alert2.cancel();
            }else if (wv1 != null){
                wv1.setVisibility(View.GONE);
                window.removeView(wv1);
                alert("close window(newwebvie0)");
                wv1=null;
                alert1.cancel();
            }else{
                alert("close window(newwebvie00)");
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The WebView allows one pending request, so an unanswered earlier callback is
            // answered with null before the new one is kept.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored with a "file:" prefix so onActivityResult can parse it straight into
                    // a Uri when the camera returns no intent.
                    mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The chooser always offers image content pickers; the camera intent is added beside
            // them only when a camera app exists and the temp file was made.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // True tells the WebView the request is handled and the callback will be answered
            // later in onActivityResult.
            return true;

        }

        @Override
        public boolean onCreateWindow(WebView view,boolean isDialog,boolean isUserGesture,Message resultMsg) {
            // Handles window.open: the new view takes the first free slot, and when all three are
            // taken it takes slot 3, replacing wv3.
            WebView newView = new WebView(view.getContext());
            alert("createwindow0");

            int ret = 1;
            if (wv1 == null) {
                wv1 = newView;
            }else{
                if (wv2 == null){
                    ret = 2;
                    wv2 = newView;
                }else{
                    ret = 3;
                    wv3 = newView;
                }
            }
            setwebview(newView);
            OpenWV(newView,ret);
            // Popups get a plain WebViewClient, so their navigations skip UrlMethod and the error
            // page below.
            newView.setWebViewClient(new WebViewClient());
            newView.setWebChromeClient(this);
            newView.requestFocus(View.FOCUS_DOWN);

            // Handing the new view back through the transport and sending the message lets the
            // WebView load the new window's content into it.
            WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
            trans.setWebView(newView);
            resultMsg.sendToTarget();
            return true;
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a short red notice followed by the error
                // description.
                view.loadData("<font color=red style='font-size:18px'>Your web page is not available</font><br>"+description, "text/html", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every main-view navigation passes through UrlMethod; returning false lets the
            // WebView load it as usual.
            alert(url);
            UrlMethod(url);
            return false;
        }
    }

    // Debug hook, does nothing
    void alert(String mesg) {
    }

    private String readDeviceId(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Device id from the telephony service; ids shorter than 8 characters are replaced by the
        // current time in milliseconds. Exceptions reach Tostart, which stores "00000000".
        String IDs=mTelephonyMgr.getDeviceId();
        if(IDs.length()<8){
            IDs = String.valueOf(System.currentTimeMillis());
        }
        return IDs;
    }

    private void msgbox(String msg){
        // Its only button exits through the overridden finish, so the exit confirmation follows.
        AlertDialog.Builder dialog  = new AlertDialog.Builder(this);
        dialog.setTitle(msg);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    private void ToStop(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SE = settings.edit();
        // InUse="0" makes InputBox show the stop message on every later launch.
        SE.putString("InUse", "0");
        SE.commit();
    }

    private void upgrade(){
        // Opens the store listing, falling back to the web page when no app handles market links.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.elririo.elanerp")));
        }catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.elririo.elanerp")));
        }
    }

    private void toupgrade(){
        // 顯示對話盒
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Upgrade");
        dialog.setMessage("已有新版本,請下載更新");
        dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        upgrade();
                    }
                });
        dialog.show();
    }

    private void UrlMethod(String URL){
        // Upper-casing makes the match case-insensitive; each action fires when the URL contains
        // ELANERP.ASPX and its METHOD value, and the checks are independent, so one URL can
        // trigger several.
        URL = URL.toUpperCase();
        if(URL.contains("ELANERP.ASPX") && URL.contains("METHOD=STOP")){
            ToStop();
        }
        if(URL.contains("ELANERP.ASPX") && URL.contains("METHOD=PWDERR")){
            Login();
        }
        if(URL.contains("ELANERP.ASPX") && URL.contains("METHOD=UPGRADE")){
            toupgrade();
        }
        if(URL.contains("ELANERP.ASPX") && URL.contains("METHOD=BARCODE")){
            Barcode();
        }
    }

    private void Barcode(){
        // Starts an external scanner app by intent action, limited to the listed formats; the
        // result arrives in onActivityResult under BARCODESCAN, and without a scanner only a toast
        // appears.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR");
        try {
            startActivityForResult(intent, BARCODESCAN);
        }catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Barcode scanner not found", Toast.LENGTH_LONG).show();
        }
    }

    private void scheduleNotification() {
        try{
            Intent intent = new Intent(MainActivity.this, AlarmReceiver.class);
            intent.putExtra("userid",this.userids);
            // FLAG_UPDATE_CURRENT refreshes the userid extra in the existing PendingIntent, and
            // cancel drops any alarm already set with it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 17);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // The first alarm is set for 17:00 local time today, or tomorrow once that is past: at
            // 18:30 the first alarm is tomorrow at 17:00, then one every day.
            if (now.after(calendar)) {
                calendar.add(Calendar.DATE, 1);
            }
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception e) {
            // Any scheduling error is only printed; the app keeps running without the alarm.
            e.printStackTrace();
        }
    }
}
