/*
 * Persists cookies for java.net cookie handling in a private SharedPreferences file named
 * "cookies", while every lookup is answered from an in-memory CookieStore created by
 * CookieManager. The in-memory store is filled lazily from preferences on first use, and
 * newInstance starts that load on a background thread. add, remove and removeAll change memory
 * first and then mirror the change into preferences. Each stored entry maps a key of URI and
 * cookie name to a Base64 string of a serialized SerializableHttpCookie. That object also records
 * when it was written, so max-age keeps counting down across restarts.
 */
package de.obvovan.lib.backend.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.obvovan.lib.kompost.log.LL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class PrefsCookieStore implements CookieStore {

    private final static String NULL_URI = "null";
    private final static String DELIMITER = "|";
    private final static String DELIMITER_EXPR = "\\|";

    private final SharedPreferences mPrefs;
    /**
     * Null until populateStore runs; it is read and written only inside the synchronized methods,
     * and every public method reaches it through getStore.
     */
    private CookieStore mStore;

    private PrefsCookieStore(Context context) {
        mPrefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
    }

    /**
     * Returns at once while preference reading starts in the background; a caller that arrives
     * before the thread loads the cookies itself.
     */
    public static CookieStore newInstance(Context context) {
        final PrefsCookieStore store = new PrefsCookieStore(context);
        new Thread() {
            public void run() {
                store.getStore();
            }
        }.start();
        return store;
    }

    public void add(URI uri, HttpCookie cookie) {
        // If serialization fails below, the cookie stays in memory only and is not there after the
        // process ends.
        getStore().add(uri, cookie);
        try {
            String cookieSer = new SerializableHttpCookie(cookie).serialize();
            // A second cookie with the same name for the same URI produces the same key and
            // replaces the stored entry.
            mPrefs.edit().putString(prefsKey(uri, cookie), cookieSer).apply();
        } catch (IOException e) {
            LL.warn("serializing cookie failed", e);
        }
    }

    public List<HttpCookie> get(URI uri) {
        return getStore().get(uri);
    }

    public List<HttpCookie> getCookies() {
        return getStore().getCookies();
    }

    public List<URI> getURIs() {
        return getStore().getURIs();
    }

    public boolean remove(URI uri, HttpCookie cookie) {
        boolean cookieRemoved = getStore().remove(uri, cookie);
        // The stored entry is removed even when the in-memory store held no such cookie.
        mPrefs.edit().remove(prefsKey(uri, cookie)).apply();
        return cookieRemoved;
    }

    public boolean removeAll() {
        boolean cookiesRemoved = getStore().removeAll();
        // Clears the whole "cookies" preference file, so that file must hold nothing but entries
        // written by this class.
        mPrefs.edit().clear().apply();
        return cookiesRemoved;
    }


    private static String prefsKey(URI uri, HttpCookie cookie) {
        return (uri != null ? uri.toString() : NULL_URI) + DELIMITER + cookie.getName();
    }

    /**
     * Synchronized with populateStore. The first call, from the loading thread or from a caller
     * that comes before it, loads the stored cookies; a call made meanwhile waits for them.
     */
    private synchronized CookieStore getStore() {
        if (mStore == null) {
            populateStore();
        }
        return mStore;
    }

    private synchronized void populateStore() {
        // A fresh CookieManager's store provides the standard in-memory matching of cookies to
        // URIs.
        mStore = new CookieManager().getCookieStore();
        // One editor collects the removals of expired entries and is applied once, after the loop.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            String[] splitKey = key.split(DELIMITER_EXPR);
            // Keys that do not split into exactly two parts are skipped and left in preferences.
            if (splitKey.length != 2) {
                continue;
            }
            String uriString = splitKey[0];
            try {
                URI uri;
                // The "null" marker written by prefsKey turns back into a null URI.
                if (NULL_URI.equals(uriString)) {
                    uri = null;
                } else {
                    uri = new URI(uriString);
                }
                String serializedCookie = mPrefs.getString(key, "");
                HttpCookie cookie = SerializableHttpCookie.deserialize(serializedCookie);
                // Max-age was already shortened by the time since writing, so a cookie past its
                // lifetime is dropped from preferences instead of loaded.
                if (cookie.hasExpired()) {
                    editor.remove(key);
                } else {
                    mStore.add(uri, cookie);
                }
            } catch (URISyntaxException e) {
                LL.warn("invalid cookie uri: " + uriString, e);
            } catch (ClassNotFoundException e) {
                LL.warn("deserializing cookie failed", e);
            } catch (IOException e) {
                LL.warn("deserializing cookie failed", e);
            }
        }
        editor.apply();
    }

    public static class SerializableHttpCookie implements Serializable {
        /**
         * Must stay unchanged, or strings written earlier no longer deserialize and their cookies
         * are skipped on load.
         */
        private static final long serialVersionUID = 4278008529514760L;

        private String mName;
        private String mValue;
        private String mComment;
        private String mCommentURL;
        private boolean mDiscard;
        private String mDomain;
        private long mMaxAge;
        private String mPath;
        private String mPortList;
        private boolean mSecure;
        private int mVersion;
        /**
         * Wall-clock time when the cookie was wrapped for saving; createHTTPCookie uses it to age
         * the max-age.
         */
        private long mWhenCreated;

        @SuppressWarnings("JavaDoc")
        public SerializableHttpCookie(HttpCookie cookie) {
            mName = cookie.getName();
            mValue = cookie.getValue();
            mComment = cookie.getComment();
            mCommentURL = cookie.getCommentURL();
            mDiscard = cookie.getDiscard();
            mDomain = cookie.getDomain();
            mMaxAge = cookie.getMaxAge();
            mPath = cookie.getPath();
            mPortList = cookie.getPortlist();
            mSecure = cookie.getSecure();
            mVersion = cookie.getVersion();
            mWhenCreated = System.currentTimeMillis();
        }

        /**
         * Creates an HttpCookie object from a SerializableHttpCookie object. A new cookie counts its
         * age from now, so the time since the stored one was written is taken off its max-age.
         * @return HttpCookie.
         */
        HttpCookie createHTTPCookie() {
            HttpCookie cookie = new HttpCookie(mName, mValue);
            cookie.setComment(mComment);
            cookie.setCommentURL(mCommentURL);
            cookie.setDiscard(mDiscard);
            cookie.setDomain(mDomain);
            // Example: a max-age of 3600 written 600000 ms ago gives 3600 - 600 = 3000 seconds. A
            // negative max-age such as -1 is kept as it is, and an elapsed time past the max-age
            // gives 0, which reads as expired.
            cookie.setMaxAge(mMaxAge < 0 ? mMaxAge : Math.max(0, mMaxAge - (System.currentTimeMillis() - mWhenCreated) / 1000));
            cookie.setPath(mPath);
            cookie.setPortlist(mPortList);
            cookie.setSecure(mSecure);
            cookie.setVersion(mVersion);
            return cookie;
        }

        /**
         * Returns a base64 encoded, serialized version of this SerializableHttpCookie object.
         * @return The serialized object.
         * @throws java.io.IOException If the serialization fails.
         */
        public String serialize() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;

            try {
                oos = new ObjectOutputStream(bos);
                oos.writeObject(this);
            } finally {
                if (oos != null) {
                    // Closing flushes the object stream into bos, which must happen before its
                    // bytes are read below.
                    oos.close();
                }
            }

            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        }

        /**
         * Creates an HttpCookie object from a serialized SerializableHttpCookie object.
         * @param serializedCookie Base64 encoded, serialized SerializableHttpCookie object.
         * @return HttpCookie.
         * @throws java.io.IOException If the deserialization fails.
         * @throws ClassNotFoundException If the serialized class is unknown.
         */
        public static HttpCookie deserialize(String serializedCookie) throws IOException, ClassNotFoundException {
            // Decoding with DEFAULT accepts the line breaks that the DEFAULT encoding in serialize
            // inserts.
            byte[] bytes = Base64.decode(serializedCookie, Base64.DEFAULT);
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = null;

            try  {
                ois = new ObjectInputStream(bin);
                SerializableHttpCookie cookie = (SerializableHttpCookie) ois.readObject();
                return cookie.createHTTPCookie();
            } finally {
                if(ois != null) {
                    ois.close();
                }
            }
        }
    }
}
