/*
 * Builds a two-button dialog from one layout and keeps references to its title, its description
 * and both buttons, so callers can fill in text and attach click handlers. Every constructor loads
 * the layout and looks up these views, so setContentForSimpleFlatDialog and setButtonListener can
 * be called right after construction.
 */
package com.bravidor.speedtest.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravidor.speedtest.R;

public class SimpleFlatDialog extends Dialog{
	private Button btnSimpleDialogLeft;
	private Button btnSimpleDialogRight;
	private TextView dialogTitle;
	private TextView dialogDescription;
	
	
	public SimpleFlatDialog(Context context) {
		// This constructor alone applies a fixed dialog style, centers the window and dims what
		// lies behind it lightly, with a dim amount of 0.2.
		super(context,R.style.simpleFlatDialogStyle);
		setContentView(R.layout.simple_flat_dialog_layout);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount=0.2f; 
		getWindow().setAttributes(lp);
		
		initDialog();
	}
	
	private void initDialog() {
		btnSimpleDialogLeft = (Button) findViewById(R.id.btn_simple_flat_dialog_left);
		btnSimpleDialogRight = (Button) findViewById(R.id.btn_simple_flat_dialog_right);
		dialogTitle = (TextView) findViewById(R.id.simple_flat_dialog_title);
		dialogDescription = (TextView) findViewById(R.id.simple_flat_dialog_desprition);
	}
	/**
	 * This constructor and the theme one load the layout and find its views too, but keep the
	 * theme's window gravity and dimming.
	 */
	public SimpleFlatDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setContentView(R.layout.simple_flat_dialog_layout);
		initDialog();
	}

	public SimpleFlatDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.simple_flat_dialog_layout);
		initDialog();
	}

	
	/**
	 * Each argument goes directly to setText on its matching view, title and description first and
	 * then the left and right buttons.
	 */
	public void setContentForSimpleFlatDialog(String title,String description,String btnLeftText,String btnRightText) {
		dialogTitle.setText(title);
		dialogDescription.setText(description);
		btnSimpleDialogLeft.setText(btnLeftText);
		btnSimpleDialogRight.setText(btnRightText);
	}
	
	/**
	 * The first listener goes to the left button and the second to the right; calling again
	 * replaces both.
	 */
	public void setButtonListener(View.OnClickListener btnSimpleDialogLeftClickListener,View.OnClickListener btnSimpleDialogRightClickListener) {
		btnSimpleDialogLeft.setOnClickListener(btnSimpleDialogLeftClickListener);
		btnSimpleDialogRight.setOnClickListener(btnSimpleDialogRightClickListener);
		
	}
}
