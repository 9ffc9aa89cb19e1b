import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts MicroEmulator's MIDP implementation once, headless, at 240x320 with record stores in memory,
 * so that tests can make Images, RecordStores and Players as the program does. Classes loaded
 * through its class loader are rewritten with MicroEmulator's ASM 3: no lambdas there.
 */
public class Midp extends BlockJUnit4ClassRunner {
    static MIDletClassLoader loader;

    // @RunWith(Midp.class): the test and the game classes it uses load through MicroEmulator's MIDlet class loader, where "a".getClass().getResourceAsStream finds test and main resources.
    public Midp(Class<?> test) throws Exception {
        super(start().loadClass(test.getName()));
    }

    static synchronized MIDletClassLoader start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320"});
            loader = new MIDletClassLoader(Midp.class.getClassLoader()) {
                // only the default package (the game, stubs/ and the tests) loads here
                public boolean classLoadByParent(String name) {
                    return name.indexOf('.') >= 0 || super.classLoadByParent(name);
                }
            };
            for (URL url : Collections.list(Midp.class.getClassLoader().getResources(""))) {
                loader.addURL(url);
            }
            loader.disableClassPreporcessing(Midp.class);
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }

    // The host's running MIDlet (MicroEmulator's launcher), for Display.getDisplay and platformRequest.
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    // Waits until the host has handled the display events queued so far (Display.setCurrent is one).
    public static void settle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }
}
