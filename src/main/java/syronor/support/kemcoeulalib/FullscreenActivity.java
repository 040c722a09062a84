/*
 * Landscape, fullscreen sample screen that drives the EULA classes with two buttons and shows the
 * stored EULA version in red text. Button tag "0" creates syronorEulaClass once, which syncs the
 * asset and server EULA into preferences, then refreshes the label. Button tag "1" shows an agree
 * dialog only when that object reports a pending update. Button "0" must be pressed before button
 * "1", because openDialog does nothing while kec is null. Back asks for confirmation before
 * finishing.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullscreenActivity extends Activity implements OnClickListener 
{  
	/**
	 * Null until the first press of button "0"; openDialog and the positive button both skip work
	 * while it is null.
	 */
	private syronorEulaClass kec;

	/**
	 * Held so the neutral dialog button can pass this activity to showEula, which records its
	 * class as the screen to return to.
	 */
	private Activity context;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);  
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
        // requestWindowFeature must come before setContentView, which main_layout calls afterwards
        // from onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        getWindow().setFormat(PixelFormat.TRANSLUCENT);  
        
        context = this;
        
        /** インタフェースの生成 */
        main_layout();
        
    }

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
    
    @Override
	public void onDestroy() 
	{  
		super.onDestroy();  
	}  

    /**
     * Shorthands for the layout parameter constants used when building views in code.
     */
    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;

	/** このｱｸﾃｨﾋﾞﾃｨﾚｲｱｳﾄ */
	private LinearLayout		layout_view;
	
	private TextView text1;
	
	/**
	 * インタフェースの生成
	 */
	private void main_layout() {
		layout_view = new LinearLayout(this);
		layout_view.setLayoutParams(new ViewGroup.LayoutParams(FP, FP));
		layout_view.setBackgroundColor(Color.WHITE);
		layout_view.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout_view);
		
		/** EULAの取得 */
		layout_view.addView(MakeButton("EULA取得", "0"));
		
		/** EULAの表示 */
		layout_view.addView(MakeButton("EULA表示", "1"));

		// Starts with the stored version, which is an empty string before any sync has run.
		text1 = MakeText(EulaActivity.getEulaVer(this));
		text1.setTextColor(Color.RED);
		layout_view.addView(text1);
	}

	private void openDialog(){
		if(kec != null) {
			// True only after syronorEulaClass stored new text from the asset or the server and
			// nobody has agreed since.
			boolean chack = kec.EulaUpCheck();
			if(chack){
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		        builder.setTitle("EULA Sample");  
		        builder.setMessage("EULAを確認して「同意する」を選択してください。");   
		        builder.setPositiveButton("同意する",  
		                new DialogInterface.OnClickListener()   
		                {  
		                        public void onClick(DialogInterface dialog, int which)   
		                        {  
		                    		if(kec != null) {
		                    			// Clearing the flag stops the dialog from appearing again
		                    			// until a newer version is stored.
		                    			kec.EulaUpCheckOK();
		                    		}
		                        }  
		                });  
		        // Declining leaves the flag set, so the next press of button "1" shows the dialog
		        // again.
		        builder.setNegativeButton("同意しない",  
		                new DialogInterface.OnClickListener()   
		                {  
		                        public void onClick(DialogInterface dialog, int which)   
		                        {  
		                        }  
		                });  
		        builder.setNeutralButton("EULAをチェックする",  
		                new DialogInterface.OnClickListener()   
		                {  
		                        public void onClick(DialogInterface dialog, int which)   
		                        {  
		                    		// Opens the EULA viewer; its close() relaunches this activity
		                    		// with CLEAR_TOP.
		                    		EulaActivity.showEula(context);
		                        }  
		                });  
		        AlertDialog dialog = builder.create();  
		        dialog.show();
			}
		}
	}
	
	/**
	 * コントローラの生成
	 *　
	 * @param str
	 * @param tag
	 * @return ｺﾝﾄﾛｰﾗ
	 */
	private Button MakeButton(String str, String tag) {
		Button button = new Button(this);
		button.setText(str);
		// Tags are numeric strings because onClick parses them with Integer.parseInt.
		button.setTag(tag);
		button.setOnClickListener(this);
		button.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));
		return button;
	}

	private TextView MakeText(String str) {
		TextView textview = new TextView(this);
		textview.setText(str);
		return textview;
	}
	
	@Override
	public void onClick(View v) {
		// Tag "0" syncs and refreshes the label; tag "1" opens the dialog. Any other tag matches
		// no case.
		int tag = Integer.parseInt((String)v.getTag());
		switch(tag){
		case 0:
			/** EULAの取得 */
			if(kec == null) {
				// The constructor updates preferences from the asset synchronously but queries the
				// server in the background. textUp therefore shows only the asset result; a server
				// update appears on a later press, which re-reads preferences without recreating
				// kec.
				kec = new syronorEulaClass(this);
			}
			textUp();
			break;
		case 1:
			/** EULAの表示 */
			openDialog();
			break;
		}
	}
	
	/**
	 * Re-reads the version from preferences each time rather than caching it.
	 */
	public void textUp() {
		if(text1 != null) {
			text1.setText(EulaActivity.getEulaVer(this));
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled, returning true after showing the exit dialog; other keys return
        // false without calling super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK) {  // BACKキー
            new AlertDialog.Builder(this)  
                .setMessage("終了しますか？")  
                .setPositiveButton("Yes",  
                        new DialogInterface.OnClickListener() {  
                    public void onClick
                    	(DialogInterface dialog, int whichButton) {
                    	FullscreenActivity.this.finish(); }})  
                .setNegativeButton("No",  
                        new DialogInterface.OnClickListener() {  
                    public void onClick
                    	(DialogInterface dialog, int whichButton) {} })  
                .show();  
            return true;
        }
 
        return false;
    }
}
