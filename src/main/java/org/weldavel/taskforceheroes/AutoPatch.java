/*
 * Runs a patch screen that gets the game data ready before starting PowerHeroes. onCreate reads
 * package details and starts InitAsync, whose background thread first lays down the base data:
 * Data.zip from the assets, the native library, and the OBB archive, which is checked by MD5 and
 * downloaded if needed. It then fetches Version.txt from the update server and downloads, verifies
 * and installs each file it lists. Results travel to the UI thread as publishProgress pairs of a
 * value and a numeric flag, which onProgressUpdate turns into text, bar changes, an error dialog
 * or the game launch. Marker files in the app's data folder decide whether the base setup is
 * redone, and the static buffer, digest and counters are shared by helpers that run one after
 * another on that one thread.
 */
package org.weldavel.taskforceheroes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.EncodingUtils;

public class AutoPatch extends Activity 
{
	/**
	 * Written to ver.txt after a full setup. A later start redoes the setup whenever the whole
	 * content of ver.txt differs from this string, so changing it forces the base data to be
	 * installed again.
	 */
	public static final String mVerNo = "1.0.12";
	
    //下载数据
    private ProgressBar mProgressBar1;
    private ProgressBar mProgressBar2;
    /**
     * Progress counters shared between the worker thread and onProgressUpdate. Bar 1 tracks copied
     * bytes or installed files, and bar 2 tracks downloaded bytes or unzip counts. Each
     * onProgressUpdate call reads the size fields as they stand at the moment it runs.
     */
    private static int mBar1Size = 0;
    private static int mBar1Cur = 0;
    private static int mBar2Size = 0;
    private static int mBar2Cur = 0;
    /**
     * Last status code handed to publishProgress: 0 sets the text, 1 and 3 reset a bar, 2 and 4
     * move a bar, 100 starts the game, and 200, 300 and 400 open an error dialog.
     */
    private static int mPrintFlag = 0;
    /**
     * One 102400-byte (10*1024*10) scratch buffer used by hashing, file copy, asset copy and
     * download alike, so those helpers must not run at the same time.
     */
    public static byte[] mBuffer = new byte[10*1024*10];
	private TextView mTextView;
	/**
	 * Base URL read from the first line of url.txt. File names are appended by plain
	 * concatenation, so the URL must end with the separator.
	 */
	private String mUpdateServerUrl = "";
	/**
	 * Subfolder named in Version.txt, stored with a trailing slash and placed after
	 * mUpdateServerUrl for patch downloads.
	 */
	private String mVerFolder = "";
	/**
	 * External folder that holds the game data. It always ends in a slash because it is built as
	 * root + mAssetPath and then saved to and reloaded from path.txt. Paths such as mRootPath +
	 * "url.txt" rely on that slash.
	 */
	private String mRootPath = "";
	private String mPlatform = "NG_EN";
	private String mAssetPath = "/PowerHeroes_EN/";
	private String mPackageName = "";
	private String mVersionName = "";
	private String mVersionCode = "";
  
  //与下载相关 用MD5来校验完整性
  protected static MessageDigest messagedigest = null;
  private ArrayList<UpdateFileEntry> mUpdateList = new ArrayList<UpdateFileEntry>(); 
  protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                               '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  
  static 
  {
    try 
    {
      messagedigest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException nsaex) 
    {
      System.err.println("初始化失败，MessageDigest不支持MD5Util。");
      nsaex.printStackTrace();
    }
  }
  
  /**
   * One line of Version.txt: the expected MD5, the file path (relative to the version folder on
   * the server and to mRootPath locally), and whether the copy in download/ has been verified.
   */
  private class UpdateFileEntry 
  {
	  public String MD5;
	  public String filePath;
	  public boolean checked;
  }
	
  
  /**
   * Index of the first unverified entry. IsAllFilesDownload sets it and CheckDownloadFiles reads
   * it to place bar 1.
   */
  private int checkNum = 0;
  
  /**
   * Free space, in megabytes, that external storage must exceed before setup begins.
   */
  private int mPackageSize = 180;
  
  /**
   * Path under the external storage root where the OBB archive is looked for.
   */
  private String mOBBPath = "";
  /**
   * Expected digest of the OBB archive. It is set during base setup and compared
   * case-insensitively.
   */
  private String mOBBMD5 = ""; 
  
  @Override
  protected void onResume() 
  {
	  super.onResume();
  }
  
  @Override
  protected void onPause() 
  {
	  super.onPause();
  }
  
//********************************************************************
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
	    
	  //设置显示画面
	  this.setContentView(R.layout.bgautopatch);
	  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	  mProgressBar1 = (ProgressBar) findViewById(R.id.bgprogressbarup);
	  mProgressBar2 = (ProgressBar) findViewById(R.id.bgprogressbardown);
	  mTextView = (TextView) findViewById(R.id.textViewInfo);
	  
	  mPackageName = getPackageName();
	  
	  mOBBPath = "/Android/obb/" + mPackageName + "/";
	  
	  try 
		{
		    PackageManager manager = getPackageManager();
		    PackageInfo pinfo;

			// The version code goes into the OBB file name, main.<versionCode>.<package>.obb. If
			// this lookup fails, the code stays empty and the name is built without it.
			pinfo = manager.getPackageInfo(mPackageName, PackageManager.GET_CONFIGURATIONS);
			mVersionName = pinfo.versionName;
			mVersionCode = String.valueOf(pinfo.versionCode);
		} 
	  catch (PackageManager.NameNotFoundException e) 
	  {
			e.printStackTrace();
	  }
	  
	  // All setup work happens on the AsyncTask's background thread. doInBackground ignores the
	  // string argument.
	  new InitAsync().execute("");
  }

  public void LoadGame()
  {
	//加载游戏
      Intent i = new Intent();
      // finish() removes the patch screen once the game activity has been started.
      i.setClass(this, PowerHeroes.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    	this.finish();
  }
    
  /**
   * Reads the whole stream as text with a newline after every line, so split("\n") gives the lines
   * back. Trailing empty lines vanish because split drops trailing empty strings. The stream is
   * always closed, and a read error returns whatever was read so far.
   */
  public static String convertStreamToString(InputStream is) 
  {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try 
		{
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line + "\n");
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				is.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
  }
  
  /**
   * Shows an error dialog that cannot be cancelled. Its only button closes this activity, which
   * ends the patch run without starting the game.
   */
  public void openSDErrDialog(String msg)
  {
	  AlertDialog.Builder ad = new AlertDialog.Builder(this); 
	
      ad.setTitle(getString(R.string.str_009));
      ad.setMessage(msg);
      ad.setCancelable(false);
      ad.setNegativeButton(getString(R.string.str_010), 
          new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int which)
              {
            	  finish();
              }
          }
      	);         
       
      ad.show();
  }

    /**
     * Hashes the file in mBuffer-sized chunks and returns 32 lowercase hex digits. Callers compare
     * with equalsIgnoreCase, so uppercase expected digests also match.
     */
    public static String getFileMD5String(File file) throws IOException 
    {
        InputStream fis;
        fis = new FileInputStream(file);
        int numRead = 0;
        messagedigest.reset();
        try
        {
          while ((numRead = fis.read(mBuffer)) > 0) 
          {
            messagedigest.update(mBuffer, 0, numRead);
          }
        }
        finally
        {
          fis.close();
        }
        return bufferToHex(messagedigest.digest());
      }

	  private static String bufferToHex(byte bytes[]) 
	  {
	    return bufferToHex(bytes, 0, bytes.length);
	  }
	
	  /**
	   * Appends two hex digits per byte for n bytes, starting at offset m. The buffer is sized to
	   * 2*n characters in advance.
	   */
	  private static String bufferToHex(byte bytes[], int m, int n) 
	  {
	    StringBuffer stringbuffer = new StringBuffer(2 * n);
	    int k = m + n;
	    for (int l = m; l < k; l++) 
	    {
	      appendHexPair(bytes[l], stringbuffer);
	    }
	    return stringbuffer.toString();
	  }
	
	  private static void appendHexPair(byte bt, StringBuffer stringbuffer) 
	  {
	    // Example with byte 0xA7 (-89 as a signed byte): bt & 0xf0 masks the sign-extended int to
	    // 0xA0, and shifting right by 4 gives 10, which is 'a'. bt & 0xf gives 7, so "a7" is
	    // appended.
	    char c0 = hexDigits[(bt & 0xf0) >> 4];
	    // 取字节中低 4 位的数字转换
	    char c1 = hexDigits[bt & 0xf];
	    stringbuffer.append(c0);
	    stringbuffer.append(c1);
	  }
	  
	  /**
	   * Returns false when there is no active network; otherwise returns that network's
	   * availability.
	   */
	  public boolean isNetworkConnected() 
	  {
		  // 网络连接判断
	      boolean conn = false;
	      
	      ConnectivityManager connectivityManager=(ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
	      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	      
	      if(networkInfo != null)
	      {
	    	  conn = networkInfo.isAvailable(); 
	      }
	      
	      return conn;
	  }
	  
	/**
	 * Free space on the external storage root in whole megabytes. For example, 51200 blocks of
	 * 4096 bytes is 209715200 bytes, which divides down to 200. getWriteAblePath compares this
	 * value with mPackageSize.
	 */
	public long getAvailableSizeInner()    
	{    
	    File path = Environment.getExternalStorageDirectory();   
	    StatFs stat = new StatFs(path.getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    return availableBlocks * blockSize/1024/1024;    
	}    
	    
	/**
	 * Same computation for the internal data partition.
	 */
	public long getAvailableSizeOut()    
	{    
	    File path = Environment.getDataDirectory();   
	    StatFs stat = new StatFs(path.getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    return availableBlocks * blockSize/1024/1024;    
	}    

	/**
	 * Copies one file byte for byte and creates the target's parent folders. A missing or
	 * unreadable source makes it return without touching the target. Copy errors are only logged,
	 * and callers get no result either way.
	 */
	public static void copyfile(File fromFile,File toFile,Boolean rewrite )  
	{

	    if(!fromFile.exists()||!fromFile.isFile())return;
	    
	    if(!fromFile.canRead())return;
	    
	    if(!toFile.getParentFile().exists())
	    {
	    	toFile.getParentFile().mkdirs();
	    }
	    
	    // With rewrite set, the old target is deleted first. Without it, FileOutputStream still
	    // truncates and overwrites the target.
	    if(toFile.exists() && rewrite )
	    {
	           try 
	           {
	        	   toFile.delete();

	           } 
	           catch (Exception e) 
	           {
	        	   Log.e("deletefile", e.getMessage());
	           }
	    }

	    try 
	    {
	        FileInputStream fosfrom = new FileInputStream(fromFile);

	        FileOutputStream fosto = new FileOutputStream(toFile);

	                
	        int read = 0;
	        while((read = fosfrom.read(mBuffer)) > 0)
	        {
       	    	
	   	    	fosto.write(mBuffer, 0, read);
	        }

	        fosfrom.close();
	        fosto.close();

	    } 
	    catch (Exception e) 
	    {
	        Log.e("readfile", e.getMessage());
	    }
	}  
	
  /**
   * The first back press returns false without reaching super.onKeyUp, so the default back
   * handling that would close this screen mid-patch does not run. Repeated key events fall through
   * to super.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) 
    {
      return false;
    } 
    else 
    {
      return super.onKeyUp(keyCode, event);
    }
  }

  /**
   * Background worker that runs setup and then the update, reporting through publishProgress. It
   * keeps no state of its own and works on the outer activity's fields.
   */
  class InitAsync extends AsyncTask<String, String, String>
  {
  	@Override
  	protected void onPreExecute() 
  	{
  		mProgressBar2.setProgress(0);
  	}
  	
  	@Override
  	protected String doInBackground(String... aurl) 
  	{
  			// UpdateData runs only if InitializeData succeeded. The game starts only when both
  			// return true; on the failure paths an error flag is published instead.
  			if(InitializeData() && UpdateData())
  			{
  				mPrintFlag = 100;
  	    		publishProgress("", "" + mPrintFlag);
  			}
			return null;
  	}
  	
  	@Override
  	protected void onProgressUpdate(String... progress) 
  	{     		
  		// The flag travels with its update: mPrintFlag may have moved on before this runs.
  		int printFlag = Integer.parseInt(progress[1]);
  		if(printFlag == 0)
  		{
  			mTextView.setText(progress[0]);
  		}
  		else if(printFlag == 1)
  		{
  			mProgressBar1.setMax(mBar1Size);
  			mProgressBar1.setProgress(0);
  		}
  		else if(printFlag == 2)
  		{
  			// If the value is not a number, the bar is filled to its maximum.
  			int dProgress = mBar1Size;
  			
  			try
  			{
	  			mProgressBar1.setMax(mBar1Size);
	  			dProgress = Integer.parseInt(progress[0]);
  			}
  			catch(java.lang.NumberFormatException e)
  			{
  				e.printStackTrace();
  			}
  			
  			mProgressBar1.setProgress(dProgress);
  		}
  		else if(printFlag == 3)
  		{
  			mProgressBar2.setMax(mBar2Size);
  			mProgressBar2.setProgress(0);
  		}
  		else if(printFlag == 4)
  		{
  			try
  			{
  				mProgressBar2.setMax(mBar2Size);
	  			int dProgress = Integer.parseInt(progress[0]);
	  			mProgressBar2.setProgress(dProgress);
  			}
  			catch(java.lang.NumberFormatException e)
  			{
  				e.printStackTrace();
  			}
  		}
  		else if(printFlag == 100)
  		{
  			// Flag 100 is published once, after both phases have succeeded.
  			LoadGame();
  		}
  		else if(printFlag == 200)
  		{
  			// 200: external storage is not mounted (reported by getWriteAblePath).
  			openSDErrDialog(getString(R.string.str_001));
  		}
  		else if(printFlag == 300)
  		{
  			// 300: storage is mounted but has too little free space, or an I/O error occurred
  			// during base setup.
  			openSDErrDialog(getString(R.string.str_002));
  		}
  		else if(printFlag == 400)
  		{
  			// 400: there is no network, or the download retries were used up.
  			openSDErrDialog(getString(R.string.str_003));
  		}
  	}
  	
	/**
	 * Resolves string resources through the outer activity so the worker can build its status
	 * text.
	 */
	private String getString(int id)
	{
		return AutoPatch.this.getResources().getString(id);
	}
  	
  	/**
  	 * Decides whether the base data must be installed again. need_init is set by any of: ver.txt
  	 * not matching mVerNo, an empty path.txt, a missing url.txt under the saved root, a missing
  	 * bgplatform.txt, or a missing libgame.so in the app's data folder. On failure it publishes an
  	 * error flag and returns false; it returns true when setup is done and the network is up.
  	 */
  	private boolean InitializeData()
  	{
  		mPrintFlag = 0;
		publishProgress(getString(R.string.str_004), "" + mPrintFlag);
		boolean bInitOK = true;
		boolean need_init = false;
		try 
		{
			//检查Data确保版本正确
			File verFile = new File("/data/data/" + mPackageName + "/ver.txt");
			if(!verFile.exists())
			{
				need_init = true;
			}
			else
			{
				InputStream is = new FileInputStream(verFile);     
				// Reads the whole file in one call sized by available(). The content must equal
				// mVerNo exactly, with no trailing newline, matching the way it is written below.
				byte[] buffer = new byte[is.available()];
		        is.read(buffer);                                       
		        is.close();
		        String file_content = EncodingUtils.getString(buffer,"UTF-8");
				if(!file_content.equals(mVerNo))
				{
					need_init = true;
				}
			}
			
			// Empty when path.txt is missing or unreadable, which also forces setup.
			mRootPath = readStringFromFile("/data/data/" + mPackageName + "/path.txt");
			if(mRootPath.equals(""))
			{
				need_init = true;
			}
			else
			{
				File inurl = new File(mRootPath + "/url.txt");            
				if(!inurl.exists())
				{
					need_init = true;
				}
				
				File file = new File("/data/data/" + mPackageName + "/bgplatform.txt");            
				if(!file.exists())
				{
					need_init = true;
				}
			}
			
			File outlib = new File("/data/data/" + mPackageName + "/libgame.so");            
			if(!outlib.exists())
			{
				need_init = true;
			}
			
			if(need_init)
			{
				// getWriteAblePath also publishes flag 200 or 300 when it fails, so a dialog is
				// already on its way when this returns false.
				String strRootPath = getWriteAblePath();
				if(strRootPath.equals(""))
				{
					return false;
				}
				
				mRootPath = strRootPath + mAssetPath;
					
				if(mRootPath.equals(""))
				{
					return false;
				}
				
				File fileRename = new File(mRootPath);
				// An existing data folder is moved aside to a fresh _DELETE<millis> name rather
				// than deleted. The rename is retried with a new timestamp until it succeeds, so
				// the new data unpacks where no folder exists.
				if(fileRename.exists())
				{
					Boolean bRst = false;
					while(!bRst)
					{
						String newPath = strRootPath + "/_DELETE" + System.currentTimeMillis() + "/";
						File fileRenameTo = new File(newPath);
						bRst = fileRename.renameTo(fileRenameTo);						
					}
				}
				
				// Copies Data.zip from the APK assets to mRootPath, with byte progress on bar 1,
				// then unpacks it in place.
				copyToSDCard("","Data.zip");	

				mPrintFlag = 0;
				publishProgress(getString(R.string.str_005), "" + mPrintFlag);
		        try 
		        {
		        	mBar2Cur = 0;
		        	// UnZipFolder advances bar 2 by 10 for every ten files, so this maximum of
		        	// 1800 is reached after 1800 extracted files.
		        	mBar2Size = 180*10; 
		        	// Unzip errors are printed and setup carries on.
		        	UnZipFolder(mRootPath + "Data.zip", mRootPath);
		        } 
		        catch (Exception e) 
		        {
					e.printStackTrace();
		        }
		        
				File inlib = new File(mRootPath + "libgame.so");            
				// Copies the native library unpacked from Data.zip into the app's private data
				// folder, where the marker check above looks for it.
				copyfile(inlib,outlib,true);
				
				// path.txt records the chosen root, so later starts skip setup and read data from
				// the same place.
				writeStringToFile(mRootPath, "/data/data/" + mPackageName + "/path.txt");
				writeStringToFile(mPlatform, "/data/data/" + mPackageName + "/bgplatform.txt");	
				
				// The archive and the extracted copy of the library are removed from external
				// storage once they have been used.
				deleteFile(new File(mRootPath + "Data.zip"));
				deleteFile(new File(mRootPath + "libgame.so"));		

				//读入游戏的更新服务器路径
				File urlFile = new File(mRootPath + "url.txt");          

				InputStream is = new FileInputStream(urlFile);     
				String urlinfo = convertStreamToString(is);
				
				// Only the first line of url.txt is used as the server URL.
				String[] lines = urlinfo.split("\n");
				
				mUpdateServerUrl = lines[0];
				
				mOBBMD5 = "C9E4A37AC44CB1C4726479E7A52CBAF8";
		        
				//检查OBB包
				String obbFileName = "main." + mVersionCode + "." + mPackageName + ".obb";
				String obbFilePath = Environment.getExternalStorageDirectory() 
						+ mOBBPath + obbFileName;
							
				File obbFile = new File(obbFilePath);
				
				// An existing OBB counts only when its MD5 matches; a mismatch leads to a fresh
				// download.
				boolean obbExisted = obbFile.exists() && getFileMD5String(obbFile).equalsIgnoreCase(mOBBMD5);
				
				if(!obbExisted)
				{
				    // three tries, then the network text; ver.txt stays unwritten, so the next start tries again
				    int tries = 0;
				    // Trace: each failed check with tries at 0, 1 and 2 downloads again, so up to
				    // three downloads happen. The fourth failed check sees tries == 3 and
				    // publishes 400.
				    while(!CheckOBBDownload())
				    {
				    	if(tries++ == 3)
				    	{
				    		mPrintFlag = 400;
				    		publishProgress("", "" + mPrintFlag);
				    		return false;
				    	}
						mPrintFlag = 0;
						publishProgress(getString(R.string.str_007), "" + mPrintFlag);
						DownLoadFile(mUpdateServerUrl, obbFileName);
				    }
				    
				    String dlObbFilePath = mRootPath + "download/" + obbFileName;  
				    
				    
					mPrintFlag = 0;
					publishProgress(getString(R.string.str_005), "" + mPrintFlag);
			        try 
			        {
			        	mBar2Cur = 0;
			        	mBar2Size = 180*10; 
			        	UnZipFolder(dlObbFilePath, mRootPath);
			        } 
			        catch (Exception e) 
			        {
						e.printStackTrace();
			        }
			        
			        // The downloaded archive is deleted after unpacking. An OBB found in the
			        // standard location is left in place.
			        deleteFile(new File(dlObbFilePath));
				}
				else
				{
					// A valid OBB in the standard location is unpacked directly from there.
					mPrintFlag = 0;
					publishProgress(getString(R.string.str_005), "" + mPrintFlag);
			        try 
			        {
			        	mBar2Cur = 0;
			        	mBar2Size = 180*10; 
			        	UnZipFolder(obbFilePath, mRootPath);
			        } 
			        catch (Exception e) 
			        {
						e.printStackTrace();
			        }
				}
				
				// Writing ver.txt is the last step of setup, so an interruption anywhere above
				// makes the next launch repeat the whole setup.
				if(!verFile.getParentFile().exists())
				{
					verFile.getParentFile().mkdirs();
				}
				FileOutputStream fosto = new FileOutputStream(verFile);   
		        byte[] buff = mVerNo.getBytes();
		        fosto.write(buff, 0, mVerNo.length());
		        fosto.close();
		        
		        mBar1Cur++;
				mPrintFlag = 2;
				publishProgress("" + mBar1Cur, "" + mPrintFlag);
			}	
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			mPrintFlag = 300;
			publishProgress("", "" + mPrintFlag);
			return false;
		}
		
		// Whether or not setup ran, the server URL is read again from url.txt under mRootPath. If
		// the file is missing, the previous value stays, which may be empty.
		File urlFile = new File(mRootPath + "url.txt");            

		try 
		{
			InputStream	is = new FileInputStream(urlFile);
	
			String urlinfo = convertStreamToString(is);
			
			String[] lines = urlinfo.split("\n");
					
			mUpdateServerUrl = lines[0];
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// With no active network the method stops here with flag 400, even when no setup was
		// needed.
		if(!isNetworkConnected())
		{
			mPrintFlag = 400;
    		publishProgress("", "" + mPrintFlag);
			bInitOK = false;
		}	
		
		return bInitOK;
  	}
  	
  	/**
  	 * Downloads Version.txt into download/. If no installed copy exists, or the new one differs
  	 * from it by MD5, the method parses it into mUpdateList, then downloads, verifies and installs
  	 * every listed file. It finally copies the new Version.txt over the installed one, so an
  	 * interrupted install compares unequal next time and runs again. It returns false only when
  	 * the download retries run out.
  	 */
  	private boolean UpdateData()
  	{
			//检测更新(读版本文件)
			mPrintFlag = 0;
			publishProgress(getString(R.string.str_006), "" + mPrintFlag);
			
			//先下载版本文件到download目录
			String verFileName = "Version.txt";    			
			
			DownLoadFile(mUpdateServerUrl, verFileName);    			

			String assetsPath = mRootPath;
			
			File curVerFile = new File(assetsPath + verFileName);
			//检测下载目录里是否有完整的版本文件
			File newVerFile = new File(assetsPath + "download/" + verFileName);  
			
			String curVerFileMD5 = "";
			String newVerFileMD5 = "";
			float oldPatchSize = 0.0f;

			try 
			{
				if(curVerFile.exists())
				{
					curVerFileMD5 = getFileMD5String(curVerFile);
				}
				
				if(newVerFile.exists())
				{
					newVerFileMD5 = getFileMD5String(newVerFile);
				}

	    		// An equal digest means nothing changed, and the list stays empty. If the new file
	    		// failed to download, opening it throws, the catch leaves the list empty, and the
	    		// method still returns true.
	    		if(curVerFileMD5.equals("") || !curVerFileMD5.equalsIgnoreCase(newVerFileMD5))
				{		
					InputStream is = new FileInputStream(newVerFile);     
		    		String[] lines = convertStreamToString(is).split("\n");
		    		
		    		if(lines.length >= 5)
		    		{
		    			String[] tmp = lines[0].split("\t");
		    			mVerFolder = tmp[1] + "/";
		    			tmp = lines[1].split("\t");
		    			oldPatchSize = Float.parseFloat(tmp[1]);
		    			
		    			int updateFileCount = lines.length - 4; 
		        		for(int i = 0; i < updateFileCount; i++)
		        		{    		    			
		        			tmp = lines[i+4].split("\t");
		        			
		        			UpdateFileEntry entry = new UpdateFileEntry();
		        			entry.MD5 = tmp[0];	
		        			entry.filePath = tmp[1];
		        			entry.checked = false;
		        			
		        			mUpdateList.add(entry);	
		        		}	    			
		    		}	    		
		    		
		    		is.close();
				}			
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			mBar1Size = mUpdateList.size();
			mBar1Cur = 0;
			
			if(mBar1Size > 0)
			{
				// The size shown leaves out files already in download/ with the right MD5. For
				// example, 12.5 MB listed, minus a verified 2 MB file, shows 10.5M.
				float newPatchSize = ReCalculatePatchSize(oldPatchSize);
				
				mPrintFlag = 0;
				DecimalFormat df = new DecimalFormat();       
				df.setMaximumFractionDigits(2);  
				publishProgress(getString(R.string.str_007) + "(" + df.format(newPatchSize) +"M)...", "" + mPrintFlag);

				// three tries for each listed file, counted together, then the network text; Version.txt stays old, so the next start tries again
				int tries = 0;
				// Trace with 2 entries: the limit is 6, so CheckDownloadFiles runs for tries 0
				// through 6, which is seven passes, and the check at tries 7 publishes 400. Each
				// pass downloads at most one file.
				while (!IsAllFilesDownload())
				{
					if(tries++ > 3 * mUpdateList.size())
					{
						mPrintFlag = 400;
						publishProgress("", "" + mPrintFlag);
						return false;
					}
					CheckDownloadFiles();
				} 
				
				mPrintFlag = 0;
				publishProgress(getString(R.string.str_008), "" + mPrintFlag);
				
				
				mBar1Size = mUpdateList.size();
				mBar1Cur = 0;

				// Installs the verified files from download/ into mRootPath, overwriting old
				// copies. Bar 1 counts installed files.
				for (UpdateFileEntry entry : mUpdateList) 
				{
					String fromFile = mRootPath + "download/" + entry.filePath;
					
					// libgame.zip is unpacked inside download/, and the libgame.so taken from it
					// replaces the library in the app's data folder. With bar 2 sized 1, each
					// unzip step of 10 runs past that maximum.
					if(entry.filePath.equalsIgnoreCase("libgame.zip"))
					{
				        try 
				        {
				        	mBar2Cur = 0;
				        	mBar2Size = 1; 
				        	UnZipFolder(fromFile, mRootPath + "download/");
				        } 
				        catch (Exception e) 
				        {
							e.printStackTrace();
				        }
				        
				        fromFile = mRootPath + "download/libgame.so";
				        String toFile = "/data/data/" + mPackageName + "/libgame.so";
				        copyfile(new File(fromFile),new File(toFile),true);
					}
					else
					{
						String toFile = mRootPath + entry.filePath;
						copyfile(new File(fromFile),new File(toFile),true);
					}
					
					mBar1Cur = mBar1Cur + 1;
					mPrintFlag = 2;
					publishProgress("" + mBar1Cur, "" + mPrintFlag);
				}				
			}
			
			//更新版本文件
			copyfile(newVerFile,curVerFile,true);
			return true;
  	}	
  	
  	/**
  	 * Starts from the size stated in Version.txt and subtracts the size in megabytes of each entry
  	 * whose copy in download/ already matches its MD5. If hashing fails, that entry stays counted.
  	 */
  	private float ReCalculatePatchSize(float oldSize)
  	{
  		float newSize = oldSize;
  		
  		for (UpdateFileEntry entry : mUpdateList) 
  		{
  			try
  			{
				File dlFile = new File(mRootPath + "download/" + entry.filePath);
				String dlFileMD5 = "";
				
				if(dlFile.exists())
				{
					dlFileMD5 = getFileMD5String(dlFile);
				}
				
				if(!dlFileMD5.equals("") && dlFileMD5.equalsIgnoreCase(entry.MD5))
				{
					newSize -= GetFileSize(dlFile);
				}
  			}
          	catch (Exception e) 
          	{
				e.printStackTrace();
          	}
  		}
  		
  		return newSize;
  	}
  	
  	/**
  	 * Returns megabytes as a float, using available() on a freshly opened file stream as the byte
  	 * length. For example, 1572864 bytes gives 1.5; a missing file gives 0.
  	 */
  	private float GetFileSize(File f)throws Exception
  	{  
  	  long s= 0;  
  	  
  	  if (f.exists()) 
  	  {  
  	    FileInputStream fis = new FileInputStream(f);
  	    s= fis.available();
  	    fis.close();
  	  }
  	  
  	  return s/(1024f*1024f);
  	} 
  	
  	/**
  	 * Fetches urlpath + filepath into mRootPath/download/filepath, replacing any old copy. Bar 2
  	 * counts bytes against the reported content length, which HttpURLConnection gives as -1 when
  	 * it is unknown. Every error is only printed, so callers judge success by checking the file's
  	 * MD5 afterwards.
  	 */
  	private void DownLoadFile(String urlpath, String filepath)
  	{    		
  		try
  		{
				URL url;
				HttpURLConnection connection;
				url = new URL(urlpath.concat(filepath));
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(20000);//连接超时：20秒     
				connection.setReadTimeout(20000); //读取超时：20秒     
				
				mBar2Cur = 0;
				mBar2Size = connection.getContentLength();
				
				InputStream inputstream = connection.getInputStream();	
				
				File outfile = new File(mRootPath + "download/" + filepath);
				
				// Deleting the old copy, or creating the parent folders, lets the output stream
				// open. A partial file left by a failed transfer stays behind and simply fails the
				// MD5 check.
				if(outfile.exists())
				{
					outfile.delete();
				}
				else
				{
					outfile.getParentFile().mkdirs();		
				}
				
				FileOutputStream outstream = new FileOutputStream(outfile);

				while (true)
				{
					int len = inputstream.read(mBuffer);			
					if (len > 0) 
					{
						outstream.write(mBuffer, 0, len);
						
						mBar2Cur = mBar2Cur + len;
						mPrintFlag = 4;
			    		publishProgress("" + mBar2Cur, "" + mPrintFlag);
					} 
					else 
					{
						break;
					}
				}
				
				inputstream.close();
				outstream.close();
  		}		
  		catch (Exception e) 
  		{
  			e.printStackTrace();
  		}
  	}
	
	/**
	 * True only when the downloaded OBB exists and matches mOBBMD5. Any hashing error counts as
	 * not downloaded.
	 */
	private boolean CheckOBBDownload() 
	{
		String obbFileName = "main." + mVersionCode + "." + mPackageName + ".obb";
		String dlObbFilePath = mRootPath + "download/" + obbFileName;
						
		File dlObbFile = new File(dlObbFilePath);
		
		try 
		{
			if(dlObbFile.exists())
			{
				if(getFileMD5String(dlObbFile).equalsIgnoreCase(mOBBMD5))
				{
					return true;
				}
			}
		} 
	  	catch (Exception e) 
	  	{
	  		e.printStackTrace();
	  	}
		  	
	  	return false;
	}
	
	/**
	 * Walks the list in order and marks each entry whose copy in download/ matches its MD5 as
	 * checked. At the first mismatch it downloads that file and stops, so each call downloads at
	 * most one file. It relies on IsAllFilesDownload having just set checkNum.
	 */
	private void CheckDownloadFiles() 
	{
		for (UpdateFileEntry entry : mUpdateList) 
		{
	      	try 
	      	{
				File dlFile = new File(mRootPath + "download/" + entry.filePath);
				String dlFileMD5 = "";
				
				if(dlFile.exists())
				{
					dlFileMD5 = getFileMD5String(dlFile);
				}
				
				if(!dlFileMD5.equals("") && dlFileMD5.equalsIgnoreCase(entry.MD5))
				{
					// Bar 1 shows the index of the first unverified entry from the last
					// IsAllFilesDownload call, not the count verified in this pass.
					mBar1Cur = checkNum;
					mPrintFlag = 2;
		    		publishProgress("" + mBar1Cur, "" + mPrintFlag);
		    		entry.checked = true;
				}
				else
				{
					DownLoadFile(mUpdateServerUrl.concat(mVerFolder), entry.filePath);
					break;
				}
			} 
	      	catch (Exception e) 
	      	{
				e.printStackTrace();
	      	}
		}	
	}
	
	/**
	 * Returns true when every entry is checked; otherwise stores the first unchecked index in
	 * checkNum. An empty list counts as all downloaded.
	 */
	private boolean IsAllFilesDownload() 
	{
		int i = 0;
		
		for (UpdateFileEntry entry : mUpdateList) 
		{
			if(!entry.checked)
			{
				checkNum = i;

				return false;
			}
			
			i = i + 1;
		}	
		
		return true;
	}
	
    /**
     * Returns the external storage root when it is mounted and has more than mPackageSize MB free.
     * Otherwise it publishes 200 (not mounted) or 300 (too little space) and returns an empty
     * string.
     */
    public String getWriteAblePath()
    {
    	String path = "";
        boolean bCanGetSDCard = false;
        boolean bCanInit = false;
        
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED))  
        {  
        	bCanGetSDCard = true;
            path = "" + Environment.getExternalStorageDirectory(); 
            
            long availableSize = getAvailableSizeInner();
            
            if(availableSize > mPackageSize)
            {
        		bCanInit = true;
            }
        }
        if(!bCanInit) 
        {
        	if(!bCanGetSDCard)
        	{
        		mPrintFlag = 200;
        		publishProgress("", "" + mPrintFlag);
        	}
        	else
        	{
        		mPrintFlag = 300;
        		publishProgress("", "" + mPrintFlag);
        	}

        	path = "";
        }
    	
    	return path;
    }	  
  
	/**
	 * Deletes a file, or a folder tree depth-first, because a folder must be empty before delete()
	 * can remove it. A null listing is treated as empty.
	 */
	public void deleteFile(File file) 
	{
		if (file.exists()) 
		{ 
			if (file.isFile()) 
			{
				file.delete();
			} 
			else if (file.isDirectory()) 
			{ 
				File[] childFile = file.listFiles();
				if (childFile == null || childFile.length == 0) 
				{
					file.delete();
					return;
				}
				for (File f : childFile) 
				{
					deleteFile(f);
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Overwrites the file with the text and creates parent folders as needed. Exceptions propagate
	 * to the caller.
	 */
	public void writeStringToFile(String text, String filename) throws IOException
	{
		  File pathFile = new File(filename);
		  
		  if(!pathFile.getParentFile().exists())
		  {
			  pathFile.getParentFile().mkdirs();
		  }
		  
		  FileOutputStream fosto = new FileOutputStream(filename);   
      byte[] buff = text.getBytes();
      fosto.write(buff, 0, text.length());
      fosto.close();      
	}
	
	/**
	 * Returns the whole file as UTF-8 text, or an empty string when the file is missing or reading
	 * fails. All exceptions are caught here, even though the method declares IOException.
	 */
	public String readStringFromFile(String fileName) throws IOException
	{
		String str = "";
        try 
        {  
            File file = new File(fileName);  
            if (file.exists()) {  
                InputStream is = new FileInputStream(file);  
                int length = is.available();  
                byte[] buffer = new byte[length];  
                is.read(buffer);                                       
                is.close();
                str = EncodingUtils.getString(buffer,"UTF-8");  
            }  
        } 
        catch (Exception e) 
        {  
            e.printStackTrace();  
            str = "";  
        }
        
        if(str == null)
        {
            str = "";  
        }
        
        return str;
	}
	
	/**
	 * Copies an APK asset (rootpath/filename, or just filename when rootpath is empty) to the same
	 * relative path under mRootPath. Bar 1 shows bytes copied, with available() as the total. Any
	 * existing target is deleted first, errors are printed, and the in, out and fileDescriptor
	 * handles are closed in finally.
	 */
	public void copyToSDCard(String rootpath, 
    		String filename)
	{
	    BufferedInputStream in = null;  
	    BufferedOutputStream out = null;  
	    AssetFileDescriptor fileDescriptor = null;
	    
	    try   
	    {  
	    	    String filefullpath;
	    	    
	    	    if(rootpath.equals(""))
	    	    {
	    			fileDescriptor = getAssets()
	    				  .openFd(filename);				
	    			filefullpath = mRootPath + filename;
	    	    }
	    	    else
	    	    {
	    			fileDescriptor = getAssets()
	    				  .openFd(rootpath + "/" + filename);	    	    	
	    			filefullpath = mRootPath + rootpath + "/" + filename;
	    	    }
	    	    
			File file = new File(filefullpath);
			
			if(file.exists()) 
			{
				file.delete();
			} 
			else if (!file.getParentFile().exists()) 
			{
				System.out.println("目标文件所在目录不存在，准备创建它！");
				if (!file.getParentFile().mkdirs()) 
				{
					System.out.println("创建目标文件所在目录失败！");
				}
			} 
			
	        in = new BufferedInputStream(fileDescriptor.createInputStream(),
	                10240);  
	        
	        // Copying goes ahead only if a new empty file could be created.
	        boolean isOK = file.createNewFile();
	          
	        if (null != in && isOK)   
	        {  
	            out = new BufferedOutputStream(new FileOutputStream(filefullpath),  
	                    10240);  
	            
				mBar1Size = in.available();
				mBar1Cur = 0;
				
				while (true)
				{
					int read = in.read(mBuffer);			
					
					if (read > 0) 
					{
						out.write(mBuffer, 0, read);
						mBar1Cur = mBar1Cur + read;
						mPrintFlag = 2;
			    		publishProgress("" + mBar1Cur, "" + mPrintFlag);
					} 
					else 
					{
						break;
					}
				}	            
	        }  
	    }   
	    catch (Exception e)   
	    {  
	        e.printStackTrace();  
	    }   
	    finally   
	    {  
	        try   
	        {  
	            if (null != out)  
	            {  
	                out.close();  
	            }  
	  
	            if (null != in)   
	            {  
	                in.close();  
	            }  
	            
	            if(null != fileDescriptor)
	            {
	            	fileDescriptor.close();
	            }
	        }   
	        catch (IOException e)   
	        {  
	            e.printStackTrace();  
	        }   
	    }  
	} 		
	
	/**
	 * Extracts every entry into outPathString, creating folders for directory entries. Bar 2 moves
	 * up by 10 after each ten files, so 25 files give updates at 10 and 20 and the last 5 add
	 * nothing. A bad entry or an I/O error throws out of the method, and files already written
	 * stay in place.
	 */
	public void UnZipFolder(String zipFileString, String outPathString) throws Exception 
	{ 
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString)); 

		ZipEntry zipEntry;
		
		int fileCnt = 0;

		while ((zipEntry = inZip.getNextEntry()) != null) 
		{
			String szName = zipEntry.getName();

			// Directory names end in a slash, which is cut off before the name is resolved.
			if (zipEntry.isDirectory()) 
			{
				//获取部件的文件夹名
				szName = szName.substring(0, szName.length() - 1);
				File folder = resolveZipEntry(outPathString, szName);
				folder.mkdirs();
			} 
			else 
			{
				fileCnt++;
				
				File file = resolveZipEntry(outPathString, szName);
				file.createNewFile();
				// 获取文件的输出流
				FileOutputStream out = new FileOutputStream(file);
				int len;
				byte[] buffer = new byte[10240];
				// 读取（字节）字节到缓冲区
				while ((len = inZip.read(buffer)) != -1) 
				{
					// 从缓冲区（0）位置写入（字节）字节
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
				
				if(fileCnt >= 10)
				{
					fileCnt = 0;
					mBar2Cur = mBar2Cur + 10; 
					mPrintFlag = 4;
		    		publishProgress("" + mBar2Cur, "" + mPrintFlag);
				}
			}
		}
		inZip.close();
	}	
	
	/**
	 * Joins the entry name to the output folder and compares canonical paths. A name like ../x
	 * that resolves outside the folder raises IOException, which ends UnZipFolder. The folder
	 * itself and anything below it are accepted.
	 */
	private File resolveZipEntry(String outPathString, String szName) throws IOException
	{
		File target = new File(outPathString + File.separator + szName);
		String basePath = new File(outPathString).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
		{
			throw new IOException("Zip entry outside target directory: " + szName);
		}
		return target;
	}
  }
	
}
