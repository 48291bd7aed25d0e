/*
 * Builds a vertical column with a frequency label and a level slider for each band of an equalizer
 * on audio session 0. The equalizer is enabled when the screen is created and released when it is
 * destroyed.
 */
package mpc.music.star.amazon;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** The Music EQ screen that the "musiceq" purchase unlocks: one slider per band of an equalizer on the output mix. */
public class MainActivity extends Activity {

	private Equalizer equalizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		equalizer = new Equalizer(0, 0);
		equalizer.setEnabled(true);
		short[] range = equalizer.getBandLevelRange();
		final short minLevel = range[0];
		for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
			// Copied into a final local so each listener keeps its own band while the loop counter
			// moves on.
			final short b = band;
			TextView label = new TextView(this);
			// getCenterFreq reports milliHertz, so dividing by 1000 shows Hertz.
			label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
			layout.addView(label);
			SeekBar seekBar = new SeekBar(this);
			// Progress is the level's offset from the minimum. For a range of -1500..1500 the
			// slider runs 0..3000 and starts at 1500, which is level 0; progress 2500 sets level
			// 1000.
			seekBar.setMax(range[1] - minLevel);
			seekBar.setProgress(-minLevel);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					equalizer.setBandLevel(b, (short) (progress + minLevel));
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			layout.addView(seekBar);
		}
	}

	@Override
	protected void onDestroy() {
		equalizer.release();
		super.onDestroy();
	}
}
