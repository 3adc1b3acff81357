/*
 * Keeps the share session in a private SharedPreferences file. save writes six string fields in
 * one synchronous commit and throws IOException when the commit reports failure. load returns a
 * Session only when both token and scopeId are present, and clear removes every key. Of the fields
 * stored, only token and scopeId are read back here; PendingShareStore uses them to stamp and
 * check batches.
 */
package com.synedex.adjutant;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** The signed-in identity that shared files are uploaded under, kept in the app's private storage. */
final class ShareSessionStore {
  private static final String PREFERENCES = "opitor-share-session-v1";

  static final class Session {
    final String token;
    final String scopeId;

    private Session(String token, String scopeId) {
      this.token = token;
      this.scopeId = scopeId;
    }
  }

  private ShareSessionStore() {}

  /**
   * SharedPreferences treats a null value as a removal, so saving a null token or scopeId makes
   * load return null afterwards.
   */
  static void save(
      Context context,
      String token,
      String scopeId,
      String workspaceName,
      String userId,
      String language,
      String theme) throws IOException {
    // commit writes synchronously, so a failed write is reported instead of lost.
    boolean saved = preferences(context).edit()
        .putString("token", token)
        .putString("scopeId", scopeId)
        .putString("workspaceName", workspaceName)
        .putString("userId", userId)
        .putString("language", language)
        .putString("theme", theme)
        .commit();
    if (!saved) throw new IOException("The share session could not be stored");
  }

  static Session load(Context context) {
    SharedPreferences preferences = preferences(context);
    String token = preferences.getString("token", null);
    String scopeId = preferences.getString("scopeId", null);
    // A store missing either key gives null, never a Session with a null field.
    return token == null || scopeId == null ? null : new Session(token, scopeId);
  }

  static void clear(Context context) {
    // Removes all six keys, not only the two that load reads.
    preferences(context).edit().clear().commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
