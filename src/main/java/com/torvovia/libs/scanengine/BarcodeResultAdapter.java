package com.torvovia.libs.scanengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeResult;
import com.velsavan.app.texasjasmine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter for decoding results and their images.
 */
public class BarcodeResultAdapter extends BaseAdapter {
    private List<Bitmap> images;
    private List<HSMDecodeResult> results;
    private List<HSMDecodeResult> previousResults;
    private LayoutInflater inflater;
    private Context context;
    private boolean highlightDuplicates;

    BarcodeResultAdapter(
        final Context context,
        List<HSMDecodeResult> results,
        List<HSMDecodeResult> previousResults,
        List<Bitmap> images
    ) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setData(results, previousResults, images);
    }

    /**
     * Test if the previous results contain a result with the same symbology and data.
     */
    private boolean containsResult(final HSMDecodeResult result) {
        // Linear scan for every row. equals is called on the previous result's values, so those
        // must be non-null.
        for (HSMDecodeResult r: previousResults) {
            if (r.getSymbology().equals(result.getSymbology()) &&
                    r.getBarcodeData().equals(result.getBarcodeData())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HSMDecodeResult getItem(int index) {
        return results.get(index);
    }

    /**
     * When set, results repeating a previous scan are not grayed out.
     */
    void setHighlightDuplicates(boolean highlight) {
        highlightDuplicates = highlight;
    }

    void setData(
            List<HSMDecodeResult> results,
            List<HSMDecodeResult> previousResults,
            List<Bitmap> images) {
        // Null lists become empty ones, so getCount, getView and containsResult need no null
        // checks. Non-null lists are kept by reference, and changes to them show only after
        // notifyDataSetChanged.
        this.results = (results == null ? new ArrayList<HSMDecodeResult>() : results);
        this.previousResults = (previousResults == null ? new ArrayList<HSMDecodeResult>() : previousResults);
        this.images = (images == null ? new ArrayList<Bitmap>() : images);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions, so they change whenever the data changes.
        return index;
    }

    /**
     * Build the view of each result. The view is composed of a result image
     * (if available), and the decoded text and symbology.
     * Results repeating a previous scan are grayed out unless
     * duplicate highlighting is set.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // Initialize convertView if necessary
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.result_item, parent, false);
        }

        // Set the image
        ImageView img = convertView.findViewById(R.id.resultImage);
        // Rows past the end of the image list get null, which also clears an image left in a
        // recycled row.
        img.setImageBitmap((index < images.size() ? images.get(index) : null));

        // Set up TextView for barcode result
        TextView resultView = convertView.findViewById(R.id.resultData);
        resultView.setText(results.get(index).getBarcodeData());

        // Set up TextView for symbology representation
        TextView symbologyView = convertView.findViewById(R.id.resultSymbology);
        symbologyView.setText(context.getString(
                R.string.resultSymbologyFormat, index + 1, results.get(index).getSymbology()));

        // Check if duplicate result
        resultView.setTextColor(Color.BLACK);
        symbologyView.setTextColor(Color.BLACK);
        if (!highlightDuplicates && containsResult(results.get(index))) {
            resultView.setTextColor(Color.LTGRAY);
            symbologyView.setTextColor(Color.LTGRAY);
        }

        return convertView;
    }
}
