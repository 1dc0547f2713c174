// Stand-in for Sceneform's rendering.ModelRenderable (3D renderer, not served): holds the source it was built from.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.CompletableFuture;

/**
 * Nothing is loaded: build's future is already complete, unlike Sceneform's asynchronous load, and
 * the context and caching flag are ignored.
 */
public class ModelRenderable extends Renderable {
    public final Uri source;
    public final boolean filamentGltf;

    ModelRenderable(Uri source, boolean filamentGltf) {
        this.source = source;
        this.filamentGltf = filamentGltf;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Uri source;
        private boolean filamentGltf;

        public Builder setSource(Context context, Uri sourceUri, boolean enableCaching) {
            source = sourceUri;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            filamentGltf = isFilamentGltf;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            return CompletableFuture.completedFuture(new ModelRenderable(source, filamentGltf));
        }
    }
}
