package valnovex.phototracker;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The app's own Application, with its address settings pointed at the stand-ins on 127.0.0.1
 * before it starts, as a user would set them. Each test gets a new Application; the app's
 * singletons (Settings, CurrentUser, the database helpers...) live in private static fields that outlast
 * it, so they are dropped first, as a new process would start without them.
 */
public class StandInApplication extends TravelTrackerApplication {

    @Override
    public void onCreate() {
        dropAppSingletons();
        StandIns.pointAppAt(this);
        super.onCreate();
    }

    private static void dropAppSingletons() {
        try {
            File dir = new File(R.class.getResource("R.class").toURI()).getParentFile();
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = dir.toPath().relativize(file).toString();
                    if (!name.endsWith(".class") || name.contains("$"))
                        continue;
                    Class<?> type = Class.forName("valnovex.phototracker." + name.replace(".class", "")
                            .replace(File.separatorChar, '.'), false, R.class.getClassLoader());
                    for (Field field : type.getDeclaredFields())
                        if (field.getType() == type && Modifier.isStatic(field.getModifiers())
                                && Modifier.isPrivate(field.getModifiers())
                                && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
