/*
 * Builds a themed dialog from a fixed layout with an icon, a title, a text or custom body and up
 * to three buttons. The nested Builder collects settings through chained setters. create() then
 * fills the layout, hides every button that has no text, wires each listener to its button and
 * returns the dialog for the caller to show. The dialog itself can be told to consume the back key
 * so that the key cannot close it.
 */
package com.belvenor.lbs.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;

public class MyAlertDialog extends Dialog {

	/**
	 * When true, onKeyDown consumes the back key so it cannot close the dialog; it is false unless
	 * setBlockKeyCodeBack() changes it.
	 */
	private boolean mBlockKeycodeBack = false;
	
	public MyAlertDialog(Context context) {
		super(context);
	}
	public MyAlertDialog(Context context, int theme) {
		super(context, theme);
		mBlockKeycodeBack = false;
	}
	public void setBlockKeyCodeBack(boolean key) {
		mBlockKeycodeBack = key;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true tells the framework the key was handled, so a blocked back press does
		// nothing; every other key goes to the default Dialog handling.
		if(mBlockKeycodeBack && keyCode == KeyEvent.KEYCODE_BACK) {
			// swallow the back key
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	/**
	 * Builder
	 */
	public static class Builder {

		/**
		 * Used both to read resource ids into text in the setters and to build the dialog in
		 * create().
		 */
		private Context context;

		private int icon;
		private String title;
		private String message;
		private String negativeButtonText;
		private String neutralButtonText;
		private String positiveButtonText;
		/**
		 * Used only when no message is set; create() then replaces whatever bodyContainer holds
		 * with this view, filling it in both directions.
		 */
		private View contentView;
		private boolean mBlockKeyBack;
		
		DialogInterface.OnClickListener negativeButtonClickListener;
		DialogInterface.OnClickListener neutralButtonClickListener;
		DialogInterface.OnClickListener positiveButtonClickListener;
		
		/**
		 * Whether a tap on the positive or neutral button dismisses the dialog after its listener
		 * runs; both default to true and change only through the three-argument setters. The
		 * negative button has no such flag and always cancels.
		 */
		Boolean positiveButtonAutoCloseDialog = true;
		Boolean neutralButtonAutoCloseDialog = true;
		
		public Builder(Context context) {
			this.context = context;
			mBlockKeyBack = false;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int resId) {
			// Resource text is read at once, through the builder's context, rather than when
			// create() runs.
			this.message = (String) context.getText(resId);
			return this;
		}

		public Builder setTitle(int resId) {
			this.title = (String) context.getText(resId);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setIcon(int resId) {
			this.icon = resId;
			return this;
		}

		public Builder setBodyView(View v) {
			this.contentView = v;
			return this;
		}
		
		/**
		 * Copied to the dialog in create(); with true, the back key can no longer close it.
		 */
		public Builder setBlockKeyBack(boolean block) {
			mBlockKeyBack = block;
			return this;
		}
		
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			
			return this;
		}
		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}
		/**
		 * Passing false keeps the dialog open after the listener runs, leaving any closing to the
		 * listener itself.
		 */
		public Builder setPositiveButton(String positiveButtonText, Boolean isAutoCloseDialog,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			positiveButtonAutoCloseDialog = isAutoCloseDialog;
			return this;
		}

		public Builder setNeutralButton(int neutralButtonText,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = (String) context.getText(neutralButtonText);
			this.neutralButtonClickListener = listener;
			return this;
		}
		public Builder setNeutralButton(String neutralButtonText,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			neutralButtonClickListener = listener;
			return this;
		}
		public Builder setNeutralButton(String neutralButtonText, Boolean isAutoCloseDialog,
				DialogInterface.OnClickListener listener) {
			this.neutralButtonText = neutralButtonText;
			this.neutralButtonClickListener = listener;
			neutralButtonAutoCloseDialog = isAutoCloseDialog;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}
		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}
		 
		/**
		 * Create the custom dialog
		 */
		@SuppressWarnings("deprecation")
		public MyAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The theme is R.style.Dialog_normal_TANCStyle and the content is R.layout.dialog,
			// which must hold the icon, title, body, bodyContainer and three button ids looked up
			// below, or the casts and calls on them fail.
			final MyAlertDialog dialog = new MyAlertDialog(context,
					R.style.Dialog_normal_TANCStyle);
			dialog.setContentView(R.layout.dialog);
			
			WindowManager.LayoutParams lay = dialog.getWindow().getAttributes();
			// Width is 90% of Config.SCREEN_WIDTH, truncated to int; for a 720-pixel screen this
			// gives 648.
			int width = (int) (Config.SCREEN_WIDTH * 0.9);
			lay.width = width;
			
			((ImageView) dialog.findViewById(R.id.icon)).setImageResource(icon);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			// Only a true value is copied, since false is already the dialog's default.
			if(mBlockKeyBack) {
				dialog.setBlockKeyCodeBack(mBlockKeyBack);
			}
			
			// Counts the buttons that get text, so spacing can be tightened when all three are
			// shown.
			int btnNum = 0;
			Button btnPositive = null;
			Button btnNeutral = null;
			Button btnNegative = null;
			// set the confirm button
			if (positiveButtonText != null) {
				btnNum++;
				btnPositive = (Button)dialog.findViewById(R.id.btnOk);
				btnPositive.setText(positiveButtonText);
				// Without a listener the button is still shown with its text but gets no click
				// handler, so tapping it neither runs code nor closes the dialog.
				if (positiveButtonClickListener != null) {
					((Button) dialog.findViewById(R.id.btnOk))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The listener gets the dialog and BUTTON_POSITIVE, as in the
									// standard DialogInterface callback, and runs before any
									// dismiss.
									positiveButtonClickListener.onClick(
											dialog,
											DialogInterface.BUTTON_POSITIVE);
									
									if(positiveButtonAutoCloseDialog)
										dialog.dismiss();
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				dialog.findViewById(R.id.btnOk).setVisibility(View.GONE);
			}
			// set the neutral button
			if (neutralButtonText != null) {
				btnNum++;
				btnNeutral = (Button)dialog.findViewById(R.id.btnNeutral);
				btnNeutral.setText(neutralButtonText);
				if (neutralButtonClickListener != null) {
					((Button) dialog.findViewById(R.id.btnNeutral))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									neutralButtonClickListener
											.onClick(
													dialog,
													DialogInterface.BUTTON_NEUTRAL);
									
									if(neutralButtonAutoCloseDialog)
										dialog.dismiss();
								}
							});
				}
			} else {
				// if no neutral button just set the visibility to GONE
				dialog.findViewById(R.id.btnNeutral).setVisibility(View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				btnNum++;
				btnNegative = (Button)dialog.findViewById(R.id.btnCancel);
				btnNegative.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) dialog.findViewById(R.id.btnCancel))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeButtonClickListener
											.onClick(
													dialog,
													DialogInterface.BUTTON_NEGATIVE);
									
									// The negative button always cancels rather than merely
									// dismissing, so a cancel listener set on the dialog also
									// fires.
									dialog.cancel();
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
			}
			// btnNum exceeds 2 only when all three buttons are present; each then gets 10 pixels
			// of padding on its left and right.
			if(btnNum > 2) {
				if(btnPositive != null)
					btnPositive.setPadding(10, 0, 10, 0);
				if(btnNeutral != null)
					btnNeutral.setPadding(10, 0, 10, 0);
				if(btnNegative != null)
					btnNegative.setPadding(10, 0, 10, 0);
			}
			
			// set the content message
			if (message != null) {
				((TextView) dialog.findViewById(R.id.body)).setText(message);
			} else if (contentView != null) {
				((LinearLayout) dialog.findViewById(R.id.bodyContainer))
						.removeAllViews();
				((LinearLayout) dialog.findViewById(R.id.bodyContainer))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
			
			// The dialog is returned unshown; the caller still calls show().
			return dialog;
		}
	}
}
