/*
 * Keeps the EULA version, its text and an update-pending flag in the preferences file that
 * EulaActivity reads. The constructor first loads the bundled asset, whose first line is
 * "eulaver=" plus a version and whose remaining lines are the text. It stores that when nothing is
 * stored yet or when the asset version is numerically higher. It then starts a background request
 * carrying the current version and package name, and stores any version and text the server
 * returns. EulaUpCheck and EulaUpCheckOK read and clear the flag that every store sets.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass {
	/* チェック先 */
	private static final String EULA_CHACK = "http://eula.example/eula/get_eula.php?";
	/* システムキー */
	private final static String KEY = "SYRONOR_EULA";
	/* プリファレンスキー */
	private static final String VER = "EULA_VER";
	private static final String EULA = "EULA_STRING";
	/**
	 * Set true on every store of new text; only EulaUpCheckOK resets it.
	 */
	private static final String CHECK = "EULA_VERUP_FLAG";

	/**
	 * Assigned in the constructor and reused by the background task to save the server reply.
	 */
	private SharedPreferences save;
	private Activity activity;
	private String pacname = "";
	/**
	 * "0" means no stored version. It is sent to the server after any asset update, so the server
	 * sees the newer version.
	 */
	private String ver = "";
	/**
	 * EULAバージョンの取得
	 * @return EULAバージョン
	 */
	public String EulaVerCheck() {
		String reVer = "";
		if(activity != null) {
			SharedPreferences save = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
			// The "0" default is mapped to an empty string for callers.
			reVer = save.getString(VER, "0");
			if(reVer.equals("0")) {
				reVer = "";
			}
		}
		return reVer;
	}

	/**
	 * EULAバージョンアップチェック
	 * @return EULAバージョンアップ
	 */
	public boolean EulaUpCheck() {
		boolean rebool = false;
		if(activity != null) {
			SharedPreferences save = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
			rebool = save.getBoolean(CHECK, false);
		}
		return rebool;
	}
	
	/**
	 * EULAバージョンアップチェック解除
	 */
	public void EulaUpCheckOK() {
		if(activity != null) {
			SharedPreferences save = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = save.edit();
			editor.putBoolean(CHECK, false);
			editor.commit();
		}
	}

	/**
	 * コンストラクター<br>
	 * バージョンアップの確認<br>
	 * EULAの存在確認
	 * @param me
	 */
	public syronorEulaClass(Activity me) {
		activity = me;

		final String txt_eulaver = "eulaver=";
		save = activity.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
		ver = save.getString(VER, "0");

		InputStream is = null;
		BufferedReader br = null;
		// "0" marks that the version line has not been read yet, so the first line becomes the
		// version and the rest becomes text. Read failures are swallowed, leaving these defaults.
		String res_str_ver = "0";
		String res_str = "";
		/** さしあたっての表示ファイル */
		try {
			is = activity.getAssets().open("syronor_eula.htm");
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str;
			while ((str = br.readLine()) != null) {
				if(res_str_ver.equals("0")) {
					// Drops the 8-character prefix: "eulaver=3" gives "3".
					res_str_ver = str.substring(txt_eulaver.length());
				}else{
					res_str += str + "\n";
				}
			}
			if(is != null) {
				is.close();
			}
			if(br != null) {
				br.close();
			}
		}catch( Exception e ){
		}
		/** バージョンアップ時のみ更新(数値でないバージョンは比べずに保存分を残す) */
		boolean verup = ver.equals("0");
		try {
			verup = verup || Integer.parseInt(ver) < Integer.parseInt(res_str_ver);
		}catch( NumberFormatException e ){
		}
		if(verup) {
			ver = res_str_ver;
			SharedPreferences.Editor editor = save.edit();
			editor.putString(VER, ver);
			editor.putString(EULA, res_str);
			editor.putBoolean(CHECK, true);
			editor.commit();
		}
		
		// パッケージ名を取得します
		pacname = me.getPackageName();
	    
	    // The AsyncTask is created and started on the UI thread, while the network work in
	    // doInBackground runs off it.
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Void, Void, String>() {
					
					@Override
					protected String doInBackground(Void... params) {
						//クエリ送信先URL文字列
						String url = EULA_CHACK
								+ "eula_ver=" + ver
								+ "&lang=all"
								+ "&pname=" + pacname
								+ "";

						HttpURLConnection connection = null;
						try {
							URL requestUrl = new URL(url);
							connection = (HttpURLConnection) requestUrl.openConnection();
							connection.setUseCaches(false);
							//コネクションタイムアウト
							connection.setConnectTimeout(5000);
							//読み込みタイムアウト
							connection.setReadTimeout(10000);
							
							//接続
							if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

								//サーバからのレスポンスを受信する(1行目はバージョン、以降はEULA本文)
								BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

								String postResponseStr_ver = "";
								String postResponseStr = "";
								String str;
								
								while ((str = bufferReader.readLine()) != null) {
									if(postResponseStr_ver.equals("")) {
										postResponseStr_ver = str;
									}else{
										postResponseStr += str + "\n";
									}
								}
								bufferReader.close();
								
								/** 保存 */
								if(!postResponseStr_ver.equals("") && save != null) {
									// Uses the same prefix stripping as the asset: "eulaver=5"
									// gives "5".
									String v = postResponseStr_ver.substring(txt_eulaver.length());
									SharedPreferences.Editor editor = save.edit();
									editor.putString(VER, v);
									editor.putString(EULA, postResponseStr);
									editor.putBoolean(CHECK, true);
									editor.commit();
								}
							}

						} catch (ProtocolException e) {
						} catch (Exception e) {
						} finally {
							// Runs on success and failure alike, releasing the connection.
							if (connection != null) {
								connection.disconnect();
							}
						}
						// Nothing is reported back and onPostExecute is empty, so callers learn of
						// a server update only by re-reading preferences.
						return null;
					}

					@Override
					protected void onPostExecute(String msg) {
					}
				}.execute(null, null, null);
			}
		});
	}
}
