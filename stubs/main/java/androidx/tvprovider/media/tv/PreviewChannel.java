/*
 * Stand-in for androidx.tvprovider (not served from the package registries here): an app's preview
 * channel, a row of the framework's channel table.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class PreviewChannel {
    private final ContentValues values;

    PreviewChannel(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    public String getInternalProviderId() {
        return values.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    /** The values to insert: all but the row id. */
    public ContentValues toContentValues() {
        ContentValues copy = new ContentValues(values);
        copy.remove(TvContract.Channels._ID);
        return copy;
    }

    public static PreviewChannel fromCursor(Cursor cursor) {
        return new PreviewChannel(BaseProgram.valuesOf(cursor));
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder() {
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        }

        public Builder setDisplayName(CharSequence displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName.toString());
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        /**
         * Nothing is checked here; androidx's build() throws IllegalStateException without a
         * display name or an app link intent URI.
         */
        public PreviewChannel build() {
            return new PreviewChannel(values);
        }
    }
}
