/*
 * A form row that shows a scanned barcode value as its answer and opens a scan screen when its
 * button is pressed. The scan activity receives the id of the value view, which is derived from
 * the prompt, so the result can later be written back into that view. setEditable locks the field
 * when editing is off and sets the button to match.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CollectBarcodeView extends LinearLayout implements AnswerSource {

    @Override
    public String getAnswer() {
        return valueView.getText().toString();
    }

    public void setAnswerText(String s) {
        // A null value keeps the current text.
        if(s != null) {
            valueView.setText(s);
        }
    }

    public void setEditable(boolean enable) {
        // Only locking happens here; passing true re-enables the button but leaves the text view
        // as it was.
        if(!enable) {
            QaFormBuilder.lockTextView(valueView);
        }
        button.setEnabled(enable);
    }

    View button;
    TextView valueView;

    Activity activity;

    public CollectBarcodeView(final Activity activity, String prompt, final Question question) {
        super(activity.getApplicationContext());
        this.activity = activity;

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        // inflate layout XML...
        addView(LinearLayout.inflate(this.activity, R.layout.qna_collect_barcode, new LinearLayout(this.activity)));

        button = findViewById(R.id.collectBarcodeButton);
        valueView = (TextView) findViewById(R.id.collectBarcodeValue);
        // Ids come from prompt hashes; the answer view uses the hash of the prompt plus "_answer",
        // so the same prompt always produces the same ids, and the scan screen can find the view
        // again by that id.
        valueView.setId(Math.abs((prompt + "_answer").hashCode()));

        setId(Math.abs(prompt.hashCode()));

        // handle button clicks...
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(CollectBarcodeView.this.activity.getApplicationContext(), BroadcastScanActivity.class);
                intent.putExtra("ANSWER_EXTRA_VIEW_ID", valueView.getId());
                final String decoderConfig = question.decoderConfig;
                if(decoderConfig != null) {
                    intent.putExtra("EXTRA_DECODER_PROFILE", decoderConfig);
                }
                CollectBarcodeView.this.activity.startActivity(intent);
            }
        });
    }
}
