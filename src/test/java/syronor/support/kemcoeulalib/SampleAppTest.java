/*
 * Starts FullscreenActivity under Robolectric from a launcher intent and checks its buttons and
 * version text, the fetch from bundled assets, the agreement prompt, the EULA screen in each
 * locale and the exit confirmation. start builds the activity through setup, so it is created,
 * started and resumed. child reaches the layout by index under android.R.id.content. prefs opens
 * the "SYRONOR_EULA" preferences holding EULA_VER, EULA_STRING and EULA_VERUP_FLAG. EulaServerTest
 * reuses these three helpers, and restoreLocale resets the default Locale that some tests change.
 */
package syronor.support.kemcoeulalib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
	/**
	 * JUnit creates a new instance for each test, so this captures the default before the test can
	 * change it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** 起動時と同じく FullscreenActivity を開始する */
	static FullscreenActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(FullscreenActivity.class, launch).setup().get();
	}

	/** 0: EULA取得, 1: EULA表示, 2: バージョン表示 */
	static View child(FullscreenActivity act, int index) {
		ViewGroup content = act.findViewById(android.R.id.content);
		// Assumes the content view holds one ViewGroup whose children are, in order, the fetch
		// button, the show button and the version text; reordering the layout breaks every index
		// used here.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	static SharedPreferences prefs(FullscreenActivity act) {
		return act.getSharedPreferences("SYRONOR_EULA", android.app.Activity.MODE_PRIVATE);
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so that whatever the click posted there has run before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsButtonsAndVersion() {
		FullscreenActivity act = start();
		assertEquals("EULA取得", ((Button) child(act, 0)).getText().toString());
		assertEquals("EULA表示", ((Button) child(act, 1)).getText().toString());
		assertEquals(Color.RED, ((TextView) child(act, 2)).getCurrentTextColor());
		assertEquals("", ((TextView) child(act, 2)).getText().toString());
	}

	@Test
	public void takeStoresAssetEulaAndShowsVersion() {
		FullscreenActivity act = start();
		// No proxy is set in this class, so the stored EULA comes from the app's bundled asset,
		// here version "1".
		child(act, 0).performClick();
		SharedPreferences save = prefs(act);
		assertEquals("1", save.getString("EULA_VER", ""));
		// The stored text keeps its "eulalang=en" header line, which the EULA screen test expects
		// to be removed before display.
		assertTrue(save.getString("EULA_STRING", "").startsWith("eulalang=en\n"));
		assertTrue(save.getBoolean("EULA_VERUP_FLAG", false));
		assertEquals("1", ((TextView) child(act, 2)).getText().toString());
		assertEquals("1", new syronorEulaClass(act).EulaVerCheck());

		// A version like "1.1" cannot be compared as a number, so EulaVerCheck returns it exactly
		// as stored.
		save.edit().putString("EULA_VER", "1.1").commit();
		assertEquals("数値でない版は比べずに残る", "1.1", new syronorEulaClass(act).EulaVerCheck());
	}

	@Test
	public void promptAfterTakeUntilAgreed() {
		FullscreenActivity act = start();
		child(act, 1).performClick();
		// Before any fetch there is no stored EULA, so the show button opens no dialog.
		assertNull("取得前はダイアログなし", ShadowAlertDialog.getLatestAlertDialog());

		child(act, 0).performClick();
		child(act, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("EULA Sample", shadowOf(dialog).getTitle().toString());
		// The negative button keeps the flag true, so the same prompt comes back on the next
		// press.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs(act).getBoolean("EULA_VERUP_FLAG", false));

		child(act, 1).performClick();
		// The neutral button opens EulaActivity; it is recorded as the next started activity
		// rather than actually launched.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(EulaActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		child(act, 1).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the positive button clears EULA_VERUP_FLAG, which ends the prompting.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs(act).getBoolean("EULA_VERUP_FLAG", true));
		child(act, 1).performClick();
		// getLatestAlertDialog keeps the last dialog shown, so getting the same object back proves
		// that no new dialog opened.
		assertSame("同意後はダイアログなし", dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** showEula で開いた EULA 画面 */
	private static EulaActivity openEula(FullscreenActivity act) {
		EulaActivity.showEula(act);
		Intent it = shadowOf(act).getNextStartedActivity();
		// Robolectric records the intent from showEula without starting anything, so the intent is
		// replayed here to build the EULA screen.
		return Robolectric.buildActivity(EulaActivity.class, it).setup().get();
	}

	private static View view(EulaActivity eula, String name) {
		return eula.findViewById(eula.getResources().getIdentifier(name, "id", eula.getPackageName()));
	}

	private static void assertReturned(EulaActivity eula) {
		// Leaving the EULA screen starts FullscreenActivity again and finishes EulaActivity.
		assertEquals(FullscreenActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
		assertTrue(eula.isFinishing());
	}

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void eulaScreenShowsDeviceLanguageAndReturns() {
		Locale.setDefault(Locale.US);
		FullscreenActivity act = start();
		EulaActivity eula = openEula(act);
		String html = shadowOf((WebView) view(eula, "eula_webview")).getLastLoadData().data;
		assertTrue(html.startsWith("<HTML>") && html.contains("End User License Agreement"));
		// Under the US locale only the English text is loaded, without the eulalang header or the
		// Japanese agreement.
		assertFalse(html.contains("eulalang") || html.contains("使用許諾"));
		view(eula, "eula_bt_close").performClick();
		assertReturned(eula);

		// The same FullscreenActivity is reused; a Japanese default locale switches both the page
		// text and the close button label.
		Locale.setDefault(Locale.JAPAN);
		eula = openEula(act);
		assertTrue(shadowOf((WebView) view(eula, "eula_webview")).getLastLoadData().data.contains("使用許諾契約書"));
		assertEquals("閉じる", ((Button) view(eula, "eula_bt_close")).getText().toString());
		// true means EulaActivity handled Back itself, and it returns just as the close button
		// does.
		assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertReturned(eula);
	}

	@Test
	public void backAsksBeforeLeaving() {
		FullscreenActivity act = start();
		// Back does not finish at once; the confirmation's negative button keeps the activity and
		// its positive button finishes it.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了しますか？", shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}
}
