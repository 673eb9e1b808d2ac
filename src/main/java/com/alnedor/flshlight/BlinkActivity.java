package com.alnedor.flshlight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * Sets the speed of FlashLightActivity's blink loop.
 */
public class BlinkActivity extends Activity {
    /**
     * The time in milliseconds that each on or off phase of the blink lasts, 1 to 1000.
     */
    public static int seek = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blink);
        SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress(seek - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seek = progress + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
