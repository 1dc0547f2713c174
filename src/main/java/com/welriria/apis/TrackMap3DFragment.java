/*
 * Builds a terrain texture for one day's log and then shows a glTF model in a SceneView. onCreate
 * traces each enabled run of the log named by the "logName" argument into a Path. It does so
 * through the grid transform of the first "glTFMaps" entry. It decodes that entry's summer or
 * winter base image and flips it vertically. It then draws the rendered track and the lift lines
 * onto it and writes the result as TerrainBase.jpg. onCreateView loads 3D-Map.gltf asynchronously.
 * mapDirectory must be set before onCreate because both file paths are resolved against it. The
 * lifecycle methods forward pause, resume and destroy to the SceneView.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.rendering.ModelRenderable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import androidx.fragment.app.Fragment;

import app.core2.AppPrefs;
import app.core2.GridTransform;
import app.core2.LiftsConfig;
import app.core2.DeviceRegistry;
import core.MapPoint;
import app.core2.MainApplication;
import app.core2.ResortSeasonState;
import geo.GeoPoint;
import overlay.GpxWriter;
import app.main.MainActivity;
import plist.BinaryData;
import plist.Dictionary;
import plist.DictionaryList;
import plist.BoolValue;
import ui.TouchListener;

public class TrackMap3DFragment extends Fragment implements TouchListener {
   public static boolean mapReady;

   public static File mapDirectory;
   public Bundle arguments;
   public MainActivity activity;
   public Dictionary gltfMaps;
   public Uri modelUri;
   public SceneView sceneView;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.arguments = getArguments();
      activity = (MainActivity) getActivity();
      // The first glTFMaps entry supplies both the base image name and the grid transform used for
      // every point.
      gltfMaps = (Dictionary) ((DictionaryList) MainApplication.storage.settings.get("glTFMaps")).get(0);
      this.modelUri = Uri.fromFile(new File(mapDirectory, "3D-Map.gltf"));
      // The arguments must carry "logName"; it selects the day log to draw.
      Dictionary log = DeviceRegistry.getInstance().findDayLog(this.arguments.getString("logName"));
      DictionaryList runs = (DictionaryList) log.get("logRuns");
      ArrayList points = ((DictionaryList) log.get("logPoints")).items;
      Path path = new Path();
      GridTransform transform = ResortSeasonState.buildGridTransform(gltfMaps);
      GpxWriter reader = new GpxWriter();

      // Trace every enabled run of the log onto the path
      ArrayList runItems = runs.items;
      int runCount = runItems.size();
      int i = 0;
      while (i < runCount) {
         Dictionary run = (Dictionary) runItems.get(i);
         i++;
         if (run.getBoolean("trackEnabled")) {
            // Start and end are inclusive indices into logPoints, so a run from 4 to 6 reads three
            // points.
            int start = (int) ((BoolValue) run.get("trackStartPoint")).longValue;
            int end = (int) ((BoolValue) run.get("trackEndPoint")).longValue;
            int drawn = 0;
            for (; start <= end; start++) {
               // The same reader decodes each stored point; reader.point then holds the last one
               // read.
               reader.read((BinaryData) points.get(start));
               PointF point = ResortSeasonState.gridToScreen(reader.point, transform);
               float x = point.x;
               // Only points with both screen coordinates above zero are added; others are skipped
               // without breaking the run's line.
               if (x > 0.0F) {
                  float y = point.y;
                  if (y > 0.0F) {
                     // drawn restarts at 0 for each run, so every run opens its own subpath marked
                     // by a small circle at its first drawn point.
                     if (drawn == 0) {
                        path.addCircle(x, y, 6.6666665F, Path.Direction.CW);
                        // Moving to the point after the circle starts the line at the point
                        // itself, not at the circle's outline.
                        path.moveTo(point.x, point.y);
                     } else {
                        path.lineTo(x, y);
                     }
                     drawn++;
                  }
               }
            }
         }
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Canvas requires a mutable bitmap, so the decoded base image must be mutable to be drawn
      // on.
      options.inMutable = true;
      int summerId;
      if (MainApplication.storage.summer) {
         summerId = MainApplication.getDrawableId(gltfMaps.getString("baseName") + "summer");
      } else {
         summerId = 0;
      }
      // The summer image is used only in summer and when a resource named baseName plus "summer"
      // exists; an id of 0 falls back to baseName plus "winter".
      int imageId = summerId == 0 ? MainApplication.getDrawableId(gltfMaps.getString("baseName") + "winter") : summerId;
      Bitmap bitmap = BitmapFactory.decodeResource(MainApplication.appContext.getResources(), imageId, options);
      Canvas canvas = new Canvas(bitmap);
      // Flip the canvas vertically
      canvas.scale(1.0F, -1.0F, canvas.getWidth() / 2.0F, canvas.getHeight() / 2.0F);
      // The run path is handed to renderTrack and is not stroked here; it is then reset so the
      // lift lines can reuse it.
      canvas.drawBitmap(DeviceRegistry.getInstance().renderTrack(log, -1, path), 0.0F, 0.0F, null);
      path.reset();

      // Lift lines from base point to top point
      ArrayList lifts = LiftsConfig.getInstance().lifts.items;
      int liftCount = lifts.size();
      int j = 0;
      while (j < liftCount) {
         Dictionary lift = (Dictionary) lifts.get(j);
         j++;
         // Only lifts that have a topPoint get a line, each a separate segment from base to top.
         if (lift.map.containsKey("topPoint")) {
            MapPoint basePoint = (MapPoint) lift.get("basePoint");
            MapPoint topPoint = (MapPoint) lift.get("topPoint");
            GeoPoint geoPoint = new GeoPoint();
            geoPoint.latitude = basePoint.latitude;
            geoPoint.longitude = basePoint.longitude;
            PointF from = ResortSeasonState.gridToScreen(geoPoint, transform);
            path.moveTo(from.x, from.y);
            geoPoint.latitude = topPoint.latitude;
            geoPoint.longitude = topPoint.longitude;
            PointF to = ResortSeasonState.gridToScreen(geoPoint, transform);
            path.lineTo(to.x, to.y);
         }
      }

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      // The line color follows the showTrackSpeed preference; the width scales with screen
      // density.
      if (AppPrefs.getBooleanPref("showTrackSpeed")) {
         paint.setColor(Color.RED);
      } else {
         paint.setColor(Color.YELLOW);
      }
      paint.setStrokeWidth(MainApplication.density * 1.25F);
      // Skips drawing when the path's bounds lie wholly outside the canvas clip, as when there are
      // no lifts.
      if (!canvas.quickReject(path, Canvas.EdgeType.AA)) {
         canvas.drawPath(path, paint);
      }
      // The image is written at JPEG quality 100, replacing any earlier file; a failure is only
      // printed and onCreate still returns normally.
      try {
         File file = new File(mapDirectory, "TerrainBase.jpg");
         try (FileOutputStream stream = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
         stream.flush();
         stream.close();
         }
      } catch (Exception e2) {
         e2.printStackTrace();
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_maps, container, false);
       this.sceneView = (SceneView) view.findViewById(R.id.scene_view);

       ModelRenderable.Builder builder = ModelRenderable.builder();
       builder.setSource(this.activity, this.modelUri, true);
       builder.setIsFilamentGltf(true);
       // Loading runs asynchronously: SceneConsumer receives the model on success and
       // ModelLoadFailureHandler handles a failure.
       builder.build()
           .thenAccept(new SceneConsumer(this))
           .exceptionally(new ModelLoadFailureHandler(10));
       // An ARGB int of -1 has every channel at full, giving an opaque white background.
       this.sceneView.getRenderer().setClearColor(new com.google.ar.sceneform.rendering.Color(-1));
       Scene scene = this.sceneView.getScene();
       IndexedCallback listener = new IndexedCallback(this, 3);
       scene.setOnTouchListener(listener);
       this.sceneView.addOnLayoutChangeListener(new LayoutChangeListener(this));
       return view;
   }

   @Override
   public final void onPause() {
       // The scene view is paused before the fragment's own pause work.
       this.sceneView.pause();
       super.onPause();
   }

   @Override
   public final void onDestroy() {
       this.sceneView.destroy();
       super.onDestroy();
   }

   @Override
   public final void onResume() {
      super.onResume();

      try {
         // A failed resume is not recovered from: a camera error becomes an AssertionError and
         // anything else a RuntimeException.
         this.sceneView.resume();
      } catch (CameraNotAvailableException e1) {
         throw new java.lang.AssertionError("Failed to resume SceneView", e1);
      } catch (Exception e1) {
         throw new java.lang.RuntimeException(e1);
      }
      // Runs only after the scene view resumed without throwing.
      this.activity.showBarsTemporarily();

   }

   @Override
   public final void onStart() {
       super.onStart();
       MainApplication.logScreenView("Map", "3D Map: Tracks");
   }

   /**
    * The fragment does nothing when asked to show or hide bars.
    */
   @Override
   public final void showBars(boolean visible) {
   }
}
