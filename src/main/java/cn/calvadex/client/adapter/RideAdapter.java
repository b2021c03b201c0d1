/*
 * List adapter for recorded rides: each row shows the start time as a date, the distance with a "
 * km" suffix, the duration with a " min" suffix, and a map image loaded through APIUtil. Views are
 * inflated only when no view is offered for reuse, and their child views are kept in a ViewHold
 * tag.
 */
package cn.calvadex.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvadex.client.R;
import cn.calvadex.client.model.RideModel;
import cn.calvadex.client.util.APIUtil;
import cn.calvadex.client.util.Util;
import cn.calvadex.client.widget.image.RoundedImageView;

import java.util.List;

public class RideAdapter extends BaseAdapter {

	private List<RideModel> rideModels;
	private Context context;

	public RideAdapter(List<RideModel> rideModels, Context context) {
		this.rideModels = rideModels;
		this.context = context;
	}

	class ViewHold {
		RoundedImageView iv_ride_map;
		TextView tv_date;
		TextView tv_duration;
		TextView tv_distance;
	}

	@Override
	public int getCount() {
		return rideModels.size();
	}

	@Override
	public Object getItem(int position) {
		return rideModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RideModel ride = rideModels.get(position);
		ViewHold viewHold;
		if (convertView == null) {
			viewHold = new ViewHold();
			convertView = View.inflate(context, R.layout.item_ride, null);
			viewHold.iv_ride_map = convertView.findViewById(R.id.iv_ride_map);
			viewHold.tv_date = convertView.findViewById(R.id.tv_date);
			viewHold.tv_distance = convertView.findViewById(R.id.tv_distance);
			viewHold.tv_duration = convertView.findViewById(R.id.tv_duration);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		viewHold.tv_date.setText(Util.timeFormat(ride.getStartTime()));
		viewHold.tv_distance.setText(Util.sprintf(ride.getDistance() + "", 2) + " km");
		// The duration is not stored on the model; it is derived here as getEndTime() minus
		// getStartTime() and then formatted by Util.s2min.
		viewHold.tv_duration.setText(Util.s2min(Long.valueOf(ride.getEndTime() - ride.getStartTime()), 1) + " min");
		// Called on every bind, recycled views included, so each row requests the image of its own
		// ride.
		APIUtil.getInstance(context).display(viewHold.iv_ride_map, ride.getImg());
		return convertView;
	}

}
