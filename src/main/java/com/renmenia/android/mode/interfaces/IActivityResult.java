/*
 * Callback that forwards an activity result: request code, result code and the returned Intent.
 */
package com.renmenia.android.mode.interfaces;

import android.content.Intent;

public interface IActivityResult {  
    void activityResult(int requestCode, int resultCode, Intent data);  
}
