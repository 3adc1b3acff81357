/*
 * Turns each incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent into a Batch of text and stream
 * items, copied on one background thread, and publishes it as current only when the copy ends with
 * at least one item; onReceived then runs. The page reads the batch through descriptor and
 * addresses it by id with requireBatch, requireItem, remove and consume, where any id that no
 * longer matches gives SHARE_CANCELLED. The static fields current, copying and lastIntent are
 * changed under the class lock. A new share or clear discards the published batch and replaces
 * copying, so an older copy fails its next cancellation check and deletes its own files.
 * bindIdentity and assertIdentity tie a batch to the token and scopeId of the stored session.
 */
package com.synedex.adjutant;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one batch that other apps shared and the page has not consumed yet. Shared streams are
 * copied into the app's own storage under NativePolicy's limits; what is past a limit is left out.
 */
final class PendingShareStore {
  /**
   * Each item gets a random id when built; TEXT items carry text and a null file, IMAGE and FILE
   * items carry a copied file and null text, and size is the UTF-8 byte count or the number of
   * bytes copied.
   */
  static final class Item {
    final String id = UUID.randomUUID().toString();
    final String kind;
    final String fileName;
    final String mimeType;
    final long size;
    final File file;
    final String text;

    private Item(String kind, String fileName, String mimeType, long size, File file, String text) {
      this.kind = kind;
      this.fileName = fileName;
      this.mimeType = mimeType;
      this.size = size;
      this.file = file;
      this.text = text;
    }
  }

  /**
   * Each batch owns the folder shared/<its id> under the app's files directory, so deleting one
   * batch never touches another batch's files; token and scopeId come from the stored session at
   * receive time or from the latest bindIdentity.
   */
  static final class Batch {
    final String id = UUID.randomUUID().toString();
    final List<Item> items = new ArrayList<>();
    private final File folder;
    private String token;
    private String scopeId;

    private Batch(File sharedFolder) {
      // The folder is only created by mkdirs when a stream is about to be copied, so a text-only
      // batch has none and deleteFiles sees listFiles return null.
      folder = new File(sharedFolder, id);
    }
  }

  /** One thread copies shares, so a newer share waits until the older copy has seen it is cancelled. */
  private static final ExecutorService COPIER = Executors.newSingleThreadExecutor();

  /**
   * The batch the page may read; it is set only after a finished copy with at least one item, and
   * it stays set even after remove empties it.
   */
  private static Batch current;
  /** The batch being copied; replacing or clearing it cancels the copy. */
  private static Batch copying;
  /**
   * Compared by reference, and only the latest intent is remembered, so the same Intent object
   * arriving again is ignored while an equal but new one starts a new batch.
   */
  private static Intent lastIntent;

  private PendingShareStore() {}

  static void receive(Context context, Intent intent, Runnable onReceived) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
    // The background task needs the files directory, the stored session and a content resolver
    // after this call returns, and it takes all three from the application context.
    Context app = context.getApplicationContext();
    Batch batch = new Batch(new File(app.getFilesDir(), "shared"));
    synchronized (PendingShareStore.class) {
      // The launch intent arrives twice, through onNewIntent and onCreate; it gives one batch.
      if (intent == lastIntent) return;
      lastIntent = intent;
      // Done under the same lock that sets copying, so the previous published batch is deleted at
      // once and an older copy still in flight no longer matches copying at its next check.
      discardCurrent();
      copying = batch;
      // With no stored session, token and scopeId stay null, and assertIdentity rejects such a
      // batch until bindIdentity fills them.
      ShareSessionStore.Session session = ShareSessionStore.load(app);
      if (session != null) {
        batch.token = session.token;
        batch.scopeId = session.scopeId;
      }
    }
    // Text, streams and type are read here on the calling thread, so the task works only on these
    // captured values.
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    List<Uri> streams = new ArrayList<>();
    // SEND carries at most one stream and SEND_MULTIPLE a list; a missing extra in either case
    // leaves streams empty.
    if (Intent.ACTION_SEND.equals(action)) {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) streams.add(stream);
    } else {
      List<Uri> shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (shared != null) streams.addAll(shared);
    }
    String type = intent.getType();
    COPIER.execute(() -> {
      // Throws whenever NativePolicy.samePendingOperation says copying is no longer this batch,
      // which happens after a newer receive or after clear.
      NativePolicy.ShareCancellation cancellation = () -> {
        if (!NativePolicy.samePendingOperation(copying, batch)) throw new IOException("Share replaced");
      };
      try {
        // Text over MAX_SHARED_TEXT_CHARS is dropped whole rather than cut; with no streams the
        // batch then stays empty and is never published.
        if (text != null && text.length() > 0 && text.length() <= NativePolicy.MAX_SHARED_TEXT_CHARS) {
          String value = text.toString();
          // The size is in UTF-8 bytes, so non-ASCII text reports more than its char count; "é" is
          // one char but two bytes.
          batch.items.add(new Item("TEXT", "text.txt", "text/plain",
              value.getBytes(StandardCharsets.UTF_8).length, null, value));
        }
        copyStreams(app.getContentResolver(), batch, streams, type, cancellation);
        // The last check runs under the lock, so a replace or clear either happens before it and
        // cancels this batch, or after it and discards the batch that was published.
        synchronized (PendingShareStore.class) {
          cancellation.check();
          copying = null;
          // An empty batch is not published and onReceived is not called.
          if (batch.items.isEmpty()) return;
          current = batch;
        }
        // Runs on the copier thread, outside the lock.
        onReceived.run();
      } catch (IOException cancelled) {
        deleteFiles(batch);
      }
    });
  }

  /**
   * Copies the streams in order, skipping any that break a limit or cannot be read, and stops
   * early when the item or attachment cap is reached. The item count includes a text item, while
   * attachments counts only the streams kept, so a text share leaves room for one stream fewer
   * under MAX_SHARED_ITEMS.
   */
  private static void copyStreams(
      ContentResolver resolver,
      Batch batch,
      List<Uri> streams,
      String sharedType,
      NativePolicy.ShareCancellation cancellation) throws IOException {
    long batchBytes = 0;
    int attachments = 0;
    for (Uri uri : streams) {
      cancellation.check();
      if (batch.items.size() >= NativePolicy.MAX_SHARED_ITEMS
          || attachments >= NativePolicy.MAX_SHARED_ATTACHMENTS) return;
      String name = null;
      // -1 means the provider gave no size; it passes the MAX_FILE_BYTES check below, and the copy
      // itself enforces the limit.
      long declaredSize = -1;
      try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (nameColumn >= 0) name = cursor.getString(nameColumn);
          if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) declaredSize = cursor.getLong(sizeColumn);
        }
      } catch (RuntimeException unreadable) {
        // The name and size stay unknown; the copy still measures the bytes.
      }
      String mime = resolver.getType(uri);
      // The provider's type wins, then the intent's type, then application/octet-stream.
      if (mime == null) mime = sharedType == null ? "application/octet-stream" : sharedType;
      // Locale.ROOT keeps the prefix test independent of the device language, so IMAGE/PNG counts
      // as an image too.
      boolean image = mime.toLowerCase(Locale.ROOT).startsWith("image/");
      if (image && (!NativePolicy.acceptedImageMime(mime) || NativePolicy.sharedImageTooLarge(declaredSize))) {
        continue;
      }
      if (declaredSize > NativePolicy.MAX_FILE_BYTES) continue;
      batch.folder.mkdirs();
      // The file on disk gets a random name; the shared display name lives only in the Item, after
      // safeFileName.
      File file = new File(batch.folder, UUID.randomUUID().toString());
      long copied;
      try (InputStream input = resolver.openInputStream(uri);
           OutputStream output = new FileOutputStream(file)) {
        if (input == null) throw new IOException("No stream");
        // The batch budget shrinks with each kept stream: after streams of 3 and 4 bytes, the next
        // may use at most MAX_SHARED_BATCH_BYTES minus 7. Going past either limit throws from the
        // copy and ends up in the catch below.
        copied = NativePolicy.copySharedStream(input, output, NativePolicy.MAX_FILE_BYTES,
            NativePolicy.MAX_SHARED_BATCH_BYTES - batchBytes, cancellation);
      } catch (IOException failed) {
        // The partial file is deleted before the cancellation check, so a cancelled copy leaves no
        // orphan here.
        file.delete();
        // A replaced share ends the whole copy; a stream past a limit or unreadable is left out.
        cancellation.check();
        continue;
      }
      // Images are checked again against the bytes actually copied, since the declared size may be
      // missing or different.
      if (image && NativePolicy.sharedImageTooLarge(copied)) {
        file.delete();
        continue;
      }
      // Only kept streams count toward the batch budget and the attachment cap.
      batchBytes += copied;
      attachments++;
      batch.items.add(new Item(image ? "IMAGE" : "FILE", NativePolicy.safeFileName(name), mime, copied, file, null));
    }
  }

  /**
   * Gives an empty object when nothing is published, which the page sees as {}; items are listed
   * in the order they were added, and file paths never leave this class.
   */
  static synchronized JSObject descriptor() {
    JSObject descriptor = new JSObject();
    if (current == null) return descriptor;
    JSArray items = new JSArray();
    for (Item item : current.items) {
      JSObject value = new JSObject();
      value.put("itemId", item.id);
      value.put("kind", item.kind);
      value.put("fileName", item.fileName);
      value.put("mimeType", item.mimeType);
      value.put("size", item.size);
      if (item.text != null) value.put("text", item.text);
      items.put(value);
    }
    descriptor.put("batchId", current.id);
    descriptor.put("items", items);
    return descriptor;
  }

  /**
   * A wrong or stale id, or an id asked for after consume or while the batch is still copying, all
   * give SHARE_CANCELLED.
   */
  static synchronized Batch requireBatch(String batchId) {
    if (current == null || !current.id.equals(batchId)) throw new IllegalStateException("SHARE_CANCELLED");
    return current;
  }

  static synchronized Item requireItem(Batch batch, String itemId) {
    // Compared by reference, so a Batch a caller obtained earlier is refused once a newer share or
    // a consume has replaced it.
    if (batch != current) throw new IllegalStateException("SHARE_CANCELLED");
    for (Item item : batch.items) {
      if (item.id.equals(itemId)) return item;
    }
    // An unknown item id, including one already removed, also reports SHARE_CANCELLED, so a second
    // remove of the same item fails.
    throw new IllegalStateException("SHARE_CANCELLED");
  }

  static synchronized void remove(String batchId, String itemId) {
    Item item = requireItem(requireBatch(batchId), itemId);
    current.items.remove(item);
    // Text items have no file, so only stream items free disk space here.
    if (item.file != null) item.file.delete();
  }

  static synchronized void consume(String batchId) {
    // The id check comes first, so a second consume with the same id is rejected rather than
    // clearing a newer batch.
    requireBatch(batchId);
    discardCurrent();
  }

  static synchronized void bindIdentity(String token, String scopeId) {
    // Both the published batch and the one still copying take the new identity, so a session set
    // during a copy still reaches that batch.
    for (Batch batch : new Batch[] { current, copying }) {
      if (batch == null) continue;
      batch.token = token;
      batch.scopeId = scopeId;
    }
  }

  /** Throws SESSION_CHANGED unless the stored session, the caller and the batch name one identity. */
  static synchronized void assertIdentity(
      Batch batch, ShareSessionStore.Session session, String token, String scopeId) throws Exception {
    // A batch received with no stored session has a null token, and equals then returns false, so
    // such a batch is rejected until an identity is bound.
    if (session == null
        || !session.token.equals(token)
        || !session.scopeId.equals(scopeId)
        || !session.token.equals(batch.token)
        || !session.scopeId.equals(batch.scopeId)) {
      throw new Exception("SESSION_CHANGED");
    }
  }

  static synchronized void clearIfCurrent(Batch batch) {
    // Only the batch the caller holds is dropped; if a newer share has replaced it, the newer one
    // survives.
    if (batch == current) discardCurrent();
  }

  static synchronized void clear() {
    // Clearing copying makes a copy in progress fail its next check and delete its own files.
    copying = null;
    discardCurrent();
  }

  /**
   * Every caller holds the class lock: receive inside its synchronized block, the others through
   * synchronized methods.
   */
  private static void discardCurrent() {
    if (current != null) deleteFiles(current);
    current = null;
  }

  private static void deleteFiles(Batch batch) {
    // Only direct children are deleted, which is all copyStreams creates, and then the emptied
    // folder itself.
    File[] files = batch.folder.listFiles();
    if (files != null) {
      for (File file : files) file.delete();
    }
    batch.folder.delete();
  }
}
