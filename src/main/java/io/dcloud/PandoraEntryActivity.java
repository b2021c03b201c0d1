/*
 * Sends Back presses to the callback stored in CorePlugin and stops the default back action; other
 * keys, or any key when no callback is set, go to the superclass.
 */
package io.dcloud;

import android.view.KeyEvent;

import com.ixlanex.plugin.CorePlugin;

public class PandoraEntryActivity extends WebAppActivity {

	@Override
	public boolean isStreamAppMode() {
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A null callback means nothing is listening, so all keys keep their normal handling.
		if(CorePlugin.BackListenerContext==null){
			return super.onKeyDown(keyCode, event);
		}
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// BackListener事件被触发
			CorePlugin.BackListenerContext.success(true);
			// 阻止程序默认的后退行为
			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
