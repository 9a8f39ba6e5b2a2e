/*
 * Provides static helpers built on two shared activity references, main and mainActive, which must
 * be assigned before the helpers that use them are called. They resolve and cache a storage
 * directory, and post show or close text-input requests to main's handler as what 2 with arg1 as
 * the flag. They also open URLs and install newer APKs through intents, report device details, and
 * read and write whole files. A plain key=value text format is written by saveProperties and
 * parsed back by loadProperties.
 */
package com.dorvito.armedwarriors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Bridge {
    /**
     * main serves paths, input and messages; mainActive serves intents and package queries; both
     * stay null until assigned.
     */
    public static BaseActivity main;
	public static Activity mainActive;
    /**
     * Creates only the missing ancestor directories of file, outermost first: for /a/b/c.txt with
     * /a missing, recursion makes /a, then /a/b. mkdir results are ignored, so a failure shows up
     * only when the file is later opened.
     */
    public static void createPath(File file) throws IOException
    {
        if(file != null &&
                file.getParentFile() != null &&
                (file.getParentFile().exists() == false ||
                file.getParentFile().isDirectory() == false))
        {
            createPath(file.getParentFile());
            file.getParentFile().mkdir();
        }
    }
    /**
     * Once set, this cached value is returned for every later call whatever path is passed.
     */
    public static String defaultPath = null;
    static public String getResPath(String path)
    {
        System.out.println("------------------res path---------------");
        if(defaultPath != null)
            return defaultPath;
        String pkgName = main.getPackageName();

        String status = Environment.getExternalStorageState();
        try
        {
        	
            // When external storage is not mounted, null is returned and nothing is cached, so the
            // next call tries again.
            if(status.equals(Environment.MEDIA_MOUNTED))
            {
                File SDFile = Environment.getExternalStorageDirectory();
                File myFile = new File(SDFile.getAbsolutePath() + File.separator + "eglsgame" + File.separator + path);
                // An existing eglsgame/<path> folder is preferred; otherwise the app's
                // Android/data/<package>/files directory is used, and createPath makes only the
                // parents of that directory.
                if(myFile.exists())
                {
                    createPath(myFile);
                    System.out.println(myFile.getAbsolutePath());
                    defaultPath = myFile.getAbsolutePath() + File.separator;
                }
                else
                {
                    File myDataFile = new File(SDFile.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + pkgName + File.separator + File.separator +"files");
                    createPath(myDataFile);
                    System.out.println(myDataFile.getAbsolutePath());
                    defaultPath = myDataFile.getAbsolutePath() + File.separator;
                }
                return defaultPath;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * The directory comes from main.getFilesDir(); the parameter is used only in the fallback
	 * path, and the result always ends with a separator.
	 */
	static public String getDataPath(Activity mainActive)
	{
		// data/data/包名/files/
		File SDFile = main.getFilesDir();
        File myFile = new File(SDFile.getAbsolutePath() + File.separator);
        if (myFile.getAbsolutePath() == null)
			myFile = new File("/data/data/" + mainActive.getPackageName() +"/files/");
        try {
			createPath(myFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
        System.out.println(myFile.getAbsolutePath());
		return myFile.getAbsolutePath() + File.separator;
	}
    static public void showInput(String text, int type, int maxLen)
    {
    	try{
	        System.out.println("---------show input-----------");
	        System.out.println(text);
	        // The receiver tells show from close by arg1, 1 carrying a ShowTextStruct in obj and 0
	        // carrying none.
	        Message msg = new Message();
	        msg.what = 2;
	        ShowTextStruct sts = new ShowTextStruct(text, type, maxLen);
	        msg.obj = sts;
	        msg.arg1 = 1;
	        main.getHandler().sendMessage(msg);
	        System.out.println("--------show input end--------");
    	} catch(Exception e) {};
    }
    static public void closeInput()
    {
	        Message msg = new Message();
	        msg.what = 2;
	        msg.arg1 = 0;
	        main.getHandler().sendMessage(msg);
    }
    public static void showMessage(String message)
    {        
        main.getGLView().showMessage(message);
    }
    public static byte[] loadRes(String path)
    {
    	return new byte[0];
    }
    public static void openURL(String url)
	{
		System.out.println("Open URL in Java :" + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mainActive.startActivity(browserIntent);
	}
    /**
     * Returns true only when the archive parses and its versionCode is strictly greater than the
     * installed one, e.g. 12 against 12 gives false; an unparsable archive gives false.
     */
    private static boolean testVersion(String path) throws PackageManager.NameNotFoundException
	{
    	PackageManager pm = mainActive.getPackageManager();
    	PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

    	if(info != null)
    	{
    	    int newVersion = info.versionCode;
    	    int oldVersion = mainActive.getPackageManager().getPackageInfo(mainActive.getPackageName(), 0).versionCode;
    	    if(newVersion > oldVersion)
    	    {
    	        return true;
    	    }
    	}
    	return false;
	}
	public static void updateAPK(String path)
	{
		System.out.println("UPDATE APK in Java :" + path);
		try {
			if(testVersion(path))
				installAPK(path);
		} catch (PackageManager.NameNotFoundException ex) {
                Logger.getLogger(Bridge.class.getName()).log(Level.SEVERE, null, ex);
            }
	}
	public static void installAPK(String apk_path)
	{
		System.out.println("install APK in Java :" + apk_path);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The file URI is built by prefixing the path, so apk_path is expected to be absolute.
		i.setDataAndType(Uri.parse("file://" + apk_path), "application/vnd.android.package-archive");
		mainActive.startActivity(i);
    }
	public static String getPlatform()
	{
    		// Device model and OS release joined by "|".
    		return Build.MODEL + "|" + Build.VERSION.RELEASE;	
	}
	public static String getUID(Activity main)
	{
                return "AndroidId";
	}
		
	public static String getLocalMacAddress(Activity main){
		String mac="";
	try {
		WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		mac=info.getMacAddress();
		// Colons are stripped; a null or empty address falls back to the telephony device ID, and
		// on an exception the current value of mac is returned.
		if(mac!=null)
			mac=mac.replace(":", "");
		else{
			mac="";
		}
		if(mac.length()==0){
			TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
			mac= tm.getDeviceId();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
    return mac;
}
	public static boolean isWifiConnected(Context context) { 
	     ConnectivityManager connectivityManager = (ConnectivityManager) context
	       .getSystemService(Context.CONNECTIVITY_SERVICE); 
	     NetworkInfo wifiNetworkInfo = connectivityManager
	       .getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
	     // False when the device reports no Wi-Fi network info as well as when Wi-Fi is
	     // disconnected.
	     return wifiNetworkInfo != null && wifiNetworkInfo.isConnected(); 
	    }

	public static byte[] readFromFile(String file)
	{
		System.out.println("read file:" +file );
        byte[] bs;
		try
		{
			FileInputStream fis = new FileInputStream(file);
			// The buffer size comes from available(), and the loop repeats reads until every byte
			// of it is filled; any IOException makes the result null.
			int len = fis.available();
			bs= new byte[len];
			
				int index = 0;
				while(bs.length - index != 0)
				{
					int read = fis.read(bs, index, bs.length - index);
					index += read;
				}
				fis.close();
			return bs;
		} catch (IOException ex) {
			bs = null;
		}
		return bs;
	}

    public static void writeToFile(String path, byte[] data)
    {
        // A null payload writes an empty file; parent directories and the file are created first,
        // and errors are only printed.
        if(data == null)
            data = new byte[0];
        try
        {
            File f = new File(path);
            createPath(f);
            if(f.exists() == false)
            {
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    }
		

	public static void loadProperties(String name, HashMap<String, String> prop)
        {
          
		// A missing or unreadable file gives null, so the overload below only prints a message and
		// leaves prop unchanged.
		byte[] data = readFromFile(name);

		loadProperties(data, prop);
    }
    public static void loadProperties(byte[] data, HashMap<String,  String> prop)
	{
		if(data != null)
		{
			StringBuilder sttmp = null;
			ArrayList<StringBuilder> sts = new ArrayList<StringBuilder>();
			sttmp = new StringBuilder();
			// read in the default charset that saveProperties writes with
			String text = new String(data);
			for(int i = 0; i < text.length(); i ++)
			{
				char c = text.charAt(i);
				if(c == '\r')
                {
                    // A '\r' ends the line and skips the next character, assuming "\r\n":
                    // "a=1\r\nb=2" gives lines "a=1" and "b=2". Blank lines are kept, so they put
                    // an empty name with an empty value.
                    i++;
					sts.add(sttmp);
					sttmp = new StringBuilder();
                }else
                if(c == '\n')
                {
					sts.add(sttmp);
					sttmp = new StringBuilder();
                }
				else
				sttmp.append(c);
			}
			// Keeps a final line that has no line terminator.
			if(sttmp.length() != 0)
				sts.add(sttmp);

			int size = sts.size();
			for(int i = 0; i < size; i ++)
			{
				String st = sts.get(i).toString();
				String name = "";
				String value = "";
				boolean isName = true;

				int size1 = st.length();
				// Splits at the first '=' only: "k=a=b" gives name "k" and value "a=b", and a line
				// with no '=' gives the whole line as name with an empty value. Later duplicate
				// names overwrite earlier ones.
				for(int j = 0; j < size1; j ++)
				{
					char c = st.charAt(j);
					if(isName)
					{
						if(c == '=')
						{
							isName = false;
						}
						else
							name += c;
					}
					else
						value += c;
				}
				prop.put(name, value);
				
			}
		}
		else
                System.out.println("res File not found!");
	}
	public static boolean saveProperties(String name, HashMap<String, String> prop)
	{
		StringBuilder text = new StringBuilder();
		// Lines follow HashMap iteration order, and a key containing '=' or a value containing a
		// line break will not read back the same.
		for(Map.Entry<String, String> en : prop.entrySet())
		{
			text.append(en.getKey());
			text.append('=');
			text.append(en.getValue());
			text.append("\r\n");
		}
		writeToFile(name, text.toString().getBytes());
		// Returns true even when the write fails, because writeToFile only prints its errors.
		return true;
	}

	public static long getAvailaleSize()
	{
	    File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    // Integer division rounds down: 1000 blocks of 4096 bytes is 4,096,000 bytes, which gives
	    // 3 MiB.
	    return availableBlocks*blockSize/1024/1024 ;// MIB单位
	}
    /**
     * Carries showInput's arguments to the handler as msg.obj; its fields are public and mutable.
     */
    static public class ShowTextStruct
    {
        public ShowTextStruct(String text, int type, int maxLen) {
            this.text = text;
            this.type = type;
            this.maxLen = maxLen;
        }
        public String text;
        public int type;
        public int maxLen;
    }

}
