/*
 * Robolectric tests that drive the MPC pad screen and the equalizer screen through their views,
 * lifecycle calls and callbacks. They check the sounds played, the drawables shown, the recorder
 * state, the saved preferences and the activities started. Most tests begin from start(), which
 * grants both permissions and then sets up the activity. Private fields are read by reflection.
 * Billing's purchase only reports a billing error, so a feature unlocks only when a test calls
 * onProductPurchased itself.
 */
package mpc.music.star.amazon;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpc.music.star.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test runs with the landscape resource qualifier, so the landscape layouts are the ones
 * inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MPCTest {

	private static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};

	/** The pad screen, with both permissions already granted. */
	private static ActivityController<MPC> granted() {
		// The grant is made before the activity is built, so it is already in place when the
		// activity starts; the first test skips this step so it can see the request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(MPC.class);
	}

	private static MPC start() {
		// setup() runs create, start and resume and makes the activity visible.
		return granted().setup().get();
	}

	private static int resId(Drawable drawable) {
		// Identifies a drawable by the resource id Robolectric recorded when loading it.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is private mode; this file holds the "purchased" and "removeads" flags that the
		// purchase tests check.
		return RuntimeEnvironment.getApplication().getSharedPreferences("musiceqpref", 0);
	}

	private static boolean played(MPC mpc, int pad, int sound) {
		// Each pad has its own pool in a field named pad<N>Sound; for example, pad 3 reads
		// pad3Sound. Clearing the played record after the check means the next call sees only new
		// plays, so repeated checks on the same pad stay independent.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(mpc, "pad" + pad + "Sound"));
		boolean played = pool.wasResourcePlayed(sound);
		pool.clearPlayed();
		return played;
	}

	private static int id(String name, String type) {
		// Looks resources up by name in the app package, so loops can build names such as pad7 or
		// l0407.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "mpc.music.star");
	}

	/** Lets billing answer as the stand-in does, and notes which products were asked for. */
	private static List<String> askedProducts(MPC mpc) {
		final List<String> asked = new ArrayList<>();
		// Swaps in a processor that records each requested product id and then makes the normal
		// call, which reports a billing error and grants nothing; MPC stays the handler.
		mpc.bp = new BillingProcessor(mpc, "test", mpc) {
			@Override
			public boolean purchase(Activity activity, String productId) {
				asked.add(productId);
				return super.purchase(activity, productId);
			}
		};
		return asked;
	}

	private static long interstitialDelay(MPC mpc) {
		// No time passes between this reading and the click, so a task posted 2000 ms ahead yields
		// exactly 2000.
		long now = SystemClock.uptimeMillis();
		mpc.findViewById(R.id.fullscreen).performClick();
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - now;
	}

	private static void touch(MPC mpc, int pad) {
		// Sends only a press; the pad plays on ACTION_DOWN, so no release is needed to check the
		// sound.
		mpc.findViewById(id("pad" + pad, "id")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void startAsksForPermissionsAndInitsOnlyOnceAllAreGranted() {
		// Built without a grant, so the activity must request both permissions in the order of
		// PERMISSIONS.
		MPC mpc = Robolectric.buildActivity(MPC.class).setup().get();
		assertArrayEquals(PERMISSIONS, shadowOf(mpc).getLastRequestedPermission().requestedPermissions);
		TextView kit = mpc.findViewById(R.id.textKit2);
		String needed = "Permissions needed:\n" + RECORD_AUDIO + "\n" + WRITE_EXTERNAL_STORAGE;

		// Any denial, even one of the two, leaves the kit label empty and toasts the list of
		// needed permissions.
		mpc.onRequestPermissionsResult(MPC.MULTIPLE_PERMISSIONS, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
		assertEquals("", kit.getText().toString());
		assertEquals(needed, ShadowToast.getTextOfLatestToast());

		// The reset proves the second denial shows its own toast rather than the first one being
		// read again.
		ShadowToast.reset();
		mpc.onRequestPermissionsResult(MPC.MULTIPLE_PERMISSIONS, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
		assertEquals("", kit.getText().toString());
		assertEquals(needed, ShadowToast.getTextOfLatestToast());

		// Only when both results are granted does the kit load and the pads play.
		mpc.onRequestPermissionsResult(MPC.MULTIPLE_PERMISSIONS, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertEquals("Kit 01", kit.getText().toString());
		touch(mpc, 1);
		assertTrue(played(mpc, 1, R.raw.l0401));
	}

	@Test
	public void startAndReturnFromBackgroundKeepOneLiveSetOfSoundPools() {
		// Create and start build the pools, and resume must reuse that same set.
		ActivityController<MPC> controller = granted().create().start();
		SoundPool created = ReflectionHelpers.getField(controller.get(), "pad1Sound");
		controller.resume();
		assertSame(created, ReflectionHelpers.getField(controller.get(), "pad1Sound"));

		// A stop and restart rebuilds the pools once, and the next resume keeps the rebuilt set;
		// the touch then proves the new pool plays.
		controller.pause().stop().restart();
		SoundPool restarted = ReflectionHelpers.getField(controller.get(), "pad1Sound");
		assertNotSame(created, restarted);
		controller.resume();
		assertSame(restarted, ReflectionHelpers.getField(controller.get(), "pad1Sound"));
		touch(controller.get(), 1);
		assertTrue(played(controller.get(), 1, R.raw.l0401));
	}

	@Test
	public void startWithPermissionsShowsKitOneInTheLcdFontAndThePurchaseButtons() {
		MPC mpc = start();
		TextView kit = mpc.findViewById(R.id.textKit2);
		assertEquals("Kit 01", kit.getText().toString());
		// The shadow's family name holds the asset path the typeface was loaded from.
		ShadowLegacyTypeface font = Shadow.extract(kit.getTypeface());
		assertEquals("Fonts/LCD-L___.ttf", font.getFontDescription().getFamilyName());
		assertEquals(View.VISIBLE, mpc.findViewById(R.id.buymusiceq).getVisibility());
		assertEquals(View.VISIBLE, mpc.findViewById(R.id.removeads).getVisibility());
		assertEquals(View.GONE, mpc.findViewById(R.id.musiceq).getVisibility());
	}

	@Test
	public void eachPadPlaysItsOwnSoundAndLightsWhileHeld() {
		MPC mpc = start();
		for (int n = 1; n <= 16; n++) {
			ImageButton pad = mpc.findViewById(id("pad" + n, "id"));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// In kit 1, pad n plays raw l04 followed by n in two digits; for example, pad 7 plays
			// l0407.
			assertTrue("pad " + n, played(mpc, n, id(String.format("l04%02d", n), "raw")));
			// The pad shows pad_act only while held and returns to pad_pas on release.
			assertEquals(R.drawable.pad_act, resId(pad.getDrawable()));
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			assertEquals(R.drawable.pad_pas, resId(pad.getDrawable()));
		}
	}

	@Test
	public void nextAndPrevCycleThroughTheThreeKits() {
		MPC mpc = start();
		TextView label = mpc.findViewById(R.id.textKit2);
		// Three next clicks wrap from Kit 03 back to Kit 01, then three prev clicks wrap to Kit 03
		// and walk back down. Kits 1, 2 and 3 use the l04, l05 and l07 sounds, so pad 16 plays
		// l0416, l0516 or l0716.
		String[] next = {"Kit 02", "Kit 03", "Kit 01", "Kit 03", "Kit 02", "Kit 01"};
		int[] sounds = {R.raw.l0516, R.raw.l0716, R.raw.l0416, R.raw.l0716, R.raw.l0516, R.raw.l0416};
		for (int i = 0; i < next.length; i++) {
			mpc.findViewById(i < 3 ? R.id.nextKit : R.id.prevKit).performClick();
			assertEquals(next[i], label.getText().toString());
			touch(mpc, 16);
			assertTrue(next[i], played(mpc, 16, sounds[i]));
		}
	}

	@Test
	public void fullscreenWidensThePadsAndBackRestoresThemThenCloses() {
		MPC mpc = start();
		TableLayout table = mpc.findViewById(R.id.tableLayout);
		LinearLayout main = mpc.findViewById(R.id.mainLayout);
		ImageButton pad = mpc.findViewById(R.id.pad1);
		// In landscape the pad table starts square.
		int side = table.getLayoutParams().height;
		assertEquals(side, table.getLayoutParams().width);

		mpc.findViewById(R.id.fullscreen).performClick();
		// Runs the tasks the click posted that are already due, before the widened layout is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, table.getLayoutParams().width);
		assertEquals(R.drawable.pad_backsmall, resId(main.getBackground()));
		assertEquals(R.drawable.pad_pas_b, resId(pad.getDrawable()));

		// The first back press only leaves fullscreen, restoring the size, background and pad
		// image. Only the second press finishes the activity.
		mpc.onBackPressed();
		assertEquals(side, table.getLayoutParams().width);
		assertEquals(side, table.getLayoutParams().height);
		assertEquals(R.drawable.backm, resId(main.getBackground()));
		assertEquals(R.drawable.pad_pas, resId(pad.getDrawable()));
		assertFalse(mpc.isFinishing());

		mpc.onBackPressed();
		assertTrue(mpc.isFinishing());
	}

	@Test
	public void recordTakesTheFirstFreeBeatFileAndSaysWhereItIsAndClosingEndsATake() throws Exception {
		ActivityController<MPC> controller = granted().setup();
		MPC mpc = controller.get();
		// Beat1.aac is taken, so recording must choose the first free name, Beat2.aac.
		File beat1 = new File(Environment.getExternalStorageDirectory(), "MPCPhat/Beat1.aac");
		assertTrue(beat1.createNewFile());
		String beat2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MPCPhat/Beat2.aac";
		ImageButton record = mpc.findViewById(R.id.recordButton);

		record.performClick();
		// Read after the click; the field is read again for the third take because each take may
		// hold a different recorder.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(mpc, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(beat2, recorder.getOutputPath());
		assertEquals(R.drawable.stop2, resId(record.getDrawable()));

		// A second click stops and releases the recorder, restores the rec image and shows the
		// saved path in a dialog.
		record.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(R.drawable.rec, resId(record.getDrawable()));
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File saved", shadowOf(saved).getTitle());
		assertEquals("You can find your recording at " + beat2, shadowOf(saved).getMessage());

		record.performClick();
		recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(mpc, "mediaRecorder"));
		// A take still running at destroy must be released by the activity's own shutdown.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	public void musicEqUnlocksOnlyWhenItsPurchaseIsReported() {
		MPC mpc = start();
		List<String> asked = askedProducts(mpc);
		// Because purchase only reports an error, the click asks for musiceq but unlocks nothing
		// and stores no flag.
		mpc.findViewById(R.id.buymusiceq).performClick();
		assertEquals(Arrays.asList("musiceq"), asked);
		assertEquals(View.GONE, mpc.findViewById(R.id.musiceq).getVisibility());
		assertFalse(prefs().getBoolean("purchased", false));

		// Only this reported purchase hides the buy button, shows the equalizer button, stores
		// purchased=true and starts MainActivity.
		mpc.onProductPurchased("musiceq", new TransactionDetails());
		assertEquals(View.GONE, mpc.findViewById(R.id.buymusiceq).getVisibility());
		assertEquals(View.VISIBLE, mpc.findViewById(R.id.musiceq).getVisibility());
		assertTrue(prefs().getBoolean("purchased", false));
		assertEquals(MainActivity.class.getName(), shadowOf(mpc).getNextStartedActivity().getComponent().getClassName());

		// A new instance reads the stored flag, so the unlock survives a restart.
		MPC later = start();
		assertEquals(View.GONE, later.findViewById(R.id.buymusiceq).getVisibility());
		assertEquals(View.VISIBLE, later.findViewById(R.id.musiceq).getVisibility());
	}

	/** Robolectric's equalizer has a level range of 0..0: give it a real one. */
	@Implements(Equalizer.class)
	public static class RangedEqualizer extends ShadowEqualizer {
		/**
		 * Only the level range is replaced; band count and band levels still behave as
		 * ShadowEqualizer implements them.
		 */
		@Implementation
		protected short[] getBandLevelRange() {
			return new short[]{-1500, 1500};
		}
	}

	@Test
	@Config(shadows = RangedEqualizer.class)
	public void musicEqScreenHasASliderPerBandThatSetsItsLevel() {
		// The flag is stored before start, so the equalizer button shows without any purchase
		// call.
		prefs().edit().putBoolean("purchased", true).commit();
		MPC mpc = start();
		mpc.findViewById(R.id.musiceq).performClick();
		Intent opened = shadowOf(mpc).getNextStartedActivity();
		// Built from the exact intent MPC started, so the screen under test is the one the button
		// opens.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		Equalizer equalizer = ReflectionHelpers.getField(screen, "equalizer");
		assertTrue(equalizer.getEnabled());

		List<SeekBar> sliders = new ArrayList<>();
		// The content view's first child is the column MainActivity set; its SeekBars are
		// collected and its labels skipped.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof SeekBar) sliders.add((SeekBar) layout.getChildAt(i));
		assertEquals(equalizer.getNumberOfBands(), sliders.size());
		// With a range of -1500..1500, each slider starts at 1500, which is level 0.
		assertEquals(1500, sliders.get(2).getProgress());

		// setProgress fires the listener, which ignores fromUser: 2500 + (-1500) sets band 2 to
		// 1000, and progress 0 sets band 4 to the minimum, -1500.
		sliders.get(2).setProgress(2500);
		assertEquals(1000, equalizer.getBandLevel((short) 2));
		sliders.get(4).setProgress(0);
		assertEquals(-1500, equalizer.getBandLevel((short) 4));
	}

	@Test
	public void removingAdsRelaunchesTheAppWithoutTheButtonOrInterstitials() {
		MPC mpc = start();
		// Before ads are removed, the fullscreen click posts a task 2000 ms ahead.
		assertEquals(2000, interstitialDelay(mpc));
		List<String> asked = askedProducts(mpc);
		mpc.findViewById(R.id.removeads).performClick();
		assertEquals(Arrays.asList("removeads"), asked);
		assertFalse(prefs().getBoolean("removeads", false));

		// The reported purchase stores removeads=true, hides the button, finishes the activity and
		// relaunches MPC with FLAG_ACTIVITY_CLEAR_TOP.
		mpc.onProductPurchased("removeads", new TransactionDetails());
		assertEquals(View.GONE, mpc.findViewById(R.id.removeads).getVisibility());
		assertTrue(prefs().getBoolean("removeads", false));
		assertTrue(mpc.isFinishing());
		Intent relaunch = shadowOf(mpc).getNextStartedActivity();
		assertEquals(MPC.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The stored flag keeps the button hidden in a new instance and makes the fullscreen
		// click's last task come sooner than 2000 ms.
		MPC later = start();
		assertEquals(View.GONE, later.findViewById(R.id.removeads).getVisibility());
		assertTrue(interstitialDelay(later) < 2000);
	}
}
