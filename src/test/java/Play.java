import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Gameplay helpers over Emu: a level in play, game objects read and written by reflection. */
final class Play {
    /** Boots, answers the sound question, starts a new game and waits for play on screen 0. */
    static void startLevel() {
        startLevel(0);
    }

    /** The same for any screen: above 0 with every level unlocked, through Select level. */
    static void startLevel(int screen) {
        Emu.start();
        Emu.waitFor("the sound question", () -> Emu.getInt("gameState") == 5, 30000);
        if (screen > 0) Emu.setStatic("level", 6);
        Emu.toMainMenu();
        Emu.waitFrames(5);
        if (screen > 0) {
            Emu.press(-2);
            Emu.press(-5);
            for (int i = 0; i < screen; i++) Emu.press(-2);
        }
        Emu.press(-5);
        waitForPlay();
    }

    /** From the loading screen (state 10): waits for its key prompt, presses, waits for play. */
    static void waitForPlay() {
        Emu.waitFor("the level to load", () -> Emu.getInt("gameState") == 10 && Emu.getInt("stepCounter") >= 14, 20000);
        // Step 14 locks the keys for 4 loop passes (setInputLock(4)), so a press may be lost: press
        // until play starts.
        Emu.waitFor("play", () -> {
            if (Emu.getInt("gameState") == 10) Emu.press(-5);
            return Emu.getInt("gameState") == 4 && Emu.getInt("subState") == 0;
        }, 20000);
        Emu.waitFrames(6); // and play starts with setInputLock(4) too
    }

    static Object player() {
        return Emu.getStatic("Sprite.mainSprite");
    }

    /** The first active sprite of this type. */
    static Object first(int type) {
        Object[] all = (Object[]) Emu.getStatic("activeSprites");
        for (int i = 0; i < Emu.getInt("sortedCount"); i++) {
            if (all[i] != null && ((Number) get(all[i], "type")).intValue() == type) return all[i];
        }
        return null;
    }

    /** Every enemy in the pool but the first leaves the level. */
    static Object lastEnemy() {
        Object[] enemies = (Object[]) Emu.getStatic("enemySprites");
        for (int i = 1; i < enemies.length; i++) {
            if (enemies[i] != null) set(enemies[i], "type", (byte) 0);
        }
        return enemies[0];
    }

    static int count(String pool, int type) {
        int n = 0;
        for (Object s : (Object[]) Emu.getStatic(pool)) {
            if (s != null && ((Number) get(s, "type")).intValue() == type) n++;
        }
        return n;
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int[] params(Object sprite) {
        return (int[]) get(sprite, "params");
    }

    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Places a sprite at pixel x, y. */
    static void moveTo(Object sprite, int x, int y) {
        set(sprite, "posX", x << 8);
        set(sprite, "posY", y << 8);
    }

    /** Places the player at pixel x, y in the middle of the view, as walking there would. */
    static void placePlayer(int x, int y) {
        moveTo(player(), x, y);
        set(Emu.getStatic("Sprite.camera"), "posX", -(x - 64) << 8);
    }

    /** Key down for n frames, then up. */
    static void hold(int keyCode, int frames) {
        Emu.display().keyPressed(keyCode);
        Emu.waitFrames(frames);
        Emu.display().keyReleased(keyCode);
        Emu.waitFrames(2);
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
