/*
 * Lets the user view or pick barcode symbologies from a column of checkboxes, and returns the
 * checked names as a comma-separated string. onCreate reads the engine, the current list and the
 * editable flag from the launching intent, chooses the symbology set and its default list, and
 * builds one checkbox per type. The buttons rewrite the check states through applySymbologies, and
 * finish sends a result only when the screen is editable.
 */
package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Collection;

public class SymbologyActivity extends BaseActivity {
	private String engineName;

	private boolean sdEngineAllowed;

	LinearLayout symbologyList;

	CompoundButton[] checkBoxes;
	String defaultSymbologies;

	private boolean editable = true;

	/**
	 * Each checked label is followed by a comma, except the last box when there is more than one.
	 * Example: with A, C checked out of A, B, C the result is "A,C". Returns null only when there
	 * are no boxes.
	 */
	private String buildSelectedList() {
		String selectedList = "";

		for (int i = 0; i < checkBoxes.length; i++) {
			if (checkBoxes[i].isChecked()) {
				selectedList =
						selectedList
								+ checkBoxes[i].getText()
								+ ((i == checkBoxes.length - 1) && (i != 0)
								? ""
								: ",");
			}
		}

		return checkBoxes.length <= 0 ? null : selectedList;
	}

	/**
	 * "*" checks every box except the two composite types, which keep their current state. null
	 * applies the default list; any other string is split and matched by exact label.
	 */
	private void applySymbologies(String selectedList) {
		Collection<String> selected = null;
		boolean selectAll = "*".equals(selectedList);
		if (!selectAll) {
			selected =
					BarcodeSymbologies.splitList(
							selectedList == null
									? defaultSymbologies
									: selectedList);
		}

		for (CompoundButton checkBox : checkBoxes) {
			String title = checkBox.getText().toString();
			if (selectAll) {
				if (!title.equalsIgnoreCase(
						BarcodeSymbologies.BarcodeType.COMPOSITE_WITH_UPC.toString())
						&& !title.equalsIgnoreCase(
						BarcodeSymbologies.BarcodeType.COMPOSITE.toString()))
					checkBox.setChecked(true);
			} else {
				checkBox.setChecked(selected != null && selected.contains(title));
			}

			checkBox.setEnabled(editable);
		}
	}

	@Override
	public void finish() {
		if (editable) {
			// The result intent reuses the launching intent's action and carries the list under
			// the same extra key it was read from.
			Intent callbackIntent = new Intent(getIntent().getAction());
			callbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			callbackIntent.putExtra("SYMBOLOGY_SELECTED", buildSelectedList());
			setResult(RESULT_OK, callbackIntent);
		}

		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TorvoVia.setupCustomTitle(
				this,
				R.layout.symbology_view,
				R.string.settings_barcode_format_title,
				null);

		Intent intent = getIntent();
		editable = intent.getBooleanExtra("SYMBOLOGY_EDITABLE", true);
		findViewById(R.id.symPreselected).setVisibility(editable ? View.GONE : View.VISIBLE);
		findViewById(R.id.symButtons).setVisibility(editable ? View.VISIBLE : View.GONE);

		engineName = intent.getStringExtra("SYMBOLOGY_ENGINE");
		String symbologyList = intent.getStringExtra("SYMBOLOGY_SELECTED");

		BarcodeSymbologies.BarcodeType[] symbologies;
		// For the SD engine with an active service, a locked-down engine selects the restricted
		// set and its defaults; any other case uses the full set with the preferred defaults.
		// Other engines use the basic set.
		if ("ENGINE_SD".equals(engineName)) {
			MainActivities mainActivities = MainActivities.currentInstance;
			if (mainActivities != null && mainActivities.activeService != null) {
				// The SD engine is allowed when the engine runs locked down.
				com.torvovia.libs.scanengine.ScanEngine engine = ScanEngine2.getScanEngine(this);
				sdEngineAllowed = engine != null && engine.isLockedDown();
				symbologies =
						sdEngineAllowed
								? BarcodeSymbologies.restrictedTypes
								: BarcodeSymbologies.fullTypes;
				defaultSymbologies =
						sdEngineAllowed
								? BarcodeSymbologies.defaultTypesText
								: BarcodeSymbologies.preferredTypesText;
			} else {
				symbologies = BarcodeSymbologies.fullTypes;
				defaultSymbologies = BarcodeSymbologies.preferredTypesText;
			}
		} else {
			symbologies = BarcodeSymbologies.basicTypes;
			defaultSymbologies = BarcodeSymbologies.basicTypesText;
		}

		// A missing extra falls back to the chosen defaults, so the boxes start pre-checked.
		if (symbologyList == null) {
			symbologyList = defaultSymbologies;
		}

		Collection<String> saved = BarcodeSymbologies.splitList(symbologyList);

		// Create dynamic checkboxes...
		this.symbologyList = findViewById(R.id.symList);

		// Pad the checkboxes on API 21 and up.
		boolean applyPadding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		checkBoxes = new CheckBox[symbologies.length];

		int row = 0;
		for (int i = 0; i < checkBoxes.length; i++) {
			checkBoxes[i] = new CheckBox(this);
			if (applyPadding) {
				float density = getResources().getDisplayMetrics().density;
				// 15dp in pixels; at density 2.0 this is 30px of padding.
				int px = (int) (15f * density);
				checkBoxes[i].setPadding(px, px, 0, px);
			}

			checkBoxes[i].setText(symbologies[i].toString().trim());
			boolean selected;
			if (saved != null
					&& saved.contains(symbologies[i].toString())) {
				selected = true;
			} else {
				selected = false;
			}

			// When not editable, list the preselected entries first
			if (!editable && selected) {
				this.symbologyList.addView(checkBoxes[i], row++);
			} else {
				this.symbologyList.addView(checkBoxes[i]);
			}

			checkBoxes[i].setEnabled(editable);
			checkBoxes[i].setChecked(selected);
		}
	}

	public void resetToDefault(View view) {
		applySymbologies(null);
	}

	/**
	 * A warning dialog follows only for the SD engine when the restricted set is not in use.
	 */
	public void selectAll(View view) {
		applySymbologies("*");
		if ("ENGINE_SD".equalsIgnoreCase(engineName)) {
			if (!sdEngineAllowed) {
				StringUtils.showDialog(
						this,
						getString(R.string.settings_symbology_all_not_selected),
						getString(
								R.string.settings_symbology_all_not_selected_descr),
						null,
						null,
						true,
						null);
			}
		}
	}

	public void selectNone(View view) {
		applySymbologies("");
	}
}
