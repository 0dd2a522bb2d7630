/*
 * Stand-in for cardslib's CardWithList (the library is not served): a card with a header and one
 * row per child; a tap on a row calls that child's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Builds a card from the subclass's callbacks: init asks for the header, then the children, then
 * runs initCard. fillList reads mChildren, so init must run before the card is shown.
 */
public abstract class CardWithList extends Card {

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		protected Card mParentCard;
		protected OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}
	}

	protected List<ListObject> mChildren;

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		mCardHeader = initCardHeader();
		mChildren = initChildren();
		initCard();
	}

	/** Fills list with a row for each child, inflated from getChildLayoutId(). */
	public void fillList(final LinearListView list) {
		for (int i = 0; i < mChildren.size(); i++) {
			final int position = i;
			final ListObject child = mChildren.get(i);
			View row = LayoutInflater.from(list.getContext()).inflate(getChildLayoutId(), list, false);
			row = setupChildView(position, child, row, list);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (child.getOnItemClickListener() != null) {
						child.getOnItemClickListener().onItemClick(list, view, position, child);
					}
				}
			});
			list.addView(row);
		}
	}

	public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

	public abstract int getChildLayoutId();

	public abstract CardHeader initCardHeader();

	public abstract List<ListObject> initChildren();

	public abstract void initCard();
}
