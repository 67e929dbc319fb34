/*
 * Launcher entry point: on creation it only starts the autonotification service, and it sets no
 * layout of its own.
 */
package com.briritec.mobilebooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launcher's start is the only one: it starts the RAM check service
		startService(new Intent(this, autonotification.class));
	}
}
