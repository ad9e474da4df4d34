/*
 * Shows the title and message for one agent topic chosen by the TYPE extra, defaulting to 1.
 * onCreate reads the type, getString fills title and msg, and setupView then writes them to the
 * screen and wires the back button. This order matters because setupView shows the texts only when
 * both are non-null.
 */
package com.valrotec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mimi6141.R;

public class AgentDetail extends Activity {
	
	int type; //1:加盟方法	2:加盟政策	3: 注册加盟
	String title;
	String msg;

	/**
	 * A type outside 1 to 3 leaves title and msg null, so the screen keeps its layout text. For
	 * type 3 the array is spread as varargs, so the format string receives Common.iAgentId three
	 * times.
	 */
	private void getString()
	{
		switch(type)
		{
			case 1:
				title = this.getString(R.string.agent_fangfa);
				msg = this.getString(R.string.agent_fangfa_msg);
				break;
			case 2:
				title = this.getString(R.string.agent_zhengce);
				msg = this.getString(R.string.agent_zhengce_msg);
				break;
			case 3:
				title = this.getString(R.string.agent_zhuce);
				String _Str = this.getString(R.string.agent_zhuce_msg);
				String[] _Str2 = {Common.iAgentId,Common.iAgentId,Common.iAgentId};
				msg = String.format(_Str, _Str2);
				break;
		}
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.agent_detail);
	  type = this.getIntent().getIntExtra("TYPE", 1);
	  getString();
	  setupView();	  
	 }
	 
	 private void setupView()
	 {
		 if(title != null && msg != null)
		 {
			 TextView _TextView = (TextView)this.findViewById(R.id.app_title_center);
			 _TextView.setText(title);

			 _TextView = (TextView)this.findViewById(R.id.agent_msg);
			 _TextView.setText(msg);
		 }
		 this.findViewById(R.id.title_btn4).setVisibility(View.INVISIBLE);
		 
		 Button _Button = (Button)this.findViewById(R.id.title_btn1);
		 _Button.setText(R.string.app_back_tip);
		 _Button.setVisibility(View.VISIBLE);
		 _Button.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 finish();
			 }
		 });
	 }
}
