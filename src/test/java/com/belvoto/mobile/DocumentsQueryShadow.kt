/*
 * Robolectric's ContentResolver hands query to a provider in its pre-Android-O form, which
 * DocumentsProvider refuses; like Android's own resolver, this passes the query on as a Bundle.
 */
package com.belvoto.mobile

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class DocumentsQueryShadow : ShadowContentResolver() {
    @Implementation
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = getProvider(uri)?.query(
        uri,
        projection,
        ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
        null,
    )
}
