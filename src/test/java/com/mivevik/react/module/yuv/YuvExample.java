package com.mivevik.react.module.yuv;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Plays the React Native host's part, which can't run here: loads the module through YuvPackage
 * and calls Yuv.fetch with the yuv.* system properties. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class YuvExample {

    /** The module that the host finds by name among YuvPackage's native modules. */
    static YuvModule module(String name) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new YuvPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return (YuvModule) module;
            }
        }
        throw new IllegalStateException("no module " + name);
    }

    /** The promise handed to fetch; await gives the resolved value or throws the rejection. */
    static class Result extends PromiseImpl {
        private final CompletableFuture<Object> future = new CompletableFuture<>();

        Result() {
            super(null, null);
        }

        @Override
        public void resolve(Object value) {
            future.complete(value);
        }

        @Override
        public void reject(Throwable t) {
            future.completeExceptionally(t);
        }

        Object await() throws Exception {
            return future.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void fetch() throws Exception {
        Result result = new Result();
        module("Yuv").fetch(System.getProperty("yuv.url"), Integer.getInteger("yuv.begin"),
                Integer.getInteger("yuv.width"), Integer.getInteger("yuv.height"),
                System.getProperty("yuv.format"), System.getProperty("yuv.pic"), result);
        try {
            System.out.println("resolved " + result.await());
        } catch (ExecutionException e) {
            System.out.println("rejected " + e.getCause().getMessage());
        }
    }
}
