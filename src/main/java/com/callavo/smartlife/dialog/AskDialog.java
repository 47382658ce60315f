/*
 * Builds a modal yes/no dialog from the dialog_ask layout, with a message and an optional title.
 * Both constructors store the text and callback after inflating the layout, then init looks up the
 * views, fills them and wires the two buttons in that order. Each button reports to the callback,
 * if one is set, before closing the dialog. The dialog body is sized from the screen height held
 * in BaseActivity.displayMetrics, so that field must already be filled when a dialog is built.
 */
package com.callavo.smartlife.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;

public class AskDialog extends Dialog {
	public interface AskListener {
		void onConfirm();
		void onCancel();
	}
	
    String title;
    String message;    
    TextView messageView;
    TextView titleView;    
    Button cancelButton;
    Button confirmButton;
    AskListener callback;
    LinearLayout titleLayout;
    LinearLayout dialogLayout;
    
    /**
     * The layout is inflated before init runs because findViews can only resolve ids once the
     * content view exists; tapping outside is disabled so only the buttons close the dialog.
     */
    public AskDialog(Context context, String title, String message, AskListener callback){
            super(context, R.style.activity_translucent);             
            setContentView(R.layout.dialog_ask);
            setCanceledOnTouchOutside(false);            
            this.message = message;            
            this.title = title;
            this.callback = callback;
            init();
    }
    
    /**
     * Same as the four-argument constructor with an empty title, which makes fillContent hide the
     * title row.
     */
    public AskDialog(Context context, String message, AskListener callback){
        super(context, R.style.activity_translucent);             
        setContentView(R.layout.dialog_ask);
        setCanceledOnTouchOutside(false);            
        this.message = message;            
        this.title = "";
        this.callback = callback;
        init();
	}
    
    /**
     * The order matters: fillContent and bindListeners use the view fields that findViews assigns.
     */
    private void init() {
        findViews();
        fillContent();
        bindListeners();
    }    
     
	private void findViews() {  
        messageView = (TextView) findViewById(R.id.notic_msg);
        titleView = (TextView) findViewById(R.id.title_text);
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancel);
        dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
    } 
	
    /**
     * The body height is the screen height divided by 2.5, for example 1920 pixels gives 768. The
     * title must not be null because its length is read; an empty title collapses the title row
     * with GONE so it takes no space.
     */
    private void fillContent() {    	
    	ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();    	
    	params.height =  (int) (BaseActivity.displayMetrics.heightPixels / 2.5);
    	dialogLayout.setLayoutParams(params);
    	messageView.setText(message);
        if (title.length() < 1) {
        	titleLayout.setVisibility(View.GONE);
        } else {
        	titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }     
        
    private void bindListeners() {
    	confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The callback runs before dismiss, so it sees the dialog still showing; a null
				// callback just closes the dialog.
				if (callback != null) callback.onConfirm();
				dismiss();
			}
		});
    	cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (callback != null) callback.onCancel();
				dismiss();
			}
		});
    }   
}
