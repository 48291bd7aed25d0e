/*
 * Runs a 16-pad drum sampler screen. Touching a pad shows its pressed image and plays that pad's
 * sample from the current kit, the arrow buttons cycle through three kits, and the record button
 * captures microphone audio into numbered AAC files on external storage. Setup lives in init,
 * which onCreate calls directly below Android M; otherwise it runs only once both permissions are
 * granted, either at once or later from onRequestPermissionsResult. InitSoundPools creates
 * seventeen SoundPools, LoadKit fills them according to kit, and onPause releases them, with
 * soundPoolsLive recording which state they are in. Purchase flags kept in the "musiceqpref"
 * preferences decide which buttons are visible and whether interstitial ads are shown.
 */
package mpc.music.star.amazon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mpc.music.star.R;

/**
 * The activity itself is the touch listener registered on every pad and the billing handler passed
 * to BillingProcessor, so pad presses and purchase results both arrive as calls on this instance.
 */
public class MPC extends Activity implements View.OnTouchListener, BillingProcessor.IBillingHandler{

	private InterstitialAd mInterstitialAd;
	private MediaRecorder mediaRecorder;
	private ImageButton recordButton;
	/**
	 * Path of the recording in progress or of the last one, shown in the "File saved" dialog that
	 * stopAudio opens.
	 */
	private static String audioFilePath;
	/**
	 * True from the start in recordAudio until stopAudio stops the recorder; onDestroy checks it
	 * to stop an active recording before releasing the recorder.
	 */
	private boolean isRecording = false;
	/**
	 * Starting suffix for the next recording's file name; recordAudio only ever raises it, so each
	 * new search for a free name begins at the last number used.
	 */
	private int fileNum = 1;
	private MediaPlayer mp;
	private ImageButton nextKit, prevKit, fullscreenBtn, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, pad10, pad11, pad12, pad13, pad14, pad15, pad16;
	/**
	 * padAct and padPas are the pressed and unpressed pad images for the normal grid; padActf and
	 * padPasf are the same pair for fullscreen.
	 */
	private Drawable 	padAct, padPas, padActf, padPasf, anim;
	/**
	 * Each pad has its own pool with a single stream, so playing one pad never takes a stream away
	 * from another pad; clickSound plays the button click.
	 */
	private SoundPool pad1Sound, pad2Sound, pad3Sound, pad4Sound, pad5Sound, pad6Sound, pad7Sound, pad8Sound, pad9Sound, pad10Sound, pad11Sound, pad12Sound, pad13Sound, pad14Sound, pad15Sound, pad16Sound, clickSound;
	/**
	 * Sample IDs returned by load and passed to play on the same pool. An ID is only meaningful
	 * for the pool that returned it, so pad1Id must always be played on pad1Sound.
	 */
	private int pad1Id, pad2Id, pad3Id, pad4Id, pad5Id, pad6Id, pad7Id, pad8Id, pad9Id, pad10Id, pad11Id, pad12Id, pad13Id, pad14Id, pad15Id, pad16Id, clickId;
	private TextView kitText2;
	private AdView mAdView;
    BillingProcessor bp;

	/**
	 * Selects the drawable set in SetImagePad and SetImagePadAll, and tells onBackPressed whether
	 * to leave fullscreen or close the screen.
	 */
	private boolean fullscreen;
	/**
	 * Current kit in the range 1 to 3; LoadKit picks the sample group from it, and NextKit and
	 * PrevKit wrap it around.
	 */
	private int kit;
	/**
	 * True once the pools exist, false after onPause has released them; InitSoundPools reads it to
	 * decide between rebuilding the pools and only reloading samples.
	 */
	private boolean soundPoolsLive;

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public static final int MULTIPLE_PERMISSIONS = 2;
	/**
	 * Microphone access is needed for recording, and external storage write access for the MPCPhat
	 * folder and the files written into it.
	 */
	String[] permissionsList = new String[]{Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private void requestNewInterstitial(){
	}

	/**
	 * When the pools are still live, only the current kit is loaded again into the existing pools;
	 * otherwise all seventeen pools are created before LoadKit fills them.
	 */
	private void InitSoundPools(){
		if (soundPoolsLive) { LoadKit(); return; }
		soundPoolsLive = true;

		// The test is strictly greater than Lollipop, so API 21 itself still takes the constructor
		// path below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			pad1Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad2Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad3Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad4Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad5Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad6Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad7Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad8Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad9Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad10Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad11Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad12Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad13Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad14Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad15Sound = new SoundPool.Builder().setMaxStreams(1).build();
			pad16Sound = new SoundPool.Builder().setMaxStreams(1).build();
			clickSound = new SoundPool.Builder().setMaxStreams(1).build();

			LoadKit();
		}else{
			// Legacy constructor with one stream per pool on the music stream, matching the
			// single-stream pools built above.
			pad1Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad2Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad3Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad4Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad5Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad6Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad7Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad8Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad9Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad10Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad11Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad12Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad13Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad14Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad15Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			pad16Sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
			clickSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);

			LoadKit();
		}
	}

	/**
	 * Loads the click and then the sixteen samples of the current kit into their pools. Samples
	 * loaded earlier are not unloaded; overwriting the ID fields means play only ever uses the
	 * newest ones.
	 */
	private void LoadKit(){
		clickId = clickSound.load(this, R.raw.click, 1);

		// For example, kit 2 loads the resource group numbered 0501 to 0516, one file per pad in
		// order. A value outside 1 to 3 loads only the click and leaves the previous pad IDs
		// unchanged.
		switch(kit){
		case 1:
			pad1Id = pad1Sound.load(this, R.raw.l0401, 1);
			pad2Id = pad2Sound.load(this, R.raw.l0402, 1);
			pad3Id = pad3Sound.load(this, R.raw.l0403, 1);
			pad4Id = pad4Sound.load(this, R.raw.l0404, 1);
			pad5Id = pad5Sound.load(this, R.raw.l0405, 1);
			pad6Id = pad6Sound.load(this, R.raw.l0406, 1);
			pad7Id = pad7Sound.load(this, R.raw.l0407, 1);
			pad8Id = pad8Sound.load(this, R.raw.l0408, 1);
			pad9Id = pad9Sound.load(this, R.raw.l0409, 1);
			pad10Id = pad10Sound.load(this, R.raw.l0410, 1);
			pad11Id = pad11Sound.load(this, R.raw.l0411, 1);
			pad12Id = pad12Sound.load(this, R.raw.l0412, 1);
			pad13Id = pad13Sound.load(this, R.raw.l0413, 1);
			pad14Id = pad14Sound.load(this, R.raw.l0414, 1);
			pad15Id = pad15Sound.load(this, R.raw.l0415, 1);
			pad16Id = pad16Sound.load(this, R.raw.l0416, 1);
			break;
		case 2:
			pad1Id = pad1Sound.load(this, R.raw.l0501, 1);
			pad2Id = pad2Sound.load(this, R.raw.l0502, 1);
			pad3Id = pad3Sound.load(this, R.raw.l0503, 1);
			pad4Id = pad4Sound.load(this, R.raw.l0504, 1);
			pad5Id = pad5Sound.load(this, R.raw.l0505, 1);
			pad6Id = pad6Sound.load(this, R.raw.l0506, 1);
			pad7Id = pad7Sound.load(this, R.raw.l0507, 1);
			pad8Id = pad8Sound.load(this, R.raw.l0508, 1);
			pad9Id = pad9Sound.load(this, R.raw.l0509, 1);
			pad10Id = pad10Sound.load(this, R.raw.l0510, 1);
			pad11Id = pad11Sound.load(this, R.raw.l0511, 1);
			pad12Id = pad12Sound.load(this, R.raw.l0512, 1);
			pad13Id = pad13Sound.load(this, R.raw.l0513, 1);
			pad14Id = pad14Sound.load(this, R.raw.l0514, 1);
			pad15Id = pad15Sound.load(this, R.raw.l0515, 1);
			pad16Id = pad16Sound.load(this, R.raw.l0516, 1);
			break;
		case 3:
			pad1Id = pad1Sound.load(this, R.raw.l0701, 1);
			pad2Id = pad2Sound.load(this, R.raw.l0702, 1);
			pad3Id = pad3Sound.load(this, R.raw.l0703, 1);
			pad4Id = pad4Sound.load(this, R.raw.l0704, 1);
			pad5Id = pad5Sound.load(this, R.raw.l0705, 1);
			pad6Id = pad6Sound.load(this, R.raw.l0706, 1);
			pad7Id = pad7Sound.load(this, R.raw.l0707, 1);
			pad8Id = pad8Sound.load(this, R.raw.l0708, 1);
			pad9Id = pad9Sound.load(this, R.raw.l0709, 1);
			pad10Id = pad10Sound.load(this, R.raw.l0710, 1);
			pad11Id = pad11Sound.load(this, R.raw.l0711, 1);
			pad12Id = pad12Sound.load(this, R.raw.l0712, 1);
			pad13Id = pad13Sound.load(this, R.raw.l0713, 1);
			pad14Id = pad14Sound.load(this, R.raw.l0714, 1);
			pad15Id = pad15Sound.load(this, R.raw.l0715, 1);
			pad16Id = pad16Sound.load(this, R.raw.l0716, 1);
			break;
		default:
			System.out.println("Unknown result");
		}
	}

	/**
	 * Picks one of the four pad images, using fullscreen to choose the set and press to choose
	 * pressed or unpressed.
	 */
	private void SetImagePad(ImageButton pad, boolean press){
		if(fullscreen){
			if(press) pad.setImageDrawable(padActf);
			else pad.setImageDrawable(padPasf);
		}else{
			if(press) pad.setImageDrawable(padAct);
			else pad.setImageDrawable(padPas);
		}
	}

	/**
	 * Resets every pad to the unpressed image of the current mode. A NullPointerException, as when
	 * init has not yet looked up the pads, is swallowed and leaves any pads not yet reached
	 * unchanged.
	 */
	private void SetImagePadAll(){
		try{
		if(fullscreen){
			pad1.setImageDrawable(padPasf);
			pad2.setImageDrawable(padPasf);
			pad3.setImageDrawable(padPasf);
			pad4.setImageDrawable(padPasf);
			pad5.setImageDrawable(padPasf);
			pad6.setImageDrawable(padPasf);
			pad7.setImageDrawable(padPasf);
			pad8.setImageDrawable(padPasf);
			pad9.setImageDrawable(padPasf);
			pad10.setImageDrawable(padPasf);
			pad11.setImageDrawable(padPasf);
			pad12.setImageDrawable(padPasf);
			pad13.setImageDrawable(padPasf);
			pad14.setImageDrawable(padPasf);
			pad15.setImageDrawable(padPasf);
			pad16.setImageDrawable(padPasf);
		}else{
			pad1.setImageDrawable(padPas);
			pad2.setImageDrawable(padPas);
			pad3.setImageDrawable(padPas);
			pad4.setImageDrawable(padPas);
			pad5.setImageDrawable(padPas);
			pad6.setImageDrawable(padPas);
			pad7.setImageDrawable(padPas);
			pad8.setImageDrawable(padPas);
			pad9.setImageDrawable(padPas);
			pad10.setImageDrawable(padPas);
			pad11.setImageDrawable(padPas);
			pad12.setImageDrawable(padPas);
			pad13.setImageDrawable(padPas);
			pad14.setImageDrawable(padPas);
			pad15.setImageDrawable(padPas);
			pad16.setImageDrawable(padPas);
		}
		}catch(NullPointerException e){

		}
	}

	/**
	 * Widens the pad grid to the parent's full width and switches the background to the fullscreen
	 * image. Unless ads were removed, it schedules an interstitial two seconds later.
	 */
	public void Fullscreen(View v){
		SharedPreferences musiceqPrefs = getSharedPreferences("musiceqpref", 0);
		boolean removeAds = musiceqPrefs.getBoolean("removeads", false);
		if(!removeAds){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mInterstitialAd.show();
					// A new ad is requested right after showing one, so another is ready the next
					// time an interstitial is triggered.
					mInterstitialAd.loadAd(new AdRequest.Builder().build());
				}
			}, 2000);
		}
		clickSound.play(clickId, 0.5f, 0.5f, 1, 0, 1f);
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		fullscreen = true;
		// Only the width changes here; the height keeps the square size set by the layout listener
		// in init.
		ViewGroup.LayoutParams params = tableLayout.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundResource(R.drawable.pad_backsmall);
		tableLayout.setLayoutParams(params);
		SetImagePadAll();
	}

	/**
	 * Starts the purchase flow for the "musiceq" product; on success the result comes back through
	 * onActivityResult and then onProductPurchased.
	 */
	public void buymusiceq(View v){

		bp.purchase(this, "musiceq");

	}

	public void musiceq(View v){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Starts the purchase for "removeads"; onProductPurchased treats any product other than
	 * "musiceq" as this one.
	 */
	public void removeads(View v){

		bp.purchase(this, "removeads");
	}

	/**
	 * Moves forward one kit, wrapping from 3 back to 1, then reloads the samples and the label.
	 */
	public void NextKit(View v){
		clickSound.play(clickId, 0.5f, 0.5f, 1, 0, 1f);
		if(kit < 3)kit++;
		else kit = 1;
		LoadKit();
		SetText();
	}

	/**
	 * Moves back one kit, wrapping from 1 to 3, then reloads the samples and the label.
	 */
	public void PrevKit(View v){
		clickSound.play(clickId, 0.5f, 0.5f, 1, 0, 1f);
		if(kit > 1)kit--;
		else kit = 3;
		LoadKit();
		SetText();
	}

	/**
	 * Shows the kit number in the label. The NullPointerException catch covers the case where
	 * kitText2 has not been looked up yet.
	 */
	public void SetText(){
		try{
			if(kit == 1) kitText2.setText("Kit 01");
			if(kit == 2) kitText2.setText("Kit 02");
			if(kit == 3) kitText2.setText("Kit 03");
		}catch(NullPointerException e){

		}
	}

	/**
	 * Converts density-independent pixels to pixels; for example, 10 at a density of 2.0 gives
	 * 20.0.
	 */
	public float convertFromDp(int i){
		final float scale = getResources().getDisplayMetrics().density;
		return i * scale;
	}

	/**
	 * In fullscreen, back returns to the normal grid instead of leaving the screen. Outside
	 * fullscreen it keeps the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (fullscreen){
			fullscreen = false;
			clickSound.play(clickId, 0.5f, 0.5f, 1, 0, 1f);
			TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
			// The grid becomes a square whose side is the smaller of its current width and height;
			// for example, 1080 by 800 becomes 800 by 800.
			int width = tableLayout.getWidth();
			int side = tableLayout.getHeight();
			if(width < side) side = width;
			ViewGroup.LayoutParams params = tableLayout.getLayoutParams();
			params.width = side;
			params.height = side;
			tableLayout.setLayoutParams(params);
			SetImagePadAll();
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.setBackgroundResource(R.drawable.backm);
		}else super.onBackPressed();
	}

	/**
	 * Rebuilds the pools that onPause released. On the first resume after init the pools are still
	 * live, so only the current kit is loaded again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		InitSoundPools();
	}

	/**
	 * Requests a fullscreen window and inflates the layout before any lookups. On Android M and
	 * above, init runs here only if both permissions are already granted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_mpc);

		//if Android M or higher
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			//check the permission
			if(checkPermissions()){
			    init();
			}
		}else{
			init();
		}
	}

	/**
	 * Sets up billing, ads, purchase-dependent buttons, the square grid, pad views, the recording
	 * folder, touch listeners, the kit label and finally the sound pools. The pad images and the
	 * kit are set before InitSoundPools and SetText, which rely on them.
	 */
	public void init() {
		// Purchase results are routed back to this activity's IBillingHandler callbacks.
		bp = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);


		mInterstitialAd = new InterstitialAd(this);
		// set the ad unit ID
		mInterstitialAd.setAdUnitId(getString(R.string.inter));

		SharedPreferences musiceqPrefs = getSharedPreferences("musiceqpref", 0);
		boolean purchased = musiceqPrefs.getBoolean("purchased", false);
		boolean removeAds = musiceqPrefs.getBoolean("removeads", false);

		// A bought "musiceq" swaps the buy button for the button that opens MainActivity.
		if(purchased){
			((ImageButton) findViewById(R.id.buymusiceq)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.musiceq)).setVisibility(View.VISIBLE);
		}else{
			((ImageButton) findViewById(R.id.buymusiceq)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.musiceq)).setVisibility(View.GONE);
		}

		if(removeAds){
			((ImageButton) findViewById(R.id.removeads)).setVisibility(View.GONE);
		}else{
			((ImageButton) findViewById(R.id.removeads)).setVisibility(View.VISIBLE);

			// The ad SDK is started, and the first interstitial requested, only when ads have not
			// been removed.
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
			StartAppAd.disableSplash();

			mInterstitialAd.loadAd(new AdRequest.Builder().build());
		}

		final TableLayout tableLayout = (TableLayout) MPC.this.findViewById(R.id.tableLayout);
		ViewTreeObserver vto = tableLayout.getViewTreeObserver(); 
		// Waits for the first layout pass so the grid has a measured height, then makes the grid
		// square with that height as its side.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override
				public void onGlobalLayout() {
					int height = tableLayout.getHeight();
					ViewGroup.LayoutParams params = tableLayout.getLayoutParams();
					params.width = height;
					params.height = height;
					tableLayout.setLayoutParams(params);
					ViewTreeObserver obs = tableLayout.getViewTreeObserver();
					// Setting layout params triggers another layout pass; removing the listener
					// after its first run stops it from resizing the grid again on every later
					// pass.
					obs.removeOnGlobalLayoutListener(this);
				} 
			});

		// Each run of init starts on kit 1 in the normal, non-fullscreen grid.
		kit = 1;
		fullscreen = false;
		padAct = getResources().getDrawable(R.drawable.pad_act); 
		padPas = getResources().getDrawable(R.drawable.pad_pas);
		padActf = getResources().getDrawable(R.drawable.pad_act_b); 
		padPasf = getResources().getDrawable(R.drawable.pad_pas_b);
		pad1 = (ImageButton) findViewById(R.id.pad1);
		pad2 = (ImageButton) findViewById(R.id.pad2);
		pad3 = (ImageButton) findViewById(R.id.pad3);
		pad4 = (ImageButton) findViewById(R.id.pad4);
		pad5 = (ImageButton) findViewById(R.id.pad5);
		pad6 = (ImageButton) findViewById(R.id.pad6);
		pad7 = (ImageButton) findViewById(R.id.pad7);
		pad8 = (ImageButton) findViewById(R.id.pad8);
		pad9 = (ImageButton) findViewById(R.id.pad9);
		pad10 = (ImageButton) findViewById(R.id.pad10);
		pad11 = (ImageButton) findViewById(R.id.pad11);
		pad12 = (ImageButton) findViewById(R.id.pad12);
		pad13 = (ImageButton) findViewById(R.id.pad13);
		pad14 = (ImageButton) findViewById(R.id.pad14);
		pad15 = (ImageButton) findViewById(R.id.pad15);
		pad16 = (ImageButton) findViewById(R.id.pad16);
		nextKit = (ImageButton) findViewById(R.id.nextKit);
		prevKit = (ImageButton) findViewById(R.id.prevKit);
		fullscreenBtn = (ImageButton) findViewById(R.id.fullscreen);
		recordButton = (ImageButton) findViewById(R.id.recordButton);

		// Recordings are written into this folder, so recordAudio depends on it existing. The
		// result of mkdirs is not checked.
		String audiopath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MPCPhat/";
		File folder = new File(audiopath);
		folder.mkdirs();
		// Placeholder recorder; recordAudio releases it and creates a fresh one for each
		// recording.
		mediaRecorder = new MediaRecorder();

		pad1.setOnTouchListener(this);
		pad2.setOnTouchListener(this);
		pad3.setOnTouchListener(this);
		pad4.setOnTouchListener(this);
		pad5.setOnTouchListener(this);
		pad6.setOnTouchListener(this);
		pad7.setOnTouchListener(this);
		pad8.setOnTouchListener(this);
		pad9.setOnTouchListener(this);
		pad10.setOnTouchListener(this);
		pad11.setOnTouchListener(this);
		pad12.setOnTouchListener(this);
		pad13.setOnTouchListener(this);
		pad14.setOnTouchListener(this);
		pad15.setOnTouchListener(this);
		pad16.setOnTouchListener(this);
		// onTouch returns false for these two buttons, so their touches still go on to the normal
		// click handling.
		nextKit.setOnTouchListener(this);
		prevKit.setOnTouchListener(this);
		// The system click is turned off because the kit and fullscreen handlers play their own
		// click sound.
		nextKit.setSoundEffectsEnabled(false);
		prevKit.setSoundEffectsEnabled(false);
		fullscreenBtn.setSoundEffectsEnabled(false);
		kitText2 = (TextView) findViewById(R.id.textKit2);
		// Loads the LCD-style font from the app's assets for the kit label.
		Typeface font = Typeface.createFromAsset(getAssets(), "Fonts/LCD-L___.ttf");
		kitText2.setTypeface(font);

		SetText();

		InitSoundPools();
	}


	/**
	 * For "musiceq", it shows the button that opens MainActivity, saves the flag and opens
	 * MainActivity. Any other product is saved as removeads, and the app restarts from its launch
	 * activity so that init runs again without ads. commit writes the flag synchronously, so it is
	 * stored before finish.
	 */
	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if(productId.equals("musiceq")){
			((ImageButton) findViewById(R.id.buymusiceq)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.musiceq)).setVisibility(View.VISIBLE);
			SharedPreferences musiceqPrefs = getSharedPreferences("musiceqpref", 0);
			SharedPreferences.Editor musiceqEditor = musiceqPrefs.edit();
			musiceqEditor.putBoolean("purchased", true);
			musiceqEditor.commit();
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);

		}else{
			((ImageButton) findViewById(R.id.removeads)).setVisibility(View.GONE);
			SharedPreferences musiceqPrefs = getSharedPreferences("musiceqpref", 0);
			SharedPreferences.Editor musiceqEditor = musiceqPrefs.edit();
			musiceqEditor.putBoolean("removeads", true);
			musiceqEditor.commit();

			Intent mStartActivity = getBaseContext().getPackageManager()
			.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(mStartActivity);
		}
	}
	/**
	 * No action is taken on restored history, billing errors or billing initialization.
	 */
	@Override
	public void onPurchaseHistoryRestored() {}
	@Override
	public void onBillingError(int errorCode, Throwable error) {}
	@Override
	public void onBillingInitialized() {}


	/**
	 * The billing processor gets first chance at every result; only results it does not handle are
	 * passed to the default implementation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * An active recording is stopped before the recorder is released, and the billing processor is
	 * released if it was created.
	 */
	@Override
	public void onDestroy() {
		if (bp != null)
			bp.release();
		if (isRecording)
			mediaRecorder.stop();
		if (mediaRecorder != null)
			mediaRecorder.release();

		super.onDestroy();
	}

	/**
	 * Collects every permission not yet granted and requests them all in one dialog, returning
	 * false. It returns true only when nothing is missing, so the caller can run init at once.
	 */
	private boolean checkPermissions() {
		int result;
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p:permissionsList) {
			result = ContextCompat.checkSelfPermission(this,p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
										   grantResults) {
		switch (requestCode) {
			case MULTIPLE_PERMISSIONS:{
				String message = "";
				// Permission is treated as granted only when the result array is non-empty and
				// every entry is granted. For example, granted plus denied gives false, and an
				// empty array counts as a refusal.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					// permissions granted.
					init();
				} else {
					// The toast lists both permissions the screen needs, not just the ones that
					// were refused.
					for (String per : permissionsList) {
						message = message + "\n" + per;
					}
					Toast.makeText(this, "Permissions needed:" + message, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	/**
	 * Frees all seventeen pools while the screen is not visible. Clearing soundPoolsLive makes the
	 * next InitSoundPools build new pools instead of loading into released ones.
	 */
	@Override
	public void onPause() {
		super.onPause();
		soundPoolsLive = false;
		pad1Sound.release();
		pad2Sound.release();
		pad3Sound.release();
		pad4Sound.release();
		pad5Sound.release();
		pad6Sound.release();
		pad7Sound.release();
		pad8Sound.release();
		pad9Sound.release();
		pad10Sound.release();
		pad11Sound.release();
		pad12Sound.release();
		pad13Sound.release();
		pad14Sound.release();
		pad15Sound.release();
		pad16Sound.release();
		clickSound.release();
	}

	/**
	 * Pools are rebuilt here, and the onResume that follows then finds them live and only reloads
	 * the current kit.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		InitSoundPools();
	}

	/**
	 * For each pad, a down event shows the pressed image and plays its sample at half volume on
	 * both channels with no looping and normal rate, and an up event restores the unpressed image.
	 * Other actions, such as a move or a cancel, and touches on any other view return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.pad1 && event.getAction() == MotionEvent.ACTION_DOWN){
			SetImagePad(pad1, true);
			pad1Sound.play(pad1Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad1 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad1, false);
			return true;
		}
		else if(v.getId() == R.id.pad2 && event.getAction() == MotionEvent.ACTION_DOWN){
			SetImagePad(pad2, true);
			pad2Sound.play(pad2Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad2 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad2, false);
			return true;
		}else if(v.getId() == R.id.pad3 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad3, true);
			pad3Sound.play(pad3Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad3 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad3, false);
			return true;
		}else if(v.getId() == R.id.pad4 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad4, true);
			pad4Sound.play(pad4Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad4 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad4, false);
			return true;
		}else if(v.getId() == R.id.pad5 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad5, true);
			pad5Sound.play(pad5Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad5 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad5, false);
			return true;
		}else if(v.getId() == R.id.pad6 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad6, true);
			pad6Sound.play(pad6Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad6 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad6, false);
			return true;
		}else if(v.getId() == R.id.pad7 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad7, true);
			pad7Sound.play(pad7Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad7 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad7, false);
			return true;
		}else if(v.getId() == R.id.pad8 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad8, true);
			pad8Sound.play(pad8Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad8 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad8, false);
			return true;
		}else if(v.getId() == R.id.pad9 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad9, true);
			pad9Sound.play(pad9Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad9 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad9, false);
			return true;
		}else if(v.getId() == R.id.pad10 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad10, true);
			pad10Sound.play(pad10Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad10 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad10, false);
			return true;
		}else if(v.getId() == R.id.pad11 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad11, true);
			pad11Sound.play(pad11Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad11 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad11, false);
			return true;
		}else if(v.getId() == R.id.pad12 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad12, true);
			pad12Sound.play(pad12Id, 0.5f, 0.5f, 1, 0, 1f);

			return true;
		}else if(v.getId() == R.id.pad12 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad12, false);
			return true;
		}else if(v.getId() == R.id.pad13 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad13, true);
			pad13Sound.play(pad13Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad13 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad13, false);
			return true;
		}else if(v.getId() == R.id.pad14 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad14, true);
			pad14Sound.play(pad14Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad14 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad14, false);
			return true;
		}else if(v.getId() == R.id.pad15 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad15, true);
			pad15Sound.play(pad15Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad15 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad15, false);
			return true;
		}else if(v.getId() == R.id.pad16 && event.getAction() == MotionEvent.ACTION_DOWN){

			SetImagePad(pad16, true);
			pad16Sound.play(pad16Id, 0.5f, 0.5f, 1, 0, 1f);
			return true;
		}else if(v.getId() == R.id.pad16 && event.getAction() == MotionEvent.ACTION_UP){
			SetImagePad(pad16, false);
			return true;
		}

		else return false;
	}

	public void recordAudio(View view) throws IOException {
		// stopAudio() releases and clears the recorder, so a new one is created for each take
		if(isRecording){
			stopAudio(view);
		}else{
			// Probing for a free name: if Beat1.aac and Beat2.aac exist, the loop settles on
			// Beat3.aac and leaves fileNum at 3.
			audioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MPCPhat/Beat" + Integer.toString(fileNum) + ".aac";
			// Any earlier recorder is released first so that only one holds the microphone.
			if (mediaRecorder != null) mediaRecorder.release();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();
			// MediaRecorder requires this order of steps: source, then output format, then output
			// file and encoder, then prepare, then start; calling them out of order throws
			// IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// The container is MPEG-4 with AAC audio, even though the file name ends in .aac.
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			File file = new File(audioFilePath);
			while (file.exists()) {
				fileNum++;
				audioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MPCPhat/Beat" + Integer.toString(fileNum) + ".aac";
				file = new File(audioFilePath);
			}
			mediaRecorder.setOutputFile(audioFilePath);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.prepare();
			isRecording = true;
			mediaRecorder.start();
			recordButton.setImageResource(R.drawable.stop2);
		}
	}

	/**
	 * Does nothing unless a recording is running. It stops and releases the recorder, then shows
	 * where the file was saved.
	 */
	public void stopAudio(View view) {
		if (mediaRecorder != null && isRecording) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
			recordButton.setImageResource(R.drawable.rec);
			AlertDialog alertDialog = new AlertDialog.Builder(
				MPC.this).create();
			alertDialog.setTitle("File saved");
			alertDialog.setMessage("You can find your recording at " + audioFilePath);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  // After OK, an interstitial is shown two seconds later
										  // unless ads were removed. The flag is read when the
										  // delayed task runs, so a purchase made in the meantime
										  // is respected.
										  Handler handler = new Handler();
										  handler.postDelayed(new Runnable() {
											  @Override
											  public void run() {
												  SharedPreferences musiceqPrefs = getSharedPreferences("musiceqpref", 0);
												  boolean removeAds = musiceqPrefs.getBoolean("removeads", false);
												  if(!removeAds){
													  mInterstitialAd.show();
													  mInterstitialAd.loadAd(new AdRequest.Builder().build());
												  }
											  }
										  }, 2000);
									  }
								  });
			alertDialog.show();
		}
	}
}
