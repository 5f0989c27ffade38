/*
 * Background task that opens a stream on an asset descriptor and counts the track as readable when
 * at least one byte comes back. The Boolean and the listener given at construction are then passed
 * to the inherited report.
 */
package com.ixtaren.yelyelpramuka;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that a track among the app's assets can be read.
 */
class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, Boolean> {
    private final HttpInfoListener listener;

    AssetInfoTask(HttpInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... descriptors) {
        // Any IOException from opening or reading gives false instead of failing the task.
        try {
            InputStream input = descriptors[0].createInputStream();
            try {
                return input.read() != -1;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        report(ok, listener);
    }
}
