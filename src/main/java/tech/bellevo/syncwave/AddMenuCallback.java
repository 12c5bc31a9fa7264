/*
 * Forwards callbacks into an AddMenu: a posted result goes to onPosted, and a search stores the
 * query as input and submits it. set writes input for kind 0 and note for any other kind.
 */
package tech.bellevo.syncwave;

public final class AddMenuCallback implements AddMenu.Str, RoomSession.Result, RecentSearches.Pick {
  public final int kind;
  public final AddMenu menu;

  public AddMenuCallback(AddMenu input, int kind) {
    this.kind = kind;
    this.menu = input;
  }

  @Override public void ok(Object json) {
    menu.onPosted(json);
  }

  @Override public void search(String query) {
    { menu.input = query; menu.submit(); }
  }

  @Override
  public void set(String text) {
    switch (kind) {
      case 0:
        menu.input = text;
        return;
      default:
        menu.note = text;
    }

  }
}
