/*
 * Shows a notice as a separate activity styled by dialog_notification, with its text passed
 * through static fields rather than the launch intent. show stores title and message and launches
 * the activity; onCreate marks it as showing and builds a static view holder that reads those
 * fields. While one is showing, show first appends the new text to the visible views. onDestroy
 * clears the showing flag so the next show starts with fresh text. All instances share the static
 * flag, text and view holder.
 */
package com.callavo.smartlife.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;

public class NotificationDialog extends BaseActivity{
	public interface DismissListener {
		void onDismiss();
	}
	
    Context context;
    /**
     * True between onCreate and onDestroy.
     */
    static boolean isShowing = false;
    static String message;
    static String title;
    static NotificationViewHolder viewHolder;

    DismissListener listener;

    
    /**
     * When already showing, the text is appended to the visible views first; the statics are then
     * overwritten and the activity launched again in either case.
     */
    public static void show(Context context, String title, String message) {
    	if (isShowing) {
    		updateText(title, message);
    	}
		NotificationDialog.message = message;
		NotificationDialog.title = title;		
		launchActivity(context, NotificationDialog.class);
	}
        
    // Appends the new title and message to the dialog that is already shown
    static public void updateText(final String title, final String message) {
    	// A non-empty existing title gets the new one added on a new line, for example "Alarm"
    	// plus "Door" gives "Alarm\nDoor"; an empty one is replaced. The message is always
    	// appended after a newline, even when it was empty.
    	final String newTitle = !viewHolder.titleText.getText().toString().isEmpty()?
    		viewHolder.titleText.getText().toString() + "\n" + title : title;
    	final String msg = viewHolder.noticeMsg.getText().toString() + "\n" +message;
    	// The Handler is bound to the calling thread's Looper, so this must be called from a
    	// thread that has one, usually the main thread where the views live.
    	Handler handler = new Handler();
    	handler.post(new Runnable() {			
			@Override
			public void run() {
				viewHolder.titleText.setText(newTitle);
				viewHolder.noticeMsg.setText(msg);
			}
		});
    }



	@Override
	public void finish() {
		if (listener != null) {
			listener.onDismiss();
		}
		super.finish();
	}
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);     	
        setContentView(R.layout.dialog_notification);
        context = this;
        // From here on show appends instead of starting fresh, and viewHolder points at this
        // instance's views.
        isShowing = true;
        // The holder is static, so it is replaced for each new instance and updateText always
        // writes to the latest one.
        viewHolder = new NotificationViewHolder(this);
        viewHolder.setup();
    }    
    
    @Override
    protected void onDestroy() {
            // Cleared so the next show builds fresh text instead of appending.
            isShowing = false;            
            super.onDestroy();
    }
        


    /**
     * Reads the static title and message, so they must be set before the activity is created.
     */
    static class NotificationViewHolder  {
		public TextView titleText;
		public TextView noticeMsg;
		Button confirmButton;
		LinearLayout titleLayout;
		LinearLayout dialogLayout;
		Activity activity;
		
		public NotificationViewHolder(Activity activity) {
			this.activity = activity;
		}
		
		public void setup() {
			findViews();
			fillContent();
			bindListeners();
		}
		
		public void findViews() {
			titleText = (TextView) activity.findViewById(R.id.title_text);
	        noticeMsg = (TextView) activity.findViewById(R.id.notic_msg);
	        confirmButton = (Button) activity.findViewById(R.id.confirm);
	        titleLayout = (LinearLayout) activity.findViewById(R.id.title_layout);
	        dialogLayout = (LinearLayout) activity.findViewById(R.id.dialog_layout);
		}	
		
		public void fillContent() {
			ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
			// Height is screen height over 2.5, for example 2400 pixels gives 960.
			params.height =  (int) (BaseActivity.displayMetrics.heightPixels / 2.5);
	        dialogLayout.setLayoutParams(params);	        		
	        noticeMsg.setText(message);
	        // A null or empty title leaves the title row as the layout defines it.
	        if (title != null && !title.isEmpty()) {
		        titleLayout.setVisibility(View.VISIBLE);
	        	titleText.setText(title);
	        }
		}	
		
		public void bindListeners() {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing the activity closes the dialog and leads to onDestroy, which
					// clears the showing flag.
					activity.finish();
				}
			});
		}    
	}
}
