/*
 * Stand-in for cardslib's Card (the library is not served): a card with an optional header,
 * shown by CardViewNative.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
	protected Context mContext;
	protected CardHeader mCardHeader;

	public Card(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}
}
