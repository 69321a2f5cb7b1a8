/*
 * Serves a TOC and one asset from a local HTTP server and runs AssetManager.patch against it three
 * times, recording each AssetObserver callback in mEvents. Each TOC line holds an MD5 hex digest,
 * an asset path and a byte size, separated by tabs. Patching downloads only entries whose digest
 * differs from what the device has, reports progress, and makes the downloaded copies readable
 * through getJSONAsset only when every file arrives. Patching runs on its own, so
 * waitForCompletion idles the main looper and sleeps until isPatchingComplete is true.
 */
package com.meldelix.toybox.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.StringUtils;

import gameserver.FileServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Toybox's asset manager patches its assets from the patch-server stand-in (TOC diff, download,
 * finalize) and then reads the patched copy from the cache before the APK's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssetPatchingTest {
	private final FileServerStandIn mServer = new FileServerStandIn();
	/**
	 * Wrapped so that observer additions and the test's reads go through one lock.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void patchDownloadsChangedAssetsWhichThenComeFromTheCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String json = "{\"patched\":true}";
		byte[] banned = CurrentDevice.readAssetDataAsBytes(app, "config/bannedwords.txt");
		// The banned-words line hashes the APK's own copy, so it matches and is not fetched. Only
		// the JSON file counts, as 1 file of 16 bytes; the ../outside.txt entry is not fetched
		// either.
		String toc = StringUtils.md5HexDigest(json.getBytes("UTF-8")) + "\tconfig/user_client_config.json\t" + json.length() + "\n"
				+ StringUtils.md5HexDigest(banned) + "\tconfig/bannedwords.txt\t" + banned.length + "\n"
				+ "0123456789abcdef0123456789abcdef\t../outside.txt\t4\n";
		// Only the base "asset/" path has a TOC; the device-specific path answers 404.
		mServer.putFile("/patch/asset/patcher_android-1.01.toc", toc.getBytes("UTF-8"));
		mServer.putFile("/patch/asset/config/user_client_config.json", json.getBytes("UTF-8"));

		AssetManager assets = Toybox.getAssetManager();
		assets.init(app);
		assets.addAssetObserver(new AssetObserver() {
			public void assetUpdateIgnored() {
				mEvents.add("ignored");
			}

			public void assetUpdateStarted(int fileCount, long totalSize) {
				mEvents.add("started " + fileCount + " " + totalSize);
			}

			public void assetDownloaded(int percent) {
				mEvents.add("downloaded " + percent);
			}

			public void assetUpdateCompleted(boolean success) {
				mEvents.add("completed " + success);
			}
		});
		// Before patching, the APK copy lacks the "patched" key.
		assertEquals(false, assets.getJSONAsset("config/user_client_config.json").has("patched"));

		// start returns the server's base URL. The TOC and files are then requested under
		// "/patch/asset/".
		String base = mServer.start() + "/patch";
		assets.patch(base, null);
		waitForCompletion(assets);
		// One file of 16 bytes gives a single progress report at 100 percent.
		assertEquals("[started 1 16, downloaded 100, completed true]", mEvents.toString());
		assertEquals(true, assets.getJSONAsset("config/user_client_config.json").getBoolean("patched"));
		// Exactly one asset download was made.
		assertEquals(1, count("GET /patch/asset/config/"));

		// The saved TOC now matches the server's: a second patch downloads nothing.
		mEvents.clear();
		assets.patch(base, null);
		waitForCompletion(assets);
		// Zero files and zero bytes: no progress event comes between start and completion.
		assertEquals("[started 0 0, completed true]", mEvents.toString());
		assertEquals(1, count("GET /patch/asset/config/"));

		// A file missing on the server fails the patch, and the one that arrived does not go live.
		mServer.putFile("/patch/asset/patcher_android-1.01.toc", (StringUtils.md5HexDigest(json.getBytes("UTF-8")) + "\tconfig/extra.json\t" + json.length() + "\n"
				+ "0123456789abcdef0123456789abcdef\tconfig/gone.json\t4\n").getBytes("UTF-8"));
		mServer.putFile("/patch/asset/config/extra.json", json.getBytes("UTF-8"));
		mEvents.clear();
		assets.patch(base, null);
		waitForCompletion(assets);
		// The two entries total 16 + 4 = 20 bytes. extra.json arrives (1 of 2 = 50 percent),
		// gone.json does not, so the patch fails and extra.json is still unreadable.
		assertEquals("[started 2 20, downloaded 50, completed false]", mEvents.toString());
		assertNull(assets.getJSONAsset("config/extra.json"));
	}

	private int count(String prefix) {
		int n = 0;
		for (String request : mServer.getRequests()) {
			if (request.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	private void waitForCompletion(AssetManager assets) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s, before the final assertion reports a timeout.
		for (int i = 0; i < 1000 && !assets.isPatchingComplete(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(true, assets.isPatchingComplete());
	}
}
