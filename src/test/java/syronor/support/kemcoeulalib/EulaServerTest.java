/*
 * Runs the "EULA取得" fetch against a local HTTP server started as a child process, with the app's
 * HTTP traffic routed to it through the JVM proxy properties. startServer launches the server,
 * waits for the port it prints and sets http.proxyHost and http.proxyPort. stopServer clears those
 * properties and kills the process. take clicks the fetch button with AsyncTask work moved onto a
 * real thread, waits for that work to end, then returns the preferences the app wrote.
 */
package syronor.support.kemcoeulalib;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** stubs/EulaServer.java を EULA サーバーとして、アプリの URL はプロキシ設定でこのマシンに向ける */
@RunWith(RobolectricTestRunner.class)
public class EulaServerTest {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Port argument "0" lets the OS pick a free port, so parallel runs do not collide on a
		// fixed one.
		server = new ProcessBuilder(java, "stubs/EulaServer.java", "0").redirectErrorStream(true).start();
		// readLine blocks until the server prints its bound port, so no test starts before the
		// server is listening.
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port.trim());
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.destroy();
	}

	/** 「EULA取得」を押し、バックグラウンドの問い合わせを待つ */
	private static SharedPreferences take(FullscreenActivity act) throws Exception {
		ExecutorService background = Executors.newSingleThreadExecutor();
		// Robolectric's paused AsyncTask would otherwise not run the background work on its own; a
		// real single thread lets the network request actually happen.
		ShadowPausedAsyncTask.overrideExecutor(background);
		SampleAppTest.child(act, 0).performClick();
		// shutdown still lets the already-submitted fetch finish, so awaitTermination returns once
		// it is done; if it exceeds 20 seconds the test fails.
		background.shutdown();
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
		return SampleAppTest.prefs(act);
	}

	@Test
	public void serverEulaIsStoredWithFlag() throws Exception {
		SharedPreferences save = take(SampleAppTest.start());
		assertEquals("2", save.getString("EULA_VER", ""));
		assertTrue(save.getString("EULA_STRING", "").contains("End User License Agreement (version 2)"));
		assertTrue(save.getBoolean("EULA_VERUP_FLAG", false));
	}

	@Test
	public void storedNewerEulaStaysWhenNothingNewer() throws Exception {
		FullscreenActivity act = SampleAppTest.start();
		// Version "2" is stored before the fetch, and the server sends content only when its file
		// is newer, so the reply is empty; the stored text must survive and the flag must stay
		// unset.
		SampleAppTest.prefs(act).edit().putString("EULA_VER", "2").putString("EULA_STRING", "stored").commit();
		SharedPreferences save = take(act);
		assertEquals("2", save.getString("EULA_VER", ""));
		assertEquals("stored", save.getString("EULA_STRING", ""));
		assertFalse(save.getBoolean("EULA_VERUP_FLAG", false));
	}
}
