/*
 * Lets the user choose one string from a scrolling wheel and confirm it. The constructor inflates
 * the layout and stores the items and the initial choice, then init sizes the views, loads the
 * wheel and wires the listeners. The listener is attached afterwards with setListener. Wheel
 * selections are passed to the listener and recorded, and the confirm button reports the recorded
 * item and closes the dialog. Sizes come from BaseActivity.displayMetrics, which must already be
 * filled.
 */
package com.callavo.smartlife.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;
import com.callavo.smartlife.views.LuckWheel;
import com.callavo.smartlife.views.LuckWheelCallbacks;

public class WheelDialog extends Dialog {		
	public interface WheelListener {
		void onConfirm(String item);
		void onSelected(String item);
	}
	
	LuckWheel wheel;	
	LinearLayout layout;
	Button confirmButton; 
	WheelListener listener;
	String[] items;
	Context context;
	int defaultIndex = 0;
	String initialItem = "";
	/**
	 * Holds the item that confirm will report; it stays empty until an initial item is given or a
	 * selection is recorded.
	 */
	String selectedItem = "";
	
    public WheelDialog(Context context, String[] items, String initialItem) {        
        super(context, R.style.dialog_translucent);
        setContentView(R.layout.dialog_wheel);
        
        this.context = context;
        this.items = items;
        this.initialItem = initialItem;
        init();
     }
     
	private void init() {
        findViews();
        setupWheel();       
        bindListeners();
	}	

	private void findViews() {   
		wheel  = (LuckWheel) findViewById(R.id.luck_wheel);
		layout = (LinearLayout) findViewById(R.id.layout);
		confirmButton = (Button) findViewById(R.id.confirm);
	}
	
	private void setupWheel() {		
		ViewGroup.LayoutParams params  = layout.getLayoutParams();
        // The container is half the screen height and the width divided by 1.5, for example 1080
        // pixels wide gives 720.
        params.height = BaseActivity.displayMetrics.heightPixels / 2;
        params.width  = (int) (BaseActivity.displayMetrics.widthPixels / 1.5);
        
        wheel.getLayoutParams().height = BaseActivity.displayMetrics.heightPixels / 3;
        wheel.setTextColor(Color.parseColor("#FFFFFF"));        
        wheel.setItems(items);
        
        // A non-empty initial item is centred and counts as selected right away; otherwise the
        // wheel is centred on index 0 and nothing is recorded as selected.
        if (initialItem.length() > 0) {
            wheel.setCenterItem(initialItem);
            selectedItem = initialItem;
        } else {
            wheel.setCenterItem(defaultIndex); 
        }
	}
	
	private void bindListeners() {
		wheel.setLuckWheelListener(new LuckWheelCallbacks.LuckWheelListener() {			
			@Override
			public void onItemSelected(String item) {
		    	// The selection is only recorded when a listener is set, so setListener should be
		    	// called before the user turns the wheel.
		    	if (listener != null) {		    		
		    		listener.onSelected(item);
		    		selectedItem = item;
		    	}
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		    	if (listener != null) {		    		
		    		// Reports the last recorded item, which is empty if nothing was given or
		    		// recorded.
		    		listener.onConfirm(selectedItem);
		    	}
				dismiss();
			}
		});
	}
	
	public void setListener(WheelListener listener) {
		this.listener = listener;
	}
}
