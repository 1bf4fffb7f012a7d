/*
 * Forwards Glide's app-module hooks to one CacheGlideModule instance and supplies a request
 * manager factory, so every RequestManager that Glide builds through this module is a
 * CachedRequestManager. Options reach the GlideBuilder before Glide exists, components go into the
 * Registry afterwards, and no library module is excluded.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.wellelia.cloud.image.CacheGlideModule;
import com.wellelia.cloud.image.CachedRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor writes for the app's module (CacheGlideModule): Glide looks
 * this class up by name, takes the module's options and components from it, and builds its request
 * managers as CachedRequestManager, which ImageRequests casts them to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One module instance answers all three delegating calls, so any state it keeps between
     * applyOptions and registerComponents is shared.
     */
    private final CacheGlideModule appGlideModule = new CacheGlideModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means Glide skips no library module when it combines modules.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A new stateless factory on each call; each build yields a fresh CachedRequestManager
        // bound to the given lifecycle and tree node.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new CachedRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
