// Stand-in for the launcher's Mixin glue (Forge's ModLauncher service): not the real launcher; it gives the real Mixin
// library (sponge-mixin) what it asks of a host — the class loader's classes and class bytes, a property map, a logger —
// registers the mods' two mixin configs, goes to the DEFAULT phase and hands each class the JVM loads to Mixin's
// transformer (a ClassFileTransformer installed by self-attach). The library does the mixing. It must run before a game
// class loads (main below; tests: a JUnit session listener); a class loaded earlier stays as it is.
package com.aldeto.start;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.service.mojang.LoggerAdapterLog4j2;

/** The Mixin service of the start (named in META-INF/services/org.spongepowered.asm.service.IMixinService). */
public final class MixinGlue extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    static final String[] CONFIGS = {"aldeto.mixins.json", "kumo_tensura.mixins.json"};
    private static final ClassLoader LOADER = MixinGlue.class.getClassLoader();
    private static final String[] NOT_TRANSFORMED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "net/bytebuddy/", "com/google/", "org/apache/", "org/junit/", "org/opentest4j/"};
    private static boolean installed;

    /** The launcher's entry: Mixin first, then the game (Start's classes load only after the transformer is in place). */
    public static void main(String[] args) throws Exception {
        install();
        Start.main(args);
    }

    /** Starts Mixin with the mods' configs and sends every class loaded from now on through it. */
    static synchronized void install() throws Exception {
        if (installed) {
            return;
        }
        installed = true;
        MixinBootstrap.init();
        for (String config : CONFIGS) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT); // the start runs as Dist.CLIENT
        IMixinTransformer transformer = (IMixinTransformer) MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
        Instrumentation instrumentation = ByteBuddyAgent.install();
        // Mixin generates classes no file holds (a mixin's anonymous classes, argument bundles); a launcher's class loader
        // asks for them, the JDK's cannot, so they are defined next to the class that names them.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinGlue.class.getModule())), Set.of(), Map.of());
        Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        define.setAccessible(true);
        Set<String> generated = new HashSet<>();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || generated.contains(name)) {
                    return null;
                }
                for (String prefix : NOT_TRANSFORMED) {
                    if (name.startsWith(prefix)) {
                        return null;
                    }
                }
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    if (out == bytes) {
                        return null;
                    }
                    ClassReader reader = new ClassReader(out);
                    char[] buffer = new char[reader.getMaxStringLength()];
                    for (int i = 1; i < reader.getItemCount(); i++) {
                        int offset = reader.getItem(i);
                        if (offset > 0 && reader.readByte(offset - 1) == 7) { // a CONSTANT_Class entry
                            String used = reader.readUTF8(offset, buffer);
                            if (transformer.getExtensions().getSyntheticClassRegistry().findSyntheticClass(used) != null && generated.add(used)) {
                                byte[] made = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), used.replace('/', '.'));
                                define.invoke(loader, used.replace('/', '.'), made, 0, made.length);
                            }
                        }
                    }
                    return out;
                } catch (Throwable t) { // the class loads as it is (a launcher would stop the game here)
                    Throwable cause = t;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.err.println("[Mixin] " + name + " loads without its mixins: " + t + (cause == t ? "" : " (" + cause + ")"));
                    return null;
                }
            }
        });
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            factory.createTransformer(); // becomes the environment's active transformer
        }
    }

    @Override
    public String getName() {
        return "Start";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual("start");
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return LOADER.getResourceAsStream(name);
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_17;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterLog4j2(name);
    }

    // IClassProvider: classes from the class loader of the start
    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, LOADER);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    // IClassBytecodeProvider: class bytes from the class loader's resources
    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, java.io.IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, java.io.IOException {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
            return node;
        }
    }

    /** Boots the service above (META-INF/services/org.spongepowered.asm.service.IMixinServiceBootstrap). */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override
        public String getName() {
            return "Start";
        }

        @Override
        public String getServiceClassName() {
            return MixinGlue.class.getName();
        }

        @Override
        public void bootstrap() {
        }
    }

    /** Mixin's global properties, a plain map (META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService). */
    public static final class Properties implements IGlobalPropertyService {
        private static final Map<String, Object> VALUES = new HashMap<>();

        record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) VALUES.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            VALUES.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) VALUES.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = VALUES.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
