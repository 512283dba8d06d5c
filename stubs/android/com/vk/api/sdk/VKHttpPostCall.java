// Stand-in for the VK Android SDK class com.vk.api.sdk.VKHttpPostCall, not served here: a multipart
// file upload to a URL (e.g. the one photos.getUploadServer returns), run by VKApiManager.execute.
package com.vk.api.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VKHttpPostCall {

    /** One file part of the form: its field name, content and file name. */
    static class FilePart {
        final String name;
        final Uri uri;
        final String fileName;

        FilePart(String name, Uri uri, String fileName) {
            this.name = name;
            this.uri = uri;
            this.fileName = fileName;
        }
    }

    private final String mUrl;
    private final List<FilePart> mFiles;

    private VKHttpPostCall(String url, List<FilePart> files) {
        mUrl = url;
        mFiles = Collections.unmodifiableList(new ArrayList<>(files));
    }

    String getUrl() {
        return mUrl;
    }

    List<FilePart> getFiles() {
        return mFiles;
    }

    public static class Builder {
        private String mUrl;
        private final List<FilePart> mFiles = new ArrayList<>();

        public Builder() {
        }

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        /** Adds the file at uri as the form field name, sent with fileName. */
        public Builder args(String name, Uri uri, String fileName) {
            mFiles.add(new FilePart(name, uri, fileName));
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(mUrl, mFiles);
        }
    }
}
