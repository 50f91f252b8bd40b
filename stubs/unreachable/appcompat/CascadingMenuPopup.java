// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package appcompat;

import android.os.Handler;
import java.util.ArrayList;

/** A cascading menu popup. */
public class CascadingMenuPopup {
    public Handler subMenuHoverHandler;
    public ArrayList showingMenus;
}
