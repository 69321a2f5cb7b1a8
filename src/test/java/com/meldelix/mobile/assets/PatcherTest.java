/*
 * Runs the mobile Patcher end to end against a local FileServerStandIn. The server holds a TOC
 * listing two assets, a proto SQL file and a French localization file, with each body stored under
 * its MD5 name. The test idles the Robolectric main looper until the listener reports both start
 * and completion. It then reads the patched files back through ZMAssetsManager, checks that the
 * staging cache folder is gone and that the SQL ran on the in-memory proto database, and checks
 * that the saved local TOC holds the new hashes.
 */
package com.meldelix.mobile.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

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
 * The mobile Patcher against the patch-server stand-in: the TOC diff, hashed downloads staged and
 * finalized into the cache, a proto SQL patch run against the proto database, and the assets
 * manager reading the patched copy first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PatcherTest {
	/**
	 * OLD_VERSION is seeded into the proto versions row, and the SQL file named with NEW_VERSION
	 * moves that row forward, so the patcher has a proto patch to apply.
	 */
	private static final String OLD_VERSION = "00000000000000000000000000000001";
	private static final String NEW_VERSION = "00000000000000000000000000000002";

	private final FileServerStandIn mServer = new FileServerStandIn();
	/**
	 * Listener callbacks may run off the test thread while the wait loop reads the size, so the
	 * list is synchronized.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void patchStagesDownloadsRunsProtoSqlAndFinalizes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// SQLiteDatabase.create(null) opens an in-memory database that exists only for this test.
		SQLiteDatabase proto = SQLiteDatabase.create(null);
		proto.execSQL("CREATE TABLE versions (protoTableName TEXT, version TEXT)");
		proto.execSQL("INSERT INTO versions VALUES ('proto_towers', ?)", new Object[] { OLD_VERSION });
		SQLiteDatabase localization = SQLiteDatabase.create(null);
		localization.execSQL("CREATE TABLE versions (package TEXT, version TEXT)");

		String json = "{\"patched\":true}";
		String hud = "hud-v2";
		// The statements span several lines, including an INSERT broken across a line, and the
		// last one updates the versions row to NEW_VERSION.
		String sql = "CREATE TABLE towers (name TEXT);\nINSERT INTO towers\n VALUES ('sky');\n"
				+ "UPDATE versions SET version = '" + NEW_VERSION + "' WHERE protoTableName = 'proto_towers';\n";
		String protoName = "proto_towers_" + NEW_VERSION + ".sql";
		StringBuilder toc = new StringBuilder();
		addEntry(toc, "config/user_client_config.json", json);
		addEntry(toc, "hud.txt", hud);
		addEntry(toc, protoName, sql);
		// Another language's strings are not fetched.
		toc.append(md5("x")).append("\tlocalization_fr_main_" + NEW_VERSION + ".sql\t1\n");
		// The patcher asks the base URL for this TOC name, and later saves its local copy under
		// the same name with .jet added.
		mServer.putFile("/patch/patcher_android-1.01.toc", toc.toString().getBytes("UTF-8"));

		ZMAssetsManager assets = new ZMAssetsManager(app);
		String base = mServer.start() + "/patch";
		// Both base arguments point at the same /patch folder, the two in-memory databases receive
		// the SQL patches, and "en" selects which localization files are wanted.
		Patcher patcher = new Patcher(app, assets, base, base, null, proto, localization, "en");
		patcher.startPatching(new PatcherListener() {
			public void patchingStarted(int totalFiles, long totalBytes) {
				mEvents.add("started " + totalFiles);
			}

			public void patchingProgress(int percentComplete) {
			}

			public void patchingCompleted(PatcherResult result) {
				mEvents.add("completed " + result);
			}
		});
		// Polls at most 1000 times, sleeping 10 ms each time, and idles the main looper so
		// callbacks posted there run, until both the started and completed events are recorded.
		for (int i = 0; i < 1000 && mEvents.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// The count of 3 covers the two assets and the proto SQL; the French localization entry is
		// left out.
		assertEquals("[started 3, completed Completed]", mEvents.toString());
		assertEquals(json, read(assets, "config/user_client_config.json"));
		assertEquals(hud, read(assets, "hud.txt"));
		// A null here means no tempassets cache folder remains after finalizing, so the staged
		// downloads did not stay behind.
		assertNull(CurrentDevice.getExistingCacheFile(app, "tempassets", 0));
		Cursor c = proto.rawQuery("SELECT name FROM towers", null);
		c.moveToFirst();
		assertEquals("sky", c.getString(0));
		c.close();
		// The saved local TOC lists what was patched.
		String saved = read(assets, "patcher_android-1.01.toc.jet");
		// A TOC line is hash, tab, name, tab, byte length, and "hud-v2" is 6 bytes in UTF-8.
		assertEquals(true, saved.contains(md5(hud) + "\thud.txt\t6"));
	}

	/**
	 * Appends one TOC line and serves the body at its folder plus its MD5 plus its extension; for
	 * example, config/user_client_config.json is served as /patch/config/ followed by the MD5 and
	 * .json.
	 */
	private void addEntry(StringBuilder toc, String name, String body) throws Exception {
		String md5 = md5(body);
		toc.append(md5).append('\t').append(name).append('\t').append(body.getBytes("UTF-8").length).append('\n');
		int slash = name.lastIndexOf('/');
		String folder = slash >= 0 ? name.substring(0, slash + 1) : "";
		mServer.putFile("/patch/" + folder + md5 + name.substring(name.lastIndexOf('.')), body.getBytes("UTF-8"));
	}

	private static String md5(String body) throws Exception {
		return StringUtils.md5HexDigest(body.getBytes("UTF-8"));
	}

	/**
	 * Reads an asset fully through ZMAssetsManager, so the asserts see whichever copy the manager
	 * opens first, and decodes it as UTF-8.
	 */
	private static String read(ZMAssetsManager assets, String name) throws Exception {
		java.io.InputStream in = assets.getAssetInputStream(name);
		byte[] data = CurrentDevice.readDataAsBytes(in, 0);
		in.close();
		return new String(data, "UTF-8");
	}
}
