/*
 * A touch pad of sixteen buttons laid out as four rows of four inside a vertical, centred layout.
 * The buttons are labelled 1 to 16 for presets or CH1 to CH16 for channels. Touch down and touch
 * up on a button are reported to a ChannelViewListener with the button's zero-based index.
 * SetChannelCount rebuilds the rows to show only the first N buttons.
 */
package com.evrorex.viewtron.util;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class UIPresetAndChannelView extends LinearLayout implements
		android.view.View.OnTouchListener {
	/**
	 * Always 16 buttons; each button's id equals its index here, and onTouch relies on that to
	 * find it.
	 */
	private Button[] m_Button = new Button[16];
	private LinearLayout[] m_aHorizontal;
	private ChannelViewListener m_ChannelViewListener;
	private int m_iChannelCount;

	@Override
	public void setVisibility(int na) {
		
		super.setVisibility(na);
	}

	// Builds a 4x4 grid of buttons, labelled as presets or channels depending on mode.
	public UIPresetAndChannelView(Context context, boolean mode,
			ChannelViewListener pEventListener) {
		super(context);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);

		// SETTING listener
		m_ChannelViewListener = pEventListener;
		m_aHorizontal = new LinearLayout[4];

		LayoutParams lpLayoutParam = new LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// All buttons share this one LayoutParams object with 10-pixel margins.
		lpLayoutParam.setMargins(10, 10, 10, 10);

		for (int i = 0; i < 16; i++) {
			// NEW BUTTON
			m_Button[i] = new Button(context);
			m_Button[i].setLayoutParams(lpLayoutParam);
			if (mode)
				m_Button[i].setText("" + (i + 1));
			else
				m_Button[i].setText("CH" + (i + 1));
			m_Button[i].setId(i);
			m_Button[i].setGravity(Gravity.CENTER);
			m_Button[i].setBackgroundColor(0x80ffffff);
			m_Button[i].setTextColor(0xff000000);
			m_Button[i].setEnabled(true);
			m_Button[i].setOnTouchListener(this);
			m_Button[i].setPadding(10, 10, 10, 10);
		}

		int iChannelNum = 0;
		// Row hidx holds buttons 4*hidx to 4*hidx+3, so after construction all 16 buttons are
		// shown and the count is 16.
		for (int hidx = 0; hidx < 4; hidx++) {
			m_aHorizontal[hidx] = new LinearLayout(context);
			m_aHorizontal[hidx].setLayoutParams(new LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			m_aHorizontal[hidx].setOrientation(HORIZONTAL);
			m_aHorizontal[hidx].setGravity(Gravity.LEFT);
			addView(m_aHorizontal[hidx]);

			for (int widx = 0; widx < 4; widx++) {
				m_aHorizontal[hidx].addView(m_Button[iChannelNum]);
				m_iChannelCount++;
				iChannelNum++;
			}
		}

	}

	public int GetChannelCount() {
		return m_iChannelCount;
	}

	/**
	 * Does nothing when the count is unchanged. Otherwise all rows are detached, and only rows
	 * with at least one shown button are added back. For 6, row 0 gets buttons 0 to 3, row 1 gets
	 * 4 and 5, and rows 2 and 3 stay out. The stored count ends equal to iCount, even above 16,
	 * where all buttons show.
	 */
	public void SetChannelCount(int iCount) {
		if (m_iChannelCount != iCount) {
			this.removeAllViews();

			int iChannelNum = 0;
			for (int hidx = 0; hidx < 4; hidx++) {
				if (iCount > iChannelNum) {
					m_aHorizontal[hidx].removeAllViews();
					addView(m_aHorizontal[hidx]);

					for (int widx = 0; widx < 4; widx++) {
						if (iCount > iChannelNum) {
							m_aHorizontal[hidx].addView(m_Button[iChannelNum]);
							m_iChannelCount++;
						}
						iChannelNum++;
					}
				}
			}

			m_iChannelCount = iCount;
		}
	}

	// Highlights the pressed button and forwards down/up events to the listener.
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The identity check makes sure the view is this grid's button at that index before it
			// is highlighted and reported.
			if (m_Button[v.getId()] == v) {
				m_Button[v.getId()].setBackgroundColor(0x80c5c5ff);
				m_ChannelViewListener.OnChannelButton_Down(v.getId());
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (m_Button[v.getId()] == v) {
				m_Button[v.getId()].setBackgroundColor(0x80ffffff);
				m_ChannelViewListener.OnChannelButton_Up(v.getId());
			}
		}

		// Every event is consumed, so the buttons do not run their own click handling.
		return true;
	}

	/**
	 * The indexes passed are zero-based and match the button ids.
	 */
	public interface ChannelViewListener {
		public abstract void OnChannelButton_Down(int iChannelIndex);
		public abstract void OnChannelButton_Up(int iChannelIndex);
	};
}
