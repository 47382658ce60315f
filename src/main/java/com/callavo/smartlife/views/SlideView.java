/*
 * A SeekBar used as a slide-to-toggle switch. Progress runs from 0 to 1000, and the thumb is kept
 * between lowThreshold (100) and highThreshold (900). On release, a position of 880 or more snaps
 * to 900 and counts as on; anything lower snaps to 100 and counts as off. switchListener is called
 * only when that on/off state actually changes, and setEnabled sets the state in code without
 * calling the listener.
 */
package com.callavo.smartlife.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.callavo.smartlife.views.listener.SlideSwitchListener;

public class SlideView extends SeekBar implements  SeekBar.OnSeekBarChangeListener {


    public SlideView(Context context) {
        super(context);
        initSlider();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSlider();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSlider();
    }

    int startProgress =100;

    int currentProgress=startProgress;

    int maxProgress=1000;

    /**
     * Field initializers run before the constructor body, so initSlider sees 100 and 900 here.
     */
    int lowThreshold=maxProgress/10;

    int highThreshold=(int)(maxProgress*0.9);
    boolean switchedOn=false;


    SlideSwitchListener switchListener;




    public void initSlider()
    {
        this.setMax(maxProgress);
        this.setProgress(startProgress);
        this.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onProgressChanged(SeekBar slider, int progress, boolean isByUser) {
      // Ignore large jumps made by the user so the thumb must be dragged
      if((Math.abs(currentProgress-progress)>200) && isByUser)
      {
          slider.setProgress(currentProgress);
      }
        else
      {
          currentProgress=progress;
      }

        // setProgress calls this method again with isByUser false, which moves currentProgress to
        // the clamped value.
        if(currentProgress<=lowThreshold)
        {
            this.setProgress(lowThreshold);
        }else if(currentProgress>=highThreshold)
        {
            this.setProgress(highThreshold);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar slider) {
        // Starting from the thumb's current position lets the 200-step jump check measure the drag
        // from where the touch begins.
        currentProgress=slider.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar slider) {
        // Example: released at 890, the thumb snaps to 900 and onSwitchOn fires unless the switch
        // was already on; released at 870, it snaps to 100.
        if(slider.getProgress()>=880)
        {
            this.setProgress(highThreshold);
            if(switchListener!=null && !switchedOn)
            {
                switchedOn=true;
                switchListener.onSwitchOn();
            }

        }else{
            this.setProgress(lowThreshold);
            if(switchListener!=null && switchedOn)
            {
                switchedOn=false;
                switchListener.onSwitchOff();

            }
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        // The switch state is set at once without calling switchListener. The thumb move is posted
        // to a Handler on the calling thread's Looper, so it runs after the current message.
        final int targetProgress=enabled?highThreshold:lowThreshold;
        this.switchedOn=enabled;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setProgress(targetProgress);
            }
        });
    }

    public void setOnSwitchListener(SlideSwitchListener l)
    {
        switchListener=l;
    }

}
