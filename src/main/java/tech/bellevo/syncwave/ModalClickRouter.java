/*
 * Click listener bound to one Modal that picks its handler by kind: 0 card head, 1 skin choice, 2
 * beat modal, 3 sample editor done, 4 the modal's scrim click, and any other value its close
 * click.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class ModalClickRouter implements View.OnClickListener {
  public final int kind;
  public final Modal modal;

  public ModalClickRouter(Modal prompt, int kind) {
    this.kind = kind;
    modal = prompt;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        DjActivity.onCardHeadClick(modal, view);
        return;
      }
      case 1: {
        DjActivity.chooseSkinClick(modal, view);
        return;
      }
      case 2: {
        DjActivity.Deck.onBeatModalClick(modal, view);
        return;
      }
      case 3: {
        DjActivity.Deck.onSampleEditorDone(modal, view);
        return;
      }
      case 4:
        modal.onScrimClicked(view);
        return;
      default: {
        modal.onCloseClicked(view);
      }
    }

  }
}
