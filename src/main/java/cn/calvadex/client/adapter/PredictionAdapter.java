/*
 * List adapter for place autocomplete predictions: each row shows the secondary text as the area
 * and the primary text with the first match of the current search text coloured. Rows reuse
 * inflated views through a ViewHold tag, and the divider is hidden on the last row only.
 * setSearchText changes the highlight only for rows bound afterwards and does not refresh the list
 * itself.
 */
package cn.calvadex.client.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvadex.client.R;

import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.List;

public class PredictionAdapter extends BaseAdapter {

	private Context context;
	private List<AutocompletePrediction> autocompletePredictionList;

	private String searchText;

	public PredictionAdapter(Context context,
			List<AutocompletePrediction> autocompletePredictionList) {
		this.context = context;
		this.autocompletePredictionList = autocompletePredictionList;
	}

	class ViewHold {
		TextView tv_area;
		TextView tv_primary;
		View separator_line;
	}

	@Override
	public int getCount() {
		return autocompletePredictionList.size();
	}

	@Override
	public Object getItem(int position) {
		return autocompletePredictionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutocompletePrediction acp = autocompletePredictionList.get(position);
		ViewHold viewHold;
		if (convertView == null) {
			viewHold = new ViewHold();
			convertView = View.inflate(context, R.layout.item_search_address, null);
			viewHold.tv_area = convertView.findViewById(R.id.tv_area);
			viewHold.tv_primary = convertView.findViewById(R.id.tv_primary);
			viewHold.separator_line = convertView.findViewById(R.id.separator_line);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		viewHold.tv_area.setText(acp.getSecondaryText(null));
		viewHold.tv_primary.setText(getStyleText(acp.getPrimaryText(null).toString()));
		// The divider is set both ways on every bind because a recycled view may have been used
		// for the last row or for any other row before.
		if(position == autocompletePredictionList.size() - 1){
			viewHold.separator_line.setVisibility(View.GONE);
		}else{
			viewHold.separator_line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * Colours only the first case-sensitive occurrence, spanning searchText.length() characters
	 * from it: for text "Main Street" and search "Street" the match starts at 5 and the span
	 * covers 5 to 11. A null, blank or unmatched search leaves the text plain.
	 */
	private SpannableStringBuilder getStyleText(String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		if (searchText != null && !searchText.trim().isEmpty()) {
			int startIndex = text.indexOf(searchText);
			int endIndex = searchText.length();
			if (startIndex >= 0) {
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(196,
						217, 00));
				ssb.setSpan(fcs, startIndex, startIndex + endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

		return ssb;
	}
}
