// Part of the stand-in for Firebase Cloud Messaging (not served by any registry here): gives FirebaseMessaging the application
// context when the app starts, as FirebaseMessaging.getInstance() takes none. Declared in the manifest; it serves no data.
package com.google.firebase.messaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseMessagingContextProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        FirebaseMessaging._context = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
