/*
 * Restarts the app. It kills the process whose id arrives in the intent, then waits 800 ms on the
 * main looper. It then launches the package's launcher activity in a cleared task, and finally
 * finishes and exits its own process.
 */
package com.raldavel.pdvoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

// Mata o processo anterior e relança a atividade principal do app, para que
// o backend suba de novo.
public class ReinicioActivity extends Activity {

    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        // Defaults to -1 when the extra is absent, and only a positive pid is killed.
        int pidAnterior = getIntent().getIntExtra(EXTRA_PID, -1);
        if (pidAnterior > 0) {
            android.os.Process.killProcess(pidAnterior);
        }
        new Handler(Looper.getMainLooper())
            .postDelayed(
                () -> {
                    Intent principal = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (principal != null) {
                        // CLEAR_TASK drops any activities left from the old task, so the launcher
                        // activity starts fresh.
                        principal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(principal);
                    }
                    finish();
                    // Ends the process running this activity once the launch has been requested.
                    Runtime.getRuntime().exit(0);
                },
                800
            );
    }
}
