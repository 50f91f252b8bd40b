// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package emoji;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

/** The callback of a font load. */
public class LoaderCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public LoaderCallback(EmojiCompat.MetadataRepoLoaderCallback callback, java.util.concurrent.Executor executor) {
    }

    @Override
    public void onLoaded(MetadataRepo metadataRepo) {
    }

    @Override
    public void onFailed(Throwable throwable) {
    }
}
