package tech.bellevo.syncwave;

public final class AddMenuCallback implements AddMenu.Str, RoomSession.Result, RecentSearches.Pick {
  public final int kind;
  public final AddMenu menu;

  public AddMenuCallback(AddMenu input, int kind) {
    this.kind = kind;
    this.menu = input;
  }

  @Override public void ok(Object json) {
    AddMenu.onPosted(menu, json);
  }

  @Override public void search(String query) {
    AddMenu.setInputAndSubmit(menu, query);
  }

  @Override
  public void set(String text) {
    // Only set depends on kind: 0 calls setInputText and any other value calls setNote. ok and
    // search ignore kind.
    switch (kind) {
      case 0:
        AddMenu.setInputText(menu, text);
        return;
      default:
        AddMenu.setNote(menu, text);
    }

  }
}
