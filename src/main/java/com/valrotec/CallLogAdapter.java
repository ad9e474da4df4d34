/*
 * Binds a list of CallLogData entries to call-log rows and wires each row's message and call
 * buttons. getView reuses a Holder of the row's views and fills name, area, relative time,
 * call-type icon and text sizes. It then attaches listeners that capture the row's cleaned number.
 * The call button writes the number and name into Common and starts CallWaitActivity through
 * submitCall; the message button opens an SMS composer for the same number.
 */
package com.valrotec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimi6141.R;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {
	private ArrayList<CallLogData> arraylist;
	Context mContext;

	public CallLogAdapter(ArrayList<CallLogData> arraylist, Context context) {
		mContext = context;
		this.arraylist = arraylist;
	}

	@Override
	public int getCount() {
		return arraylist == null ? 0 : arraylist.size();
	}

	@Override
	public Object getItem(int wPosition) {
		return arraylist == null ? null : arraylist.get(wPosition);
	}

	@Override
	public long getItemId(int wPosition) {
		return wPosition;
	}
	
	public class Holder {
		public TextView name;
		public TextView number;
		public TextView date; // 时间
		public ImageView type; // 呼叫类型
		public ImageView mailButton;// 信件
		public TextView area; // 地区
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallLogData p = arraylist.get(position);
		Holder _Holder = null;
		// A new row inflates the layout and stores its Holder as the view tag. A recycled row gets
		// the same Holder back, so the findViewById lookups run once per row view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.latest_list_item, null);
			_Holder = new Holder();
			_Holder.number = (TextView) convertView.findViewById(R.id.TextNumber);
			_Holder.name = (TextView) convertView.findViewById(R.id.TextName);
			_Holder.date = (TextView) convertView.findViewById(R.id.TextDuration);
			_Holder.type = (ImageView) convertView.findViewById(R.id.call_type_icon);
			_Holder.mailButton = (ImageView) convertView.findViewById(R.id.MailButton);
			_Holder.area = (TextView)convertView.findViewById(R.id.tv_area);
			convertView.setTag(_Holder);
		} else {
			_Holder = (Holder) convertView.getTag();
		}
		if (p.name != null && !p.name.equals("")) {
			// times counts the merged calls, and the suffix shows the extra ones: times 3 for name
			// X displays X(2), while a single call shows no suffix. Without a name, the number is
			// shown the same way.
			if( p.times > 1 )
			{
				_Holder.name.setText(p.name + "(" + (p.times - 1) +")");
			}
			else
			{
				_Holder.name.setText(p.name);
			}
		}else {
			if( p.times > 1 )
			{
				_Holder.name.setText(p.number + "(" + (p.times - 1) +")");
			}
			else
			{
				_Holder.name.setText(p.number);
			}
		}
		
		if(p.area!=null&&p.area.length()>0){
			_Holder.area.setText(p.area);	
		}else{
			// Set to empty explicitly because a recycled row would otherwise keep an earlier
			// entry's area.
			_Holder.area.setText("");	
		}
		
		
		if (p.date != null && !p.date.equals("")) {
			// date holds epoch milliseconds. It is shown relative to now at minute granularity in
			// abbreviated form.
			long date = Long.parseLong(p.date);
			_Holder.date.setText(DateUtils.getRelativeTimeSpanString(date,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE));
		}
		if (p.type != null && !p.type.equals("")) {
			int typeNumber = Integer.parseInt(p.type);
			// Types 1, 2 and 3 pick the incoming, outgoing and missed icons.
			if (typeNumber == 1) {
				_Holder.type
						.setImageResource(R.drawable.ic_call_log_list_incoming_call);
			} else if (typeNumber == 2) {
				_Holder.type
						.setImageResource(R.drawable.ic_call_log_list_outgoing_call);
			} else if (typeNumber == 3) {
				_Holder.type
						.setImageResource(R.drawable.ic_call_log_list_missed_call);
			}
		}
		
		// Common.iCallRecFont selects one of three size pairs for number and name; other values
		// keep the current sizes.
		if(Common.iCallRecFont==0)
		{
			_Holder.number.setTextSize(12);
			_Holder.name.setTextSize(18);
		}
		if(1==Common.iCallRecFont)
		{
			_Holder.number.setTextSize(18);
			_Holder.name.setTextSize(24);
		}
		if(2==Common.iCallRecFont)
		{
			_Holder.number.setTextSize(25);
			_Holder.name.setTextSize(30);
		}
		_Holder.number.setText(p.number);
		
		
		// Dashes and spaces are removed from whatever analysePhoneNumber returns. The final values
		// are captured for both listeners below.
		final String _CallNumber = Common.analysePhoneNumber(p.number).replace("-", "").replace(" ", "");
		final String _CallName =p.name;
		
		_Holder.mailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent _Intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto://"+ _CallNumber));
				mContext.startActivity(_Intent);
			}
		});
	
		ImageView btn_call = (ImageView) convertView.findViewById(R.id.latest_btn_call);
		btn_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( Common.iMyPhoneNumber.length() == 0 )
				{
					Toast.makeText(mContext, R.string.app_tip_bangding, 3000).show();

				}
				else
				{
					String _zone = Common.iZone;
				    int _numlen = _CallNumber.length();
				    Common.iCallName = _CallName;
				    if(_CallNumber != null)
				    {
					   // Numbers of 4 to 8 characters get Common.iZone prepended when it is set:
					   // zone 010 with 12345678 gives 01012345678. Shorter or longer numbers are
					   // used unchanged.
					   if((_numlen <= 8) && (_numlen>=4)){   
						   if(_zone != null){
							   Common.iCallNumber = _zone + _CallNumber; 
							   Log.i("TAG", "call"+Common.iCallNumber); 
						   }else{
							   Common.iCallNumber = _CallNumber;
							   Log.i("TAG", "call"+Common.iCallNumber); 
						   }
						}else{
						   Common.iCallNumber = _CallNumber;
						   Log.i("TAG", "call"+Common.iCallNumber);
					     }
				  }
				    String _NumberPrivate = mContext.getString(R.string.number_private);
				    if (_CallNumber.equals(_NumberPrivate)) 
				    {
				     // 隐藏号码不能呼叫，只提示
				     String _Prompt = mContext.getString(R.string.app_net_tip1);
				     Toast.makeText(mContext.getApplicationContext(), _Prompt,Toast.LENGTH_SHORT).show();
				    }else{
				     submitCall();
				    }
				
					
				}
			}
		});
		return convertView;
	}
	

	/**
	 * Checks the stored number again because this method is public and can be called outside the
	 * row listener. The Intent carries no extras, so the number to call is held only in
	 * Common.iCallNumber.
	 */
	public void submitCall(){
		if( Common.iMyPhoneNumber.length() == 0 )
		{
			Toast.makeText(mContext, R.string.app_tip_bangding, 3000).show();

		}
		else
		{
			Intent _Intent = new Intent();
			_Intent.setClass(mContext, CallWaitActivity.class);
			
			mContext.startActivity(_Intent);
		}
	}

}
