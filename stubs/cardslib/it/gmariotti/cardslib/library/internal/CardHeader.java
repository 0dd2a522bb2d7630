/*
 * Stand-in for cardslib's CardHeader (the library is not served): a title and a layout that
 * CardViewNative inflates and hands to setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public int getInnerLayout() {
		return mInnerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
