/*
 * Shows a one-button notice dialog from the dialog_notic layout with a message and an optional
 * title. The three constructors all funnel into init, which inflates the layout, stores the values
 * and then looks up views, fills them and binds the button. Any dismissal, including the confirm
 * button, goes through the overridden dismiss, which tells the optional listener before closing.
 * The dialog height is derived from BaseActivity.displayMetrics, so that must be set before
 * construction.
 */
package com.callavo.smartlife.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;

public class NoticeDialog extends Dialog {
	public interface NoticeListener {		
		void onDismiss();
	}
	
    String title;
    String message;    
    TextView noticeMsg;
    TextView titleText;
    Button confirmButton;
    NoticeListener listener;
    LinearLayout titleLayout;
    LinearLayout dialogLayout;
    Context context;
    
    public NoticeDialog(Context context, String title, String message, NoticeListener listener){
        super(context, R.style.activity_translucent);
        init(context, title, message, listener);
    }
    
    public NoticeDialog(Context context, String title, String message){
        super(context, R.style.activity_translucent);
        init(context, title, message, null);
    }
        
    public NoticeDialog(Context context, String message){
        super(context, R.style.activity_translucent);
        init(context, "", message, null);
	}
    
    /**
     * The layout is inflated first so the later findViewById calls can resolve the ids.
     */
    private void init(Context context, String title, String message, NoticeListener listener) {
        setContentView(R.layout.dialog_notic);
        this.listener = listener;
        this.title = title;
        this.context = context;
        this.message = message;
        setCanceledOnTouchOutside(false);
        setup();
    }       
    
	private void setup() {
		findViews();
		fillContent();
		bindListeners();
	}	
	
	 
	private void findViews() {  
        titleText = (TextView) findViewById(R.id.title_text);
        noticeMsg = (TextView) findViewById(R.id.notic_msg);
        confirmButton = (Button) findViewById(R.id.confirm);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
    } 
	
    private void fillContent() {
    	ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
    	// Height is screen height over 2.5, for example 1280 pixels gives 512.
    	params.height =  (int) (BaseActivity.displayMetrics.heightPixels / 2.5);
    	dialogLayout.setLayoutParams(params);
    	noticeMsg.setText(message);
        // The title row is only made visible for a non-empty title; otherwise it keeps whatever
        // visibility the layout gives it. A null title would fail at the length check.
        if (title.length() > 0) {
	        titleLayout.setVisibility(View.VISIBLE);
        	titleText.setText(title);
        }
    }     
        
    private void bindListeners() {
    	confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }   
    
    /**
     * Left-aligns the message text before showing; plain show keeps the layout's default gravity.
     */
    public void showAligned() {
    	noticeMsg.setGravity(Gravity.LEFT);
    	show();
    }
 
    @Override
    public void dismiss() {
    	// The listener is told before the base dismiss runs.
    	if (listener != null) listener.onDismiss();
    	super.dismiss();
    }
}
