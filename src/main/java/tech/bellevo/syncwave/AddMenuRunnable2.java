/*
 * Captures an AddMenu, a string and a kind, then on run removes the string from the menu's done
 * collection and redraws (kind 0), searches for it (kind 1), or stores it as input and submits
 * (any other kind).
 */
package tech.bellevo.syncwave;

/* Runs an AddMenu action for a text value; kind picks the action. */
public final class AddMenuRunnable2 implements Runnable {

    public final int kind;

    public final AddMenu menu;

    public final String text;

    public AddMenuRunnable2(AddMenu menu, String text, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
                { menu.done.remove(text); menu.refreshMenu(); }
                return;
        case 1:
                menu.searchAll(text);
                return;
        // The text is assigned before submit is called, so menu.input already holds it when submit
        // runs.
        default:
                { menu.input = text; menu.submit(); }
        }
    }
}
