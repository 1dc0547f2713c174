/*
 * Handles the result of an image download. The bitmap is scaled through AppUtils.scaleBitmap with
 * 512, written as PNG, and then an event carrying requestId and indexPath is broadcast so
 * listeners can refresh the matching item. kind selects the flow. With 0, target is a File and
 * CONTACT_CHANGED_ACTION is announced. With any other value, target is a file name in the app
 * cache directory and EVENT_ROW_ACTION is announced. Failures and HTTP errors are only logged.
 */
package app.core2;

import android.graphics.Bitmap;
import android.util.Log;

import com.welriria.apis.IndexPath;

import java.io.File;
import java.io.FileOutputStream;

import http.HttpCallback;

public final class ImageLoadCallback extends HttpCallback {
   public final Object target;
   public final int requestId;
   public final IndexPath indexPath;
   public final int kind;

   public ImageLoadCallback(Object target, int requestId, IndexPath indexPath, int kind) {
      this.kind = kind;

      this.target = target;
      this.requestId = requestId;
      this.indexPath = indexPath;
   }

   @Override
   public final void onSuccess(Object result) {
      // A null result writes nothing and broadcasts nothing.
      switch (this.kind) {
         case 0:
            if (result != null) {
               Bitmap scaledBitmap = AppUtils.scaleBitmap((Bitmap) result, 512);
               try (FileOutputStream fileOutputStream = new FileOutputStream((File) this.target)) {
                  scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                  fileOutputStream.flush();
                  // The broadcast is sent only after the write and flush succeed, so listeners see
                  // the finished file.
                  MainApplication.broadcastEvent(ContactActions.CONTACT_CHANGED_ACTION, this.requestId, this.indexPath);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         default:
            if (result != null) {
               Bitmap scaledBitmap = AppUtils.scaleBitmap((Bitmap) result, 512);
               File file = new File(MainApplication.appContext.getCacheDir(), (String) this.target);
               FileOutputStream fileOutputStream = null;
               try {
                  fileOutputStream = new FileOutputStream(file);
                  scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                  fileOutputStream.flush();
               } catch (Exception e) {
                  e.printStackTrace();
                  // A failed write returns before the broadcast, and the finally block still
                  // closes the stream.
                  return;
               } finally {
                  try {
                     fileOutputStream.close();
                  } catch (Exception ignored) {
                  }
               }
               MainApplication.broadcastEvent(RefreshScheduler.EVENT_ROW_ACTION, this.requestId, this.indexPath);
            }
            break;
      }
   }

   @Override
   public final void onFailure(Exception exception) {
      switch (this.kind) {
         case 0:
            exception.printStackTrace();
            break;
         default:
            exception.printStackTrace();
            break;
      }
   }

   @Override
   public final void onHttpError(int status) {
      switch (this.kind) {
         case 0:
            Log.e("ContactsManager", String.format("HTTP error: status %d", status));
            break;
         default:
            Log.e("EventsManager", String.format("HTTP error: status %d", status));
            break;
      }
   }
}
