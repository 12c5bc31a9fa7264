/*
 * Packs a target and five more arguments with a kind, so a call with many parameters can be posted
 * as a plain Runnable and run later. When it runs, each stored object is cast to the parameter
 * type the chosen method needs, so a caller must place them in that method's order for the kind.
 * Nothing is checked when the call is built, and a mismatch appears as a ClassCastException when
 * run executes.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntFunction;

import org.json.JSONObject;

// Posted call with up to six captured arguments; kind picks the target method.
public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target, first, second, third, fourth, fifth;
    public DeferredCall(Object target, Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind; this.target = target; this.first = first; this.second = second;
        this.third = third; this.fourth = fourth; this.fifth = fifth;
    }
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Kinds 0 to 4 are fixed; every other value, including 5 and negatives, runs the room
        // session call.
        switch (kind) {
            case 0: DjActivity.QuickCard.updateStepper((TextView) target, (IntFunction) first, (int[]) second, (int[]) third, (FrameLayout) fourth, (FrameLayout) fifth); break;
            case 1: RecentSearches.updateSuggestions((EditText) target, (ArrayList) first, (Context) second, (BaseAdapter) third, (View) fourth, (ListPopupWindow) fifth); break;
            case 2: RemoteActivity.submitModalInput((RemoteActivity) target, (boolean[]) first, (EditText) second, (Modal) third, (String) fourth, (String) fifth); break;
            case 3: SampleLibrary.sharePack((Context) target, (DjSampler.CustomPack) first, (String) second, (String) third, (SampleLibrary.Progress) fourth, (SampleLibrary.Done) fifth); break;
            case 4: RemoteActivity.lanResult((RemoteActivity) target, (String) first, (String) second, (String) third, (String) fourth, (String) fifth); break;
            // In this case first and second are strings and third is a JSON body, followed by a
            // result callback and a Runnable.
            default: RoomSession.runCall((RoomSession) target, (String) first, (String) second, (JSONObject) third, (RoomSession.Result) fourth, (Runnable) fifth); break;
        }
    }
}
