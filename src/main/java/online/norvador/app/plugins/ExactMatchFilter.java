package online.norvador.app.plugins;

import android.text.TextUtils;

import text.MatchCallback;
import text.MatchMetadata;

/**
 * Match callback for one exact piece of text: when a span equals the target
 * it updates the metadata's flags and stops, otherwise processing continues.
 */
public final class ExactMatchFilter implements MatchCallback {
    public final String target;

    public ExactMatchFilter(String target) {
        this.target = target;
    }

    @Override
    public boolean handleMatch(CharSequence source, int start, int end,
                     MatchMetadata dest) {
        // TextUtils.equals compares characters, so a span of any CharSequence type that equals
        // target matches.
        CharSequence edit = source.subSequence(start, end);
        if (TextUtils.equals(edit, target)) {
            // Keep the two low flag bits and set bit 2.
            dest.flags = (dest.flags & 3) | 4;
            // Returning false ends processing at the first exact match; any other span returns
            // true.
            return false;
        }
        return true;
    }

    @Override
    public Object getResult() {
        return this;
    }
}
