/*
 * A launcher with no UI: each launch sends one start command to FlashService, which toggles the
 * torch, and then the activity closes itself at once.
 */
package de.belrora.flashtorch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FlashTorch", "onCreate");
        startService(new Intent(this, FlashService.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("FlashTorch", "onDestroy");
    }
}
