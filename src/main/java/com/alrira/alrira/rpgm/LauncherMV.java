/*
 * Launcher activity that, once storage permission is settled, unpacks the game files stored under
 * the APK's assets folder into the app's external files directory and then starts NWJSActivity
 * with fixed settings that point at that copy. A marker file in the same directory records a
 * finished extraction, so later launches go straight to the game. Extraction runs on a worker
 * thread and reports each entry through mHandler to the loading TextView. Only after success, back
 * on the main thread, is the marker written and the game started.
 */
package com.alrira.alrira.rpgm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.MelmeTra.Fummy.activities.NWJSActivity;
import com.iKelvin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LauncherMV extends Activity {

	public static final String CONF_FILE_NAME = "mkxp.conf";
	public static String RGA_PATH = "";
	public static String RTP_PATH = "";
	public static Integer btnOpacity = 100;
	public static Float btnScale = 1f;
	private static final String TAG = "Launcher";
	public static String GAME_FOLDER;
	public static String CONF_FILE;
	// 版本ext
	private static String rgssExt = "";
	private static String rpgStr = "";
	private final String sRPGXP = "RPGXP";
	private final String sRPGVX = "RPGVX";
	private final String sRPGVXACE = "RPGVXACE";
	// 默认的游戏类型
	private String currentPlatform = sRPGVXACE;
	/**
	 * Built during instance construction on the main thread, so Runnables posted from the
	 * extraction thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set in onCreate; postMessage writes progress and error text into it.
	 */
	private TextView loading;
	private Boolean smoothScaling = true;
	private Boolean vsync = true;
	private Boolean frameSkip = false;
	private Boolean solidFonts = false;
	private String forcedDim = "";
	private Boolean pathCache = true;
	private static String[] PERMISSIONS_STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Request code checked again in onRequestPermissionsResult.
	 */
	private static int REQUEST_PERMISSION_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launcher);
		loading = findViewById(R.id.loading);
		// Extraction starts only from checkPermission or from the permission callback.
		checkPermission();
	}

	private void postMessage(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loading.setText(msg);
			}
		});
	}

	/**
	 * 启动并判断是否需要解压
	 */
	private void startTransform() {
		// Presence of the marker file means an earlier run finished extracting.
		if (isInstalled()) {
			jump();
		}
		else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// copyAssets catches every exception and reports it, so this thread ends
					// normally either way.
					boolean result = copyAssets();
					// On failure the marker stays absent and the error text from copyAssets stays
					// on screen, so the next launch extracts again.
					if (result)
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The marker is written before launching, so any later start skips
								// extraction.
								markInstalled();
								jump();
							}
						});
				}
			}).start();
		}
	}

	/**
	 * Unpacks RTP100.zip, found in the assets folder under the external files directory, into that
	 * external files directory itself, one entry at a time, and throws on any entry whose path
	 * would land outside it.
	 */
	private void extractRTP100() throws IOException {
		// Open the zipfile
		File rtpFile = new File(getExternalFilesDir("") + File.separator + "assets" + File.separator + "RTP100.zip");
		ZipFile sourceZipFile = new ZipFile(rtpFile);

		// Loop through every item on the zipfile
		Enumeration<? extends ZipEntry> e = sourceZipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry ze = e.nextElement();
			String currentEntry = ze.getName();
			Log.e(TAG, "currentEntry name is " + currentEntry);
			postMessage("开始释放资源：" + currentEntry);
			File baseDir = new File(getExternalFilesDir("").getAbsolutePath());
			File destFile = new File(baseDir, currentEntry);
			// A name such as ../x resolves outside baseDir and is rejected here.
			if (!isInsideDir(baseDir, destFile)) {
				throw new ZipException("Entry is outside of the target dir: " + currentEntry);
			}

			// Create the parent directory structure if needed
			destFile.getParentFile().mkdirs();

			if (!ze.isDirectory()) {
				BufferedInputStream is = new BufferedInputStream(sourceZipFile.getInputStream(ze));
				int currentByte;
				// establish buffer for writing file
				// 1024*1024 byte=1MB
				byte data[] = new byte[1024 * 1024];

				// write the current file to disk
				FileOutputStream fos = new FileOutputStream(destFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, 1024 * 1024);

				// read and write until last byte is encountered
				while ((currentByte = is.read(data, 0, 1024 * 1024)) != -1) {
					dest.write(data, 0, currentByte);
				}
				dest.flush();
				dest.close();
				is.close();
			}
		}
	}

	/**
	 * 跳转启动
	 */
	private void jump() {
		// Launches the MV game; jumprpgmvxace is not called from here.
		jumprpgmv();
	}

	/**
	 * 运行vxace游戏
	 */
	private void jumprpgmvxace() {
		// Implicit intent resolved only by its action string; if no installed activity handles
		// that action, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent();
		/*这里的action就是要跳转的路径*/
		intent.setAction("com.alrira.alrira.rpgmvxace.MainActivity");
		intent.putExtra("aKeyCode", KeyEvent.KEYCODE_A);
		intent.putExtra("fontScale", "0.7");
		intent.putExtra("cheats", true);
		intent.putExtra("zKeyCode", KeyEvent.KEYCODE_Z);
		intent.putExtra("pokeinput", false);
		intent.putExtra("useRuby18", true);
		intent.putExtra("xKeyCode", KeyEvent.KEYCODE_X);
		intent.putExtra("bKeyCode", KeyEvent.KEYCODE_B);
		intent.putExtra("yKeyCode", KeyEvent.KEYCODE_Y);
		intent.putExtra("cKeyCode", KeyEvent.KEYCODE_C);
		intent.putExtra("btnOpacity", 100);
		intent.putExtra("btnScale", 100);
		intent.putExtra("pokefix", true);
		intent.putExtra("type", "rpgmvxace");
		intent.putExtra("pathCache", true);
		//设置game 路径
		intent.putExtra("rgaPath", getExternalFilesDir("").getAbsolutePath() + File.separator + "assets");
		intent.putExtra("id", "");
		intent.putExtra("execFile", "Game.exe");
		intent.putExtra("inori", true);
		intent.putExtra("vsync", true);
		intent.putExtra("smoothScaling", true);
		intent.putExtra("frameSkip", false);
		intent.putExtra("solidFonts", false);
		intent.putExtra("flingArea", 1.0);
		//固定分辨率
		intent.putExtra("forcedDim", "640x480");

		SharedPreferences.Editor edit = this.getPreferences(Context.MODE_PRIVATE).edit();
		// With action "com.alrira.alrira.rpgmvxace.MainActivity" the trimmed name ends in
		// "rpgmvxace", so rpgStr becomes "RPGVXACE" and "downloadRPGVXACE" is stored as false.
		String action = intent.getAction().replace(".MainActivity", "");
		if (action.endsWith("rpgmxp")) {
			rpgStr = "RPGXP";
		}
		else if (action.endsWith("rpgmvx")) {
			rpgStr = "RPGVX";
		}
		else if (action.endsWith("rpgmvxace")) {
			rpgStr = "RPGVXACE";
		}
		edit.putBoolean("download" + rpgStr, false);
		edit.apply();
		// finish removes the launcher, so leaving the game does not come back to it.
		startActivity(intent);
		finish();
	}

	/**
	 * 运行mv游戏
	 */
	private void jumprpgmv() {
		// Explicit intent to NWJSActivity inside this app.
		Intent intent = new Intent(this, NWJSActivity.class);
		intent.putExtra("speedUp", 1);
		intent.putExtra("aKeyCode", KeyEvent.KEYCODE_A);
		intent.putExtra("fontScale", "0.7");
		intent.putExtra("cheats", true);
		intent.putExtra("zKeyCode", KeyEvent.KEYCODE_Z);
		intent.putExtra("useServer", false);
		intent.putExtra("copyText", false);
		intent.putExtra("xKeyCode", KeyEvent.KEYCODE_X);
		intent.putExtra("bKeyCode", KeyEvent.KEYCODE_B);
		intent.putExtra("id", "ki");
		//type
		intent.putExtra("type", "rpgmmv");
		intent.putExtra("debug", false);
		//gameFolder game路径
		intent.putExtra("gameFolder", getExternalFilesDir("") + File.separator + "assets" + File.separator + "assets");
		intent.putExtra("rgaPath", getExternalFilesDir("") + File.separator + "assets" + File.separator + "assets");
		intent.putExtra("yKeyCode", KeyEvent.KEYCODE_Y);
		intent.putExtra("desktopMode", false);
		//固定分辨率
		intent.putExtra("forcedDim", "640x480");
		intent.putExtra("cKeyCode", KeyEvent.KEYCODE_C);
		intent.putExtra("btnOpacity", 100);
		//execFile 运行的html文件入口
		intent.putExtra("execFile", "index.html");
		intent.putExtra("btnScale", 100);

		startActivity(intent);
		finish();
	}

	/**
	 * 判断是否已经执行过一次复制
	 */
	private boolean isInstalled() {

		// The marker sits in the same directory the APK assets are extracted into.
		File file = new File(getExternalFilesDir("") + File.separator + "lybh");
		if (file.exists()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 设置已复制标志
	 */
	private void markInstalled() {
		File file = new File(getExternalFilesDir("") + File.separator + "lybh");
		try {
			// createNewFile returns false if the file already exists, which still leaves the
			// marker in place; an IOException is only logged, so the next launch extracts again.
			file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在assets里头导入游戏资源，失败时显示错误信息
	 * @return 是否成功
	 */
	public boolean copyAssets() {
		try {
			// getPackageResourcePath gives the installed APK file, which is a zip archive whose
			// entries include the assets folder.
			return extractFolder(getExternalFilesDir(""), new File(getPackageResourcePath()));
		}
		catch (Exception e) {
			// The error text stays on screen, and returning false keeps startTransform from
			// marking or launching.
			postMessage(e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解压zip格式的assets目录到files区域
	 * @param zipFile 文件路径
	 * @param targetLocation 解压根目录
	 * @throws IOException
	 */
	private boolean extractFolder(File targetLocation, File zipFile) throws ZipException, IOException {
		// try-with-resources closes the archive even when an entry is rejected or a write fails.
		try (ZipFile zip = new ZipFile(zipFile)) {

			String newPath = targetLocation.getAbsolutePath();
			File file = new File(newPath);
			file.mkdir();

			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				String entryName = entry.getName();
				Log.e(TAG, "currentEntry name is " + entryName);

				// Case-insensitive prefix match, so Assets/... is copied too, while classes,
				// resources and the manifest are skipped.
				if (entryName.toLowerCase().startsWith("assets")) {
					postMessage("开始释放资源：" + entryName);
					File destFile = new File(newPath, entryName);
					// Stops any entry whose canonical path falls outside the target directory.
					if (!isInsideDir(file, destFile)) {
						throw new ZipException("Entry is outside of the target dir: " + entryName);
					}
					File destinationParent = destFile.getParentFile();
					// Create the parent directory structure if needed
					destinationParent.mkdirs();

					if (!entry.isDirectory()) {
						int currentByte;
						// establish buffer for writing file
						// 1024*1024 byte=1MB
						byte data[] = new byte[1024 * 1024];

						// write the current file to disk; both streams close on success and on error
						try (BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
							 FileOutputStream fos = new FileOutputStream(destFile);
							 BufferedOutputStream dest = new BufferedOutputStream(fos, 1024 * 1024)) {
							// read and write until last byte is encountered
							while ((currentByte = is.read(data, 0, 1024 * 1024)) != -1) {
								dest.write(data, 0, currentByte);
							}
							dest.flush();
						}
					}
				}
			}
			// Reaching here means every matching entry was written; any failure throws to
			// copyAssets instead.
			return true;
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing, and the added separator
	 * keeps a sibling such as /data/files2 from matching the base /data/files.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	//这里采用的方式是直接把所有apk内的所有数据都拷贝到sdcard
	public void copyDataRec(String path, String destPath) throws Exception {
		// AssetManager.list returns a directory's children and an empty array for a plain file,
		// which is how folders are told apart from files here.
		String assets[] = getAssets().list(path);
		if (assets.length > 0) {
			// 如果是目录则拼接成同名的文件路径或在sdcard上，然后递归拷贝
			// 那么首先创建文件夹
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lybh.aishanghuoche" + File.separator + destPath);
			if (!folder.exists()) {
				folder.mkdirs();
				Log.e(TAG, "创建文件夹 " + folder.getAbsolutePath());
			}
			// 如果是目录继续递归
			for (String asset : assets) {
				// At the root path is empty, so the child name is used alone and destPath is
				// joined without a separator: copyDataRec("", "") with an asset "www" recurses as
				// copyDataRec("www", "www").
				if (!path.equals("")) {
					copyDataRec(path + File.separator + asset, destPath + File.separator + asset);
				}
				else {
					copyDataRec(asset, destPath + asset);
				}
			}
		}
		else {
			copyDataToSdcard(this, path, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lybh.aishanghuoche" + File.separator + destPath);
		}
	}

	/**
	 * Copies one asset file to dst, whose parent folder must already exist; any failure is logged
	 * and shown on screen rather than thrown.
	 */
	public void copyDataToSdcard(Context context, String src, String dst) {
		Log.e(TAG, "src : " + src);
		Log.e(TAG, "dst : " + dst);

		try {
			InputStream in = context.getResources().getAssets().open(src);
			// 1M buffer
			byte[] buffer = new byte[1024 * 1024];
			FileOutputStream fos = new FileOutputStream(new File(dst));
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			in.close();
			fos.close();
			// Progress is posted after the file is written, while the zip paths post before
			// writing.
			postMessage("开始释放资源：" + src);
		}
		catch (Exception e) {
			e.printStackTrace();
			postMessage(e.getMessage());
		}
	}

	private void checkPermission() {
		// Above LOLLIPOP the permission is checked first; if it is already granted extraction
		// starts at once, otherwise the answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
			}
			else {
				startTransform();
			}
		}
		else {
			startTransform();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (REQUEST_PERMISSION_CODE == requestCode) {
			// PERMISSIONS_STORAGE holds one permission, so the loop runs once: granted starts
			// extraction and denied closes the launcher; if the request is interrupted the arrays
			// are empty and neither happens.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					startTransform();
				}
				else {
					finish();
				}
			}
		}
	}

	//调试
	public void printBundle() {
		// Logs every extra of the intent that started this activity, reading flag keys as
		// booleans, button and key-code keys as ints and everything else as a string, so a
		// non-string value under any other key logs as null.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			Log.e("RPGM keys", key);
			if (TextUtils.equals(key, "useServer") || TextUtils.equals(key, "debug") ||
				TextUtils.equals(key, "desktopMode") || TextUtils.equals(key, "cheats") || TextUtils.equals(key, "copyText")) {
				Log.d("RPGM keys", key + " = " + intent.getBooleanExtra(key, false));
			}
			else if (TextUtils.equals(key, "btnOpacity") || TextUtils.equals(key, "btnScale") || TextUtils.equals(key, "aKeyCode") ||
					 TextUtils.equals(key, "bKeyCode") || TextUtils.equals(key, "cKeyCode") || TextUtils.equals(key, "xKeyCode") ||
					 TextUtils.equals(key, "yKeyCode") || TextUtils.equals(key, "zKeyCode") || TextUtils.equals(key, "lKeyCode") || TextUtils.equals(key, "rKeyCode")) {
				Log.d("RPGM keys", key + " = " + intent.getIntExtra(key, 0));
			}
			else {
				Log.d("RPGM keys", key + " = " + intent.getStringExtra(key));
			}
		}
	}
}
