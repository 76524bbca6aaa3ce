/*
 * Lets the user type a code and submit it to the shared scanner as a manual entry. Two buttons
 * switch between a phone-style keypad and a text keyboard; the choice is saved to the session
 * preferences and read back in onCreate. Pause and resume also pause and resume the shared scanner
 * and hide or show the keyboard, and dialog creation and preparation are handed to the scanner
 * when one exists.
 */
package com.velsavan.app.texasjasmine;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ManualActivity extends BaseActivity {
	private Button defaultButton;
	private Button numericButton;
	private EditText inputField;
	/**
	 * Mirrors the selected button and is stored under OptionsActivity.getNumericModeKey().
	 */
	private boolean numericMode;

	private void setNumericMode(boolean numericMode) {
		// The view updates first; commit then writes synchronously, and without a session the mode
		// still changes but is not saved.
		this.numericMode = numericMode;
		updateInputMode();
		// auto save preference to opts
		if(TorvoVia.session != null && TorvoVia.session.editor != null) {
			TorvoVia.session.editor.putBoolean(OptionsActivity.getNumericModeKey(), this.numericMode);
			TorvoVia.session.editor.commit();
		}
	}

	private void updateInputMode() {
		// Numeric mode uses the phone keypad; text mode uses the visible-password variation of a
		// text field.
		int typeId = this.numericMode
				? InputType.TYPE_CLASS_PHONE :
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		defaultButton.setSelected(!this.numericMode);
		numericButton.setSelected(this.numericMode);
		this.inputField.setInputType(typeId);
		// Puts the cursor back at the end of the typed text after the input type changes.
		this.inputField.setSelection(this.inputField.getText().length());
	}

	private ScanEngine2 getScanController() {
		// A static scanner shared with ScanActivity; it may be null, so every caller checks it.
		return ScanActivity.sharedScanner;
	}
	
	public void enterDefaultMode(View view) {
		setNumericMode(false);
	}
	
	public void enterNumericMode(View view) {
		setNumericMode(true);
	}
	
	@Override
	public void onBackPressed() {
		// When hosted inside a parent activity, back is handled by that parent.
		if (getParent() != null) {
			getParent().onBackPressed();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_entry);
		defaultButton = (Button)findViewById(R.id.scanManualDefaultButton);
		numericButton = (Button)findViewById(R.id.scanManualNumericButton);
		inputField = (EditText)findViewById(R.id.scanManualInput);
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits on the IME Go action or on the key-down of either Enter key; returning
				// true consumes it, while the matching key-up returns false.
				if(actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() || KeyEvent.KEYCODE_NUMPAD_ENTER == event.getKeyCode()))) {
					hideKeyboard();
					submitScan(v);
					return true;
				}
				return false;
			}
		});

		// reset the selected mode based on the user preference
		if(TorvoVia.session != null && TorvoVia.session.editor != null) {
			// The guard checks editor, but the value is read from prefs. The current mode is
			// the default when nothing is stored.
			this.numericMode = TorvoVia.session.prefs.getBoolean(OptionsActivity.getNumericModeKey(), this.numericMode);
			this.updateInputMode();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return this.getScanController() != null ? this.getScanController().onCreateDialog(id) : null;
	}

	@Override
	public void onPause() {
		// The keyboard is hidden and the scanner paused before the base class pauses.
		this.hideKeyboard();
		if (this.getScanController() != null) {
			this.getScanController().pause();
		}
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (this.getScanController() != null) {
			this.getScanController().onPrepareDialog(id, dialog);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.getScanController() != null) {
			this.getScanController().resume();
		}
		// Focus on the text field / keyboard
		this.showKeyboardDelayed();
	}

	public void submitScan(View view) {
		if (this.getScanController() != null) {
			this.getScanController().processManualEntry(inputField.getText().toString());
			// The field is cleared only after a scanner took the entry; with no scanner the text
			// stays.
			inputField.setText("");
		}
	}

	void hideKeyboard() {
		// focus on another item so we can hide the keyboard
		defaultButton.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
		}
	}

	void showKeyboardDelayed() {
		final EditText inputField = this.inputField;
		// After 200 ms the field gets focus, but the keyboard is shown only while the manual tab
		// is current, so a resume behind another tab leaves it hidden.
		inputField.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputField.requestFocus();
				MainActivities currentMain = MainActivities.currentInstance;
				if (currentMain != null && currentMain.isCurrentTab("manual")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(inputField, 0);
					}
				}
			}
		}, 200);
	}
}
