/*
 * Wraps the game's native engine in an Activity that installs resources, loads the engine library
 * and hosts the game view. initBase builds the GL view, a Handler for text-input messages and an
 * overlay of an EditText and Button on the view. It then unpacks assets and the native library on
 * a worker thread and loads that library, which sets initOk. Back on the main thread it checks
 * that the font file is in place and picks what to show. After that, key, rocker and lifecycle
 * events go to the native side, but only once initOk is true.
 */
package com.dorvito.armedwarriors;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordanix.armedheroes.MainActivity;
import com.nordanix.armedheroes.R;
import com.ireadygo.api.device.rocker.Rocker;
import com.ireadygo.api.device.rocker.RockerEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseActivity extends Activity implements RockerEventListener{
	
	/**
	 * Taken in onResume and released in onPause, so the screen stays bright only while the
	 * activity is in the foreground.
	 */
	PowerManager.WakeLock wl;
    public static int w;
    public static int h;
    public  EditText editText;
    public  Button button;
    /**
     * Used both to size the text field and, through its half (310), to place the button just past
     * the field's right edge in changeTextInput.
     */
    private final static int TEXT_WIDTH = 620;
    public static boolean isShowInput = false;
    public static boolean isCanReload = false;
    public static String RES_PATH_NAME = "herogameca";
    public Handler mHandler;
    /**
     * Becomes true only after the worker thread has loaded the native library, and every native
     * key, pause and resume call checks it first, so input that arrives during installation is
     * dropped.
     */
    private boolean initOk = false;
    protected ProgressDialog pd;
     /**
      * Created when the activity is constructed, so it runs on the main thread; message 0 shows
      * the dialog built by dialog().
      */
     public Handler mHandlerDialog = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                dialog();
            default:
                break;
            }
        }
        };

    public DemoGLSurfaceView mGLView;
          
    public Handler getHandler() {
    return mHandler;
    }
    
    public Handler getHandlerDialog() {
    return mHandlerDialog;
    }
     
    public DemoGLSurfaceView getGLView() {
    return mGLView;
    }
    
    /**
     * Labels come from the native word table, so this only works after the library has loaded; the
     * positive button sets the renderer's isFinish flag and the negative one just dismisses.
     */
    public void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(DemoRenderer.nativeGetWord(29));
        builder.setTitle(DemoRenderer.nativeGetWord(30));
        builder.setPositiveButton(DemoRenderer.nativeGetWord(31), new 
        DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mGLView.mRenderer.isFinish=true;
            }
        });
        builder.setNegativeButton(DemoRenderer.nativeGetWord(32),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * Both buttons end by showing the game layout; only the positive one first deletes the
     * top-level files in the resource folder and its fonts and maps folders, and sets isFinish.
     */
    public void dialogRepair(String message,final String dirPath,final AbsoluteLayout layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getResources().getString(R.string.newtip));
        builder.setPositiveButton(getResources().getString(R.string.newsure), new 
        DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearPath(dirPath);
                clearPath(dirPath + File.separator + "fonts");
                clearPath(dirPath + File.separator + "maps");
                dialog.dismiss();
                mGLView.mRenderer.isFinish=true;
                // Posted through mHandler so the content view is swapped on the thread that owns
                // that handler.
                mHandler.post(new Runnable(){
                    public void run(){
                        setContentView(layout);
                    }
                });
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.newcancle),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.post(new Runnable(){
                    public void run(){
                        setContentView(layout);
                    }
                });
            }
        });
        builder.create().show();
    }
    
    /**
     * Matches on the full class name against every running service, so it returns false when the
     * name is absent or nothing is running.
     */
    private boolean isServiceRunning(String className) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
    /**
     * Latest rocker axis values; onRockerChanged changes one axis at a time, and these fields keep
     * the other one.
     */
    int rx;
    int ry;
    int lx;
    int ly;
    /**
     * Only publishes this activity to Bridge and registers for rocker callbacks; the view, handler
     * and layout are built later in initBase, so mGLView and mHandler stay null until then, which
     * is why onPause and onResume check mGLView.
     */
    public void onCreate(Bundle icicle) {
    	System.out.println( "--------------onCreate-----------");
        super.onCreate(icicle);
        Bridge.main = this;
    	Bridge.mainActive=this;
        Rocker rocker = new Rocker();
        rocker.registerCallback(this);
    }
    /**
     * Returns false when the library can be found neither on external storage nor rebuilt from the
     * pieces under the libs asset folder; otherwise it copies it into the app data path, where the
     * worker thread later loads it with System.load.
     */
    public boolean saveLibrary() throws IOException{
    	String sdPath= Bridge.getResPath(RES_PATH_NAME) + "libs" + File.separator + "libherogame.so";
        File f=new File(sdPath);
    	FileInputStream fis;
    	String path=Bridge.getDataPath(this);
    	// The piece count passed on is the number of entries in the libs asset folder; the
    	// existence check is repeated afterwards because the rebuild may not produce the file.
    	if(!f.exists()){
    		String[] files=this.getAssets().list("libs");
    		ResApkManager.saveResBigfile("libs"+File.separator, "libherogame", ".so", files.length, 3);
    		if(!f.exists())return false;
    	}
    	fis = new FileInputStream(f);
    	ResApkManager.saveDataToPath(null, "libherogame.so", path, false, false);
    	ResApkManager.saveDataToPath(fis, "libherogame.so", path, false, false);
    	return true;
    	
    }
    public void stopservice(){
    	 Intent i = new Intent();     
	       i.setClass(this, MessageService.class);
	       this.stopService(i);
    }
    /**
     * Must run on the main thread, because mHandler binds to the looper of the thread that creates
     * it, and the worker thread posts its final step to that handler.
     */
    public void initBase(NativeMessageHandler messageHandler) {
    	 mGLView = new DemoGLSurfaceView(this,messageHandler);
        // All values are handed to the native side before the library loads and are pushed later
        // by uploadNativeString; one exception skips every value after it, because the catch is
        // empty.
        try{
        	DemoGLSurfaceView.setNativeString("log","false");
	        	DemoGLSurfaceView.setNativeString("macAddress", Bridge.getLocalMacAddress(this));	
				DemoGLSurfaceView.setNativeString("platform", Bridge.getPlatform());
				DemoGLSurfaceView.setNativeString("uid",Bridge.getUID(this));
				DemoGLSurfaceView.setNativeString("wifi", Bridge.isWifiConnected(this)?"true":"false");
				DemoGLSurfaceView.setNativeString("path", RES_PATH_NAME); 
				batteryLevel(); 
	    }catch(Exception e){}
	    
	    // The message service is started only when it is not already running and the shared
	    // preference allows it, and the preference defaults to false.
	    if(!isServiceRunning(MessageService.class.getName())) {
			SharedPreferences sharedPreferences= MainActivity.main.getSharedPreferences("share", Activity.MODE_PRIVATE);
			if(sharedPreferences.getBoolean("isAlowMessage", false)) {
				Intent i = new Intent();     
		       	i.setClass(this, MessageService.class);
		       	this.startService(i);
			}
		}
	    // Message 1 repositions the input overlay for a width and height in arg1 and arg2; message
	    // 2 opens or closes it. Any exception in either case is swallowed.
	    mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
        	switch (msg.what) {
            case 1:{
                // reposition the text input for the given screen size
                changeTextInput(msg.arg1,msg.arg2);
            }
            break;
            case 2:
                // arg1 == 0 closes the text input, anything else opens it
                if (msg.arg1 == 0) {
                	// Closing runs only while MainActivity.isShowInput is set; it hides the
                	// keyboard and the overlay, then hands the typed text to the native side.
                	if(MainActivity.isShowInput){
                    MainActivity.isShowInput=false;
                    InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.setVisibility(View.INVISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    AInputConnection.nativeSetInputString(editText.getText().toString());
                    mGLView.requestFocus();
                	}
                }
                else {
                    // Opening runs only while this class's isShowInput is false, so a second open
                    // request leaves the text currently being edited alone.
                    if(!isShowInput){
                        isShowInput=true;
                    editText.setVisibility(View.VISIBLE);
                    Bridge.ShowTextStruct sts=(Bridge.ShowTextStruct) msg.obj;
                    System.out.println("-------------showInput---------------"+sts.text);
                    // Types 0 and 1 both give plain text; any other value keeps the input type
                    // from the previous open.
                    switch(sts.type){
                    case 0:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case 1:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case 2:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 3:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
                        break;
                    case 4:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    }
                    // The length filter is set before the text so the starting text is also held
                    // to maxLen.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sts.maxLen)});
                    editText.setText(sts.text);
                    editText.requestFocus();
                    button.setText(DemoRenderer.nativeGetWord(31));
                    button.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    imm.showSoftInputFromInputMethod(editText.getWindowToken(), 0);
                    }
                }
                 break;
        }
            }catch(Exception e){
            
        }
        }
    };
    // Makes the GL view able to take focus, so focus can go back to it when the input overlay
    // closes.
    mGLView.setFocusable(true);
    mGLView.setFocusableInTouchMode(true);
    editText = new EditText(this, null ,android.R.attr.editTextStyle);
    button=new Button(this, null ,android.R.attr.buttonStyle);
    button.setText(getResources().getString(R.string.newsure));
    button.setOnClickListener(new View.OnClickListener (){
        public void onClick(View arg0) {
             Bridge.closeInput();
        }
    });
    button.setVisibility(View.INVISIBLE);
    // AbsoluteLayout puts the text field and button at fixed coordinates above the GL view; until
    // changeTextInput runs they sit at the layout's default position.
    final AbsoluteLayout fll=new AbsoluteLayout(this);
    fll.addView(mGLView);
    fll.addView(editText);
    fll.addView(button);
    
    editText.setText("");
    editText.setMinWidth(TEXT_WIDTH);
    editText.setMaxWidth(TEXT_WIDTH);
    editText.setWidth(TEXT_WIDTH);
    editText.setVisibility(View.INVISIBLE);
    
    editText.setOnKeyListener(new View.OnKeyListener(){

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            System.out.println("----------key---------");
            System.out.println(arg2);
            // Enter queues a close request rather than closing directly, so the handler does the
            // closing on the main thread; returning false still lets the field handle the key.
            if(arg2!=null&&arg2.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
            return false;
        }
        
    });
    
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

        @Override
        public boolean onEditorAction(TextView tv, int arg1, KeyEvent key) {
            System.out.println("tv = "+tv+" int = "+arg1+" key = "+key);
            
            // Both Done and Next close the input, and returning true keeps the editor from acting
            // on them itself.
            if (arg1==EditorInfo.IME_ACTION_DONE||arg1==EditorInfo.IME_ACTION_NEXT){
                
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
            return true;
        }
        
    });
    
    
    // A null resource path counts as no external storage; the low-space check applies only on a
    // first run, so an existing install can start with under 300 of free space.
    if(!checkSDCard()){
    	showMessageAndExit(getResources().getString(R.string.sdcardfail));
    }else{
    long size=Bridge.getAvailaleSize();
    if(size<300&&isFirstRun()){
    	showMessageAndExit(getResources().getString(R.string.sdcardsmall) + size +"m");
    }else{
    	// asked before the install thread starts, which makes words.txt
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	if(isFirstRun()){
                    String firstshow = getResources().getString(R.string.firstshow);
                    String firsttime = getResources().getString(R.string.firsttime);
            pd=ProgressDialog.show(this, firstshow, firsttime);
    	}
    	// Installation runs off the main thread; every failure route either shows an exit dialog
    	// or falls through to the posted check below, which reports missing resources.
    	new Thread(new Runnable (){
            public void run() {
            	try {
            		initRes();
            		String dp=Bridge.getDataPath(BaseActivity.this);
            		try {
                        // A false result and an IOException both end in the same exit dialog, and
                        // return skips the final check on the main thread.
                        if(!saveLibrary()){
                        	showMessageAndExit(getResources().getString(R.string.libloadfail));
                            return;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(BaseActivity.class.getName()).log(Level.SEVERE, null, ex);
                        showMessageAndExit(getResources().getString(R.string.libloadfail));
                        return;
                    }
                        // Loading has to come after saveLibrary has copied the file into the data
                        // path, and initOk is set only once the load succeeds.
                        System.load(dp+"libherogame.so");
                        initOk=true;
                        DemoGLSurfaceView.uploadNativeString();
                        System.out.println("init res ok");
            	} catch (Exception ex) {
            		Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            		// Any other failure removes the installed top-level files, so the font check
            		// below fails and the next start reinstalls.
            		String path= Bridge.getResPath(RES_PATH_NAME);
                    clearPath(path);
                    clearPath(path + File.separator + "fonts");
                    clearPath(path + File.separator + "maps");
                        System.out.println("init res error");
				}
                System.out.println("run check res");
                // Runs on the main thread even after a failure, so the progress dialog is always
                // dismissed.
                mHandler.post(new Runnable(){

                    public void run() {
                        if(pd!=null){
                            pd.dismiss();
                        }
                        String path= Bridge.getResPath(RES_PATH_NAME);

                        // The font file is the sign that installation worked; without it the
                        // resources are wiped and the app exits.
                        if(!checkOK()){
                        	clearPath(path);
                        	clearPath(path + File.separator + "fonts");
                        	clearPath(path + File.separator + "maps");
                        	showMessageAndExit(getResources().getString(R.string.resfail));
                        	return;
                        } 
                        System.out.println("setContentView(fll)");
                        // Counts starts in the initmask entry of user.prop: a missing entry is
                        // saved as 1, and "5" becomes 6.
                        HashMap<String, String> up=new HashMap<String, String>();
                        String uppath=path+"user.prop";
                        Bridge.loadProperties(uppath, up);
                        String mask=up.get("initmask");
                        boolean isCheckErr=false;
                        int count=1;
                        if(mask!=null){
                        	count=Integer.parseInt(mask);
                        	// Only true when the stored count equals Integer.MAX_VALUE; the
                        	// increment then wraps to Integer.MIN_VALUE, and that value is what
                        	// gets saved.
                        	if(count>Integer.MAX_VALUE-1)
                        		isCheckErr=true;
                        	count++;
                        }
                        up.put("initmask", count+"");
                        Bridge.saveProperties(uppath, up);
                        // Normally the game layout is shown at once; after the flagged count the
                        // repair dialog decides first and shows the same layout afterwards.
                        if(!isCheckErr){
                        	BaseActivity.this.setContentView(fll);
                        }else{
                        	String librepair = getResources().getString(R.string.librepair);
                            dialogRepair( librepair, path, fll);
                        }
                    }
                });
            }
    	}).start();
	}
    }
    }
    /**
     * Deletes every file in the whole tree but leaves directories in place; files named user.prop
     * or game.prop are kept at any depth.
     */
    public static boolean clearDir(String path) {
        boolean isDeleted=false;
        try{
            ArrayList<File> files = new ArrayList<File>();
            getFiles(files, path);
            for (int i = 0; i < files.size(); i++) {
                File nextFile = files.get(i);
                String filename=nextFile.getName();
                if(filename.equals("user.prop")||filename.equals("game.prop")) continue;
                isDeleted=nextFile.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Holds only the result of the last delete, so it is false when the tree has no deletable
        // files or the last delete failed, and also when path is not a directory, since listFiles
        // then returns null and the exception is caught here.
        return isDeleted;
    }
    /**
     * Unlike clearDir, this deletes only the files directly inside path, user.prop included, which
     * is why callers clear fonts and maps separately.
     */
    public static void clearPath(String path) {
        File f=new File(path);
        if(!f.exists() || !f.isDirectory()) return;
        File[] fs=f.listFiles();
        for(int i=0;i<fs.length;i++)
            if(!fs[i].isDirectory())
                fs[i].delete();
    }
    
    /**
     * Collects regular files depth first; it throws if path cannot be listed, so callers need to
     * catch that.
     */
    private static void getFiles(ArrayList<File> fileList, String path) {
        File[] allFiles = new File(path).listFiles();
        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            if (file.isFile()) {
                fileList.add(file);
            } else if (file.isDirectory()) {
                getFiles(fileList, file.getAbsolutePath());
            }
        }
    }
    /**
     * Safe to call from the worker thread, but it does not block, so callers return themselves;
     * the only button ends the process.
     */
    public void showMessageAndExit(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String tip = getResources().getString(R.string.newtip);
        String sure = getResources().getString(R.string.newsure);
        builder.setMessage(message);
        builder.setTitle(tip);
        builder.setPositiveButton(sure, new 
        DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        // the install thread tells its failures too; a dialog is made on the main thread
        runOnUiThread(new Runnable(){
            public void run(){
                builder.create().show();
            }
        });
    }
    /**
     * For w = 1280 the field starts at x = (1280 - 620) / 2 = 330 and ends at 950, and the button
     * goes at 640 + 310 = 950, right against it.
     */
    public void changeTextInput(int w,int h){
        
        AbsoluteLayout.LayoutParams el=(AbsoluteLayout.LayoutParams)editText.getLayoutParams();
        el.x=(w-TEXT_WIDTH)/2;
        el.y=0;
        editText.setLayoutParams(el);
        
        AbsoluteLayout.LayoutParams bel=(AbsoluteLayout.LayoutParams)button.getLayoutParams();
        bel.x=w/2+310;
        bel.y=0;
        button.setLayoutParams(bel);
    }
    
    /**
     * Only checks that Bridge returns a resource path; it does not look at free space.
     */
    private boolean checkSDCard(){
        String path= Bridge.getResPath(RES_PATH_NAME);
        return path!=null; 
    }
    /**
     * True when words.txt is missing, or when the installed version number is lower than the one
     * in the APK; each call copies the APK version file again.
     */
    private  boolean isFirstRun() {
        boolean isNeedInitWords=true;
        String path= Bridge.getResPath(RES_PATH_NAME);
        String t=path+File.separator+"words.txt";
        File f=new File(t);
        if(f.exists()){
        	// Reads the installed version from MainActivity.RES_PATH_NAME's folder, which can
        	// differ from this class's RES_PATH_NAME.
        	String sdpath =Bridge.getResPath(MainActivity.RES_PATH_NAME)+"download.prop";
        	HashMap<String, String> prop=new HashMap<String, String>();
        	Bridge.loadProperties(sdpath, prop);
        	String version=prop.get("curVersion");
        	int sdNum=getVersionNum(version);
        	version=getAPKResVersion();
        	int apkNum=getVersionNum(version);
        	isNeedInitWords=sdNum<apkNum;
        }
        return isNeedInitWords;
    }
    
    /**
     * Copies download0.prop out of the assets so Bridge can read it as a file; a missing asset or
     * key gives "0.0.0", which getVersionNum turns into 0.
     */
    private  String getAPKResVersion(){
        String path= Bridge.getResPath(RES_PATH_NAME);
        AssetManager assets=getAssets();
        try {
        	InputStream is=assets.open("download0.prop");
        	if(is!=null){
        		ResApkManager.saveDataToPath(is, "downloadTemp.prop", path +File.separator, false, false);
        		String sdpath =path+"downloadTemp.prop";
            	HashMap<String, String> prop=new HashMap<String, String>();
            	Bridge.loadProperties(sdpath, prop);
            	String version=prop.get("curVersion");
        		if(version!=null)
        			return version;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0.0.0";
    }
    
    /**
     * Only three-part versions count, and the first part is ignored: "1.2.3" gives 2 * 10000 + 3 =
     * 20003, while "1.2", null or non-numeric parts give 0.
     */
    private int getVersionNum(String version){
		int i = 0;
		if(version!=null){
			String[] sts=version.split("\\.");
			try{
				if(sts.length!=3) return i;
				i=Integer.parseInt(sts[1])*10000+Integer.parseInt(sts[2]);
			}catch (Exception e) {
			}
		}
		return i;
	}
    
    private boolean checkOK(){
        String path= Bridge.getResPath(RES_PATH_NAME);
        String t=path+File.separator+"fonts"+File.separator+"wqymhei.ttc";
        File f=new File(t);
        return f.exists();
    }
    /**
     * game.prop is refreshed on every start; a full wipe and unpack of the resources happens only
     * on a first run.
     */
    private void initRes() throws Exception{
        String path= Bridge.getResPath(RES_PATH_NAME);
        AssetManager am=getAssets();
        // When game0.prop is already installed it is the source for game.prop; otherwise both
        // game.prop and game0.prop from the assets are written under the name game.prop,
        // game0.prop second.
        File mark = new File(path+File.separator+"game0.prop");
        if(!mark.exists()) {
            try {
                InputStream is=am.open("game.prop");
                if(is!=null){
                    ResApkManager.saveDataToPath(is, "game.prop", path +File.separator, false, false);
                }
            } catch (Exception e) {
            }
            try {
                InputStream is=am.open("game0.prop");
                if(is!=null){
                    ResApkManager.saveDataToPath(is, "game.prop", path +File.separator, false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            FileInputStream fis=new FileInputStream(mark);
                if(fis!=null){
                    ResApkManager.saveDataToPath(fis, "game.prop", path +File.separator, false, false);
                }
        }
       
        ResApkManager rm= new ResApkManager(am, path);
        if(isFirstRun()){//更新清除旧资源
            clearDir(path);
            boolean isAll = isAllResource();
            if(isAll){
            	rm.initRes();
            }
            else{
            	saveRes("", isAll);
            	// In the partial install, saveRes skips .ttc files and the font is then rebuilt
            	// from 10 pieces, which checkOK looks for later.
            	ResApkManager.saveResBigfile("fonts"+File.separator, "wqymhei", ".ttc", 10, 3);
            }
            
        }
    }
    /**
     * True when either equipBindInfo.datx or equipBindInfo0.datx is among the assets; a missing
     * first one prints a stack trace even if the second is present.
     */
    public boolean isAllResource(){
    	AssetManager am=getAssets();
    	boolean isHave=false;
    	try {
    		InputStream is=am.open("equipBindInfo.datx");
    		if(is!=null)
    		isHave=true;
		} catch (Exception e) {
			e.printStackTrace();
			isHave=false;
		}
		try {
			InputStream is=am.open("equipBindInfo0.datx");
			if(is!=null)
			isHave=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
		return isHave;
    }
    /**
     * When an asset name cannot be opened as a file it is treated as a folder and walked
     * recursively; game.prop is always skipped, and .ttc files are skipped unless all resources
     * are bundled.
     */
    public void saveRes(String dir,boolean isAllResource) throws IOException{
    	String path= Bridge.getResPath(RES_PATH_NAME);
    	AssetManager am=getAssets();
    	String[] paths=am.list(dir);
    	for(int i=0;i<paths.length;i++){
    		if(paths[i].length()==0)continue;
    		if(!isAllResource&&paths[i].endsWith("ttc"))continue;
    		if(paths[i].endsWith("game.prop"))continue;
    		try {
    			// At the top level, where dir is empty, no separator is added, so "a.txt" is
    			// opened as "a.txt" and not "/a.txt".
    			String filePath=dir.length()==0?dir+paths[i]:dir+File.separator+paths[i];
            	InputStream is=am.open(filePath);
            	if(is!=null){
            		ResApkManager.saveDataToPath(is, paths[i], path +dir+File.separator, false,!isAllResource);
            	}
    		} catch (Exception e) {
    			// not a file, so descend into it as a directory
    			saveRes(paths[i],isAllResource);
            }
    	}
    }
    /**
     * The native side is paused before the GL view, and the wake lock taken in onResume is
     * released here.
     */
    @Override
    protected void onPause() {
        System.out.println( "--------------onPause-----------");
        super.onPause();
        if(initOk)DemoGLSurfaceView.nativePause();
        if(mGLView!=null){
            mGLView.onPause();
        }
        if(wl!=null&&wl.isHeld())wl.release();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// The event can be null when AlixOnCancelListener calls this, so the meta state falls back
		// to 0.
		int gameKey = encodeKey(keyCode, event != null ? event.getMetaState() : 0);
		
        if(initOk) {
        	DemoGLSurfaceView.nativeKeyDown(gameKey);
        }
		// A plain Back press is consumed so the system does not finish the activity; any other
		// key, Alt+Back included since it becomes 51, goes to the superclass as its mapped code.
		return (gameKey == KeyEvent.KEYCODE_BACK)?true:super.onKeyDown(gameKey, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		// No null check here, so onKeyUp needs a real event.
		int gameKey = encodeKey(keyCode, event.getMetaState());
        if(initOk) {
        	DemoGLSurfaceView.nativeKeyUp(gameKey);
        }
		return (gameKey == KeyEvent.KEYCODE_BACK)?true:super.onKeyUp(gameKey, event);
    }
    @Override
    protected void onResume() {
        System.out.println( "--------------onResume-----------");
        super.onResume();
        if(initOk)DemoGLSurfaceView.nativeResume();
        if(mGLView!=null){
            mGLView.onResume();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A new lock is taken on each resume that has a view; onPause releases it only if it
            // is held.
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "MyActivity");
            wl.acquire();
        }
        
        
    }
    /**
     * Turns a cancelled dialog into a Back press on the given activity, sent with a null event.
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener
    {
        public AlixOnCancelListener(Activity context)
        {
            mcontext = context;
        }
        public void onCancel(DialogInterface dialog)
        {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
        Activity mcontext;
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
     * right away, and the receiver removes itself after that one report.
     */
    private void batteryLevel() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Scales the raw level to a percentage with integer division: rawlevel 3 on a
                    // scale of 4 gives 75, and missing extras leave -1.
                    level = rawlevel * 100/ scale;
                }
                DemoGLSurfaceView.setNativeString("batteryLevel",level+"");
            }
        };
        IntentFilter batteryLevelFilter = new
                IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter); 
    }
	// maps device key codes to the key codes the game expects
	public static int encodeKey(int keyCode, int metaState) {
	    	// Branches are tested in order and the first match wins; any key not listed is
	    	// returned unchanged, and Back becomes 51 only when the meta state is exactly
	    	// META_ALT_ON.
	    	if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
	    		keyCode = 38;
	    	}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
    			keyCode = 40;
	    	}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
    			keyCode = 37;
    		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
    			keyCode = 39;
    		}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_A){
    			keyCode = 48;
    		}else if(keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_W){
    			keyCode = 49;
	    	}else if(keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_S){
    			keyCode = 50;
	    	}else if(keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode ==KeyEvent.KEYCODE_5 || keyCode == KeyEvent.KEYCODE_Q){
    			keyCode = 53;
	    	}else if(keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_D){
    			keyCode = 52;
	    	}else if(keyCode == KeyEvent.KEYCODE_BACK && metaState == KeyEvent.META_ALT_ON){
    			keyCode = 51;
	    	}else if(keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_E){
    			keyCode = 51;
	    	}else if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT){
    			keyCode = 54;
	    	}
		return keyCode;
	}

    
    @Override
    public void onRockerChanged(int type, int value, int choice) {
    	// Type 5 updates rx or ry and sends both to the native side; values 0 and 1 set the x
    	// axis, 2 and 3 the y axis, and any other value resends the stored pair unchanged.
    	if(type == 5){
    		if(value == 0 
    		   || value == 1){
    		   rx = choice;
    		} else if(value == 2
    				  || value == 3){
    			ry = choice;
    		}
            if(initOk) DemoGLSurfaceView.nativeKeyRock(rx, ry);	
    	} else if(type == 6){
    		if(value == 0 
    		   || value == 1){
    			lx = choice;
    		} else if(value == 2
    				  || value == 3){
    			ly = choice;
    		}
		 }
		
	}
	
}
