/*
 * Activity that calls only the default onCreate and sets no layout of its own.
 */
package com.valvorio.optimizer;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	
	
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
}
}
