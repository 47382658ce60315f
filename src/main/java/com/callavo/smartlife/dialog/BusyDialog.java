/*
 * Shows a modal spinner dialog with a frame animation and blocks the Back key so the user cannot
 * close it that way. When built with finishOnTimeout, show starts a background thread that polls
 * the clock and, once the timeout has passed, switches the dialog to a timeout message with a
 * visible cancel button. Pressing that button closes the dialog and finishes the owning activity.
 * The context must be a BaseActivity, because the timeout update and the finish call cast it to
 * one.
 */
package com.callavo.smartlife.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;
import com.callavo.smartlife.views.FontTextView;

public class BusyDialog extends Dialog{		
    Context context;
    BusyViews views = new BusyViews();
    /**
     * The timeout and the polling interval are in milliseconds.
     */
    int timeoutMs = 5000;
    int intervalMs = 2500;
    boolean finishOnTimeout = false;
    
    public BusyDialog(Context context, boolean finishOnTimeout) {
        super(context, R.style.activity_translucent);
        this.context = context;
        this.finishOnTimeout = finishOnTimeout;
        
        setContentView(R.layout.dialog_busy);
        views.init();
    }    

    /**
     * Runs on the background thread, so the view changes are handed to the activity's UI thread:
     * the animation stops and is hidden, and the wait text is replaced.
     */
    private void onTimeout() {
    	((BaseActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				views.animation.stop();
				views.animationView.setVisibility(View.GONE);
				views.waitText.setText(context.getString(R.string.please_wait_timeout));
				views.cancelButton.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
    	views.animation.stop();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:        	        	 
	            return false;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void show() { 
		super.show();
		views.animation.start();
		// Polling sleeps in 2500 ms steps while elapsed time is at most 5000 ms, so checks land
		// near 2500, 5000 and 7500 ms and the timeout state appears about 5 to 7.5 seconds after
		// show.
		final Long startTime = System.currentTimeMillis();
		if (finishOnTimeout) {
			// Waits in the background until the timeout has passed, then shows the timeout state
			new Thread(new Runnable() {				
				@Override
				public void run() {
					while (System.currentTimeMillis() - startTime <= timeoutMs) {
						try {
							Thread.sleep(intervalMs);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// A Looper is prepared on this thread before onTimeout runs.
					Looper.prepare();					
					onTimeout();
					// Quit first, so loop() returns at once and the thread ends.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();			
		}
	}

	/**
	 * Holds the dialog's views and their setup; it is an inner class so it can call the dialog's
	 * findViewById, setCanceledOnTouchOutside and dismiss directly.
	 */
	public class BusyViews {
    	ImageView animationView;
    	private AnimationDrawable animation;
		TextView waitText;
		Button cancelButton;
    	
    	public void init() {
    		findViews();
    		fillContent();
    		bindListeners();
    	}
		
    	public void findViews() {
    		animationView = (ImageView) findViewById(R.id.animation);
    		// The animation is taken from the image view's background, so the layout must set an
    		// AnimationDrawable there.
    		animation = (AnimationDrawable) animationView.getBackground();
    		waitText = (FontTextView) findViewById(R.id.textView_wait);
    		cancelButton = (Button) findViewById(R.id.cancel);
    	}
    	
    	public void fillContent() {
    		// INVISIBLE rather than GONE keeps the button's space in the layout, so showing it on
    		// timeout does not shift the other views.
    		cancelButton.setVisibility(View.INVISIBLE);
    		setCanceledOnTouchOutside(false);
    	}
    	
    	public void bindListeners() {
    		cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (finishOnTimeout) {
						((BaseActivity) context).finish();
					}
				}
			});
    	}

	}    
}
