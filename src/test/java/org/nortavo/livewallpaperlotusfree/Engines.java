package org.nortavo.livewallpaperlotusfree;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Test helper: starts the wallpaper's engine as Android does (onCreateEngine, then onCreate with
 * the engine's surface holder) and reads the renderer's private state.
 */
class Engines {
    static Wallpaper.TulipEngine start() {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        Wallpaper.TulipEngine engine = (Wallpaper.TulipEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    static LotusRenderer renderer(Wallpaper.TulipEngine engine) {
        return (LotusRenderer) get(engine, "renderer");
    }

    /** Plays the GL thread's part: creates the surface at 800 x 480 and draws one frame. */
    static LotusRenderer startDrawing(Wallpaper.TulipEngine engine) {
        LotusRenderer renderer = renderer(engine);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        return renderer;
    }

    static Object get(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
