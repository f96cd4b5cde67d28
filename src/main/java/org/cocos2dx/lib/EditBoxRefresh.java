/*
 * Runnable that acts only while the given edit box has focus, making it visible, raising it above
 * its siblings and forcing a relayout and redraw.
 */
package org.cocos2dx.lib;

import android.view.View;

public class EditBoxRefresh implements Runnable {

	private Cocos2dxEditBox editor;
	
	public EditBoxRefresh(Cocos2dxEditBox cocos2dxEditBox) {
		this.editor = cocos2dxEditBox;
	}
	
	@Override
	public void run()
	{
		if (editor.hasFocus()) {
			// 显示输入框
			editor.setVisibility(View.VISIBLE);
			editor.bringToFront();
			editor.requestLayout();
			editor.invalidate();
		}
	}

}
