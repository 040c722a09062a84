/*
 * Shows the stored EULA HTML in a WebView, keeping only the section for the device language, and
 * returns to the launching activity when closed. showEula records the caller's class in the static
 * bootActClass and starts this screen only when getEulaString yields non-empty text; close() later
 * relaunches that class. getEulaString reads the text that syronorEulaClass caches in shared
 * preferences and falls back to the bundled asset when nothing is cached.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EulaActivity extends Activity {
	/**
	 * Preference file name and keys must match those in syronorEulaClass, which writes the values
	 * read here.
	 */
	private final static String KEY = "SYRONOR_EULA";
	private static final String VER = "EULA_VER";
	private static final String EULA = "EULA_STRING";
    /**
     * Target of close(), so showEula must have run before this activity starts.
     */
    public static Class<? extends Activity> bootActClass;

    public final static void showEula(Activity act){
    	String dat = getEulaString(act);
        // Recorded before the empty check, so the caller's class is kept even when no EULA screen
        // opens.
        bootActClass = act.getClass();
    	if(!dat.equals("")) {
    		Intent it = new Intent(act, EulaActivity.class);
    		// NO_HISTORY keeps the EULA screen off the back stack once the user leaves it.
    		it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		act.startActivity(it);
    	}
    }

    protected final static String getEulaVer(Activity act) {
		String restr = "";
		SharedPreferences save = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
		// Yields an empty string until syronorEulaClass has stored a version.
		restr = save.getString(VER, "");
		return restr;
    }
	
    protected final static String getEulaString(Activity act) {
		String restr = "";
		SharedPreferences save = act.getSharedPreferences(KEY, Activity.MODE_PRIVATE);
		restr = save.getString(EULA, "");
	    // The asset fallback keeps its leading version line, which the stored text lacks; this is
	    // harmless because onCreate only keeps lines after the language marker.
	    if(restr.equals("")) {
			InputStream is = null;
		    BufferedReader br = null;
		    try {
				is = act.getAssets().open("syronor_eula.htm");
				br = new BufferedReader(new InputStreamReader(is));
				String str;
				while ((str = br.readLine()) != null) {
				    // readLine strips line endings, so each one is re-added. A read failure is
				    // swallowed, leaving whatever was gathered, possibly empty.
				    restr += str + "\n";
				}
				if(is != null) { is.close(); }
				if(br != null) { br.close(); }
		    }catch( Exception e ){
		    }
	    }
		return restr;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Any locale string containing "ja", for example "ja_JP", selects "ja"; every other locale
		// falls back to "en".
		final String locale = Locale.getDefault().toString();
		String localeCode = "en";
		if(locale.indexOf("ja") != -1) { localeCode = "ja"; }
		
		// Layout and ids are looked up by name at runtime, so the host app's resources must define
		// "eula_activity", "eula_bt_close" and "eula_webview".
		int layoutId = getResources().getIdentifier("eula_activity", "layout", getPackageName());
	    setContentView(layoutId);

	    int b_resId = getResources().getIdentifier("eula_bt_close", "id", getPackageName());
	    Button b = findViewById(b_resId);
	    if(localeCode.indexOf("ja") != -1) { b.setText("閉じる"); }
	    
	    b.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
		});
	    
	    int wv_resId = getResources().getIdentifier("eula_webview", "id", getPackageName());
	    WebView wv = findViewById(wv_resId);
	    String eula_str = getEulaString(this);
	    if(eula_str != null && eula_str != "") {
	    	try {
				InputStream is = new ByteArrayInputStream(eula_str.getBytes("utf-8"));
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
				StringBuffer sb = new StringBuffer();
				// Keeps the lines after the first line containing the marker, up to and including
				// the first line containing "</HTML>". The marker line itself is skipped because
				// loop is set after the append check. Example: "eulalang=en", "<HTML>a", "</HTML>"
				// gives "<HTML>a\n</HTML>\n". If the marker is missing, html is empty.
				String indexword = "eulalang=" + localeCode;
				String str;
				boolean loop = false;
				while ((str = br.readLine()) != null) {
					if(loop) {
						sb.append(str+"\n");
						if(str.indexOf("</HTML>") != -1) {
							break;
						}
					}
					if(str.indexOf(indexword) != -1){
						loop = true;
					}
				}
				String html = sb.toString();
				// Newer API levels take the charset in the MIME type; older ones get the HTML
				// percent-encoded, with '+' turned back into spaces.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				    wv.loadData(html, "text/html; charset=utf-8", "utf-8" );
				}else {
					try {
						String source;
						source = URLEncoder.encode(html, "utf-8").replaceAll("\\+", " ");
						wv.loadData(source, "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {}
				}
				if(is != null) { is.close(); }
				if(br != null) { br.close(); }
			}catch( Exception e ){
				// Any failure while preparing the page leaves the screen through close().
				this.close();
			}
	    }
	}
    /**
     * Relaunches bootActClass. CLEAR_TOP brings back its existing instance, closing activities
     * above it; finish() then ends this screen.
     */
    void close() {
		Intent it = new Intent(EulaActivity.this, bootActClass);
		it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
    }
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		// Back goes through close() so it returns to the boot activity; returning true consumes
		// the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.close();
			return true; 
		}else{ 
			return super.onKeyDown(keyCode, event); 
		}
	}
}
