/*
 * Click listener that carries a deck, its modal array and an index into DjActivity.Deck handlers:
 * kind 0 calls dropSongLoopItemClick and every other kind calls dropSongLoopSecond, each also
 * given the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckModalsClickListener implements View.OnClickListener {
  public final DjActivity.Deck deck;
  public final Modal[] modals;
  public final int i;
  public final int kind;

  public DeckModalsClickListener(DjActivity.Deck deck, Modal[] modals, int i, int kind) {
    this.kind = kind;
    this.deck = deck;
    this.modals = modals;
    this.i = i;
  }

  @Override public final void onClick(View view) {
    switch (kind) {
      case 0:
      DjActivity.Deck.dropSongLoopItemClick(deck, modals, i, view);
        return;
      default:
      DjActivity.Deck.dropSongLoopSecond(deck, modals, i, view);
    }


  }
}
