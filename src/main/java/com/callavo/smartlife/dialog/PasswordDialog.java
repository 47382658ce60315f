/*
 * Asks for a password in a modal dialog and reports the result through a three-method listener.
 * The constructor inflates the layout, then init looks up the views, sizes the body and schedules
 * the soft keyboard to open, then wires the buttons. Each button calls its listener method and
 * then dismiss, and the overridden dismiss calls onDismiss, so a tap yields onConfirm or onCancel
 * followed by onDismiss. A listener is needed for the buttons, because they call it without
 * checking for null.
 */
package com.callavo.smartlife.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;

public class PasswordDialog extends Dialog {
    EditText passwordInput;
    Button confirmButton;    
    Button cancelButton; 
    LinearLayout dialogLayout;
    PasswordListener listener;
    Context context;
    
    public PasswordDialog(Context context, PasswordListener listener){
        super(context, R.style.activity_translucent);             
        setContentView(R.layout.dialog_get_password);
        this.listener = listener;
        this.context = context;
        setCanceledOnTouchOutside(false);            
        init();
	}
    
    private void init() {
        findViews();
        fillContent();
        bindListeners();
    }    
     
	private void findViews() {  
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancel);
        passwordInput = (EditText) findViewById(R.id.ed_password);
        dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
    } 
	
    private void fillContent() {
    	
    	ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();    	
    	// Height is screen height over 2.5, for example 1920 pixels gives 768.
    	params.height =  (int) (BaseActivity.displayMetrics.heightPixels / 2.5);
    	dialogLayout.setLayoutParams(params);
    	
        final InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Shows the keyboard once the input field can take focus
        passwordInput.postDelayed(new Runnable() { 
        	@Override 
        	public void run() { 
	        	passwordInput.requestFocus();        	  
	            imm.showSoftInput(passwordInput, 0); 
        	} 
    	}, 100);
    }     
        
    private void bindListeners() {
    	confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The typed text is passed as is, so it may be empty.
				listener.onConfirm(passwordInput.getText().toString());
				dismiss();
			}
		});
    	cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				listener.onCancel();
				dismiss();
			}
		});
    }    
    
    @Override
    public void dismiss() {
    	// Runs on every dismissal, so onDismiss follows onConfirm and onCancel, and also fires
    	// when dismiss is called from code.
    	if (listener != null) listener.onDismiss();    	
    	super.dismiss();
    }
    
    public interface PasswordListener {
    	void onConfirm(String password);
    	void onCancel();
    	void onDismiss();
    }  
}
