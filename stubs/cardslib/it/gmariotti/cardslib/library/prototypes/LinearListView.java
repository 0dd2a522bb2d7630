/*
 * Stand-in for cardslib's LinearListView (the library is not served): the rows of a card, one
 * under another.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}
}
