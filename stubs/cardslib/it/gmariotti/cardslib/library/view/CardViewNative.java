/*
 * Stand-in for cardslib's CardViewNative (the library is not served): shows a card's header and,
 * for a CardWithList, its rows.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends LinearLayout {
	protected Card mCard;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return mCard;
	}

	public void setCard(Card card) {
		mCard = card;
		removeAllViews();
		CardHeader header = card.getCardHeader();
		if (header != null) {
			View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), this, false);
			header.setupInnerViewElements(this, headerView);
			addView(headerView);
		}
		if (card instanceof CardWithList) {
			LinearListView list = new LinearListView(getContext());
			((CardWithList) card).fillList(list);
			addView(list);
		}
	}

	/** Shows a new card in place of the old one. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
