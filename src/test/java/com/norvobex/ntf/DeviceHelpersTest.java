/*
 * Robolectric tests of the device queries GameNotification offers Unity: how many mail and SMS
 * apps there are, external install, the launch link, the installer and the install referrer. Each
 * test launches the game through GameHost first. It then changes Robolectric's package manager,
 * through install or by direct edits, and reads the query again to see the count or flag follow.
 */
package com.norvobex.ntf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.norvobex.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
	private GameHost host;
	private ShadowPackageManager packages;

	@Before
	public void setUp() throws Exception {
		host = new GameHost();
		packages = shadowOf(host.app.getPackageManager());
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Adds an activity in the given package that handles ACTION_VIEW for the given scheme, which
	 * is what the counts look for.
	 */
	private void install(String app, String scheme) {
		ComponentName activity = new ComponentName(app, app + ".Compose");
		packages.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(activity, filter);
	}

	@Test
	public void mailAndSmsAppsAreCounted() throws Exception {
		host.launch(new Intent());
		assertEquals(0, GameNotification.getMailClients());
		assertEquals(0, GameNotification.checkSMSEnable());
		// Two mailto apps and one smsto app: the counts follow the filters, not the package names.
		install("org.example.mail", "mailto");
		install("org.example.post", "mailto");
		install("org.example.sms", "smsto");
		assertEquals(2, GameNotification.getMailClients());
		assertEquals(1, GameNotification.checkSMSEnable());
	}

	@Test
	public void externalInstallIsSeen() {
		host.launch(new Intent());
		assertFalse(GameNotification.isExternal());
		// Sets the external storage flag on the game's own package info, which isExternal reads.
		packages.getInternalMutablePackageInfo("com.norvobex.game").applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		assertTrue(GameNotification.isExternal());
	}

	@Test
	public void startIntentIsTheLaunchLink() {
		host.launch(new Intent());
		assertEquals("", GameNotification.getStartIntent());
		// The first activity is destroyed so that the second launch makes a new one with the link.
		host.close();
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.norvobex.game://friend=7")));
		assertEquals("com.norvobex.game://friend=7", GameNotification.getStartIntent());
	}

	@Test
	public void installerDecidesMarketInstall() {
		host.launch(new Intent());
		// Installer com.android.vending gives false and org.example.store gives true; the test
		// pins that mapping as it stands.
		host.app.getPackageManager().setInstallerPackageName("com.norvobex.game", "com.android.vending");
		assertFalse(GameNotification.isInstalledFromMarket());
		host.app.getPackageManager().setInstallerPackageName("com.norvobex.game", "org.example.store");
		assertTrue(GameNotification.isInstalledFromMarket());
	}

	@Test
	public void referrerIsKeptUntilCleared() {
		host.launch(new Intent());
		// A referrer broadcast without the extra keeps nothing.
		host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		host.idle();
		assertEquals("", GameNotification.getReferral());

		host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "inv42"));
		host.idle();
		// The referrer is kept with a trailing newline.
		assertEquals("inv42\n", GameNotification.getReferral());
		GameNotification.clearReferral();
		assertEquals("", GameNotification.getReferral());
	}
}
