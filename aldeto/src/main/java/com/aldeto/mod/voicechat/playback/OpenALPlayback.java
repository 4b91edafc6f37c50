/*
 * Plays remote players' voice through OpenAL, with every AL call made on one dedicated daemon
 * thread. Callers never touch AL directly: they put work on opQueue. The loop started by
 * startAudioThread takes each item, makes the thread-local context current for it and releases the
 * context afterwards. init, reinit and shutdown block up to three seconds for their result, while
 * per-speaker Source objects post decode, buffer and position work asynchronously. The static
 * device-listing helpers work without this instance's context and feed both doInit and settings
 * screens.
 */
package com.aldeto.mod.voicechat.playback;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.voicechat.codec.OpusDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCapabilities;
import org.lwjgl.openal.EXTThreadLocalContext;

/**
 * OpenAL 音频源管理 -- 播放远端语音。
 * <p>
 * 使用 EXTThreadLocalContext 在单独的音频线程上执行所有 AL 操作。
 */
public class OpenALPlayback {
    /**
     * Single daemon thread that runs the queue loop; it never blocks JVM exit.
     */
    private final ExecutorService audioThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aldeto-voicechat-al");
        t.setDaemon(true);
        return t;
    });
    /**
     * FIFO of pending AL work; because one thread drains it, operations run in the order they were
     * offered.
     */
    private final ConcurrentLinkedQueue<Runnable> opQueue = new ConcurrentLinkedQueue<>();
    /**
     * Ensures the drain loop is submitted only once per instance.
     */
    private volatile boolean audioLoopStarted = false;
    private volatile boolean initialized = false;
    /**
     * One Source per speaker; entries appear before their AL objects exist, since creation runs
     * later on the audio thread.
     */
    private final Map<UUID, OpenALPlayback.Source> sources = new ConcurrentHashMap<>();

    /**
     * A second init is a no-op returning true while a context is already set up.
     */
    public boolean init() {
        startAudioThread();
        return submitAndAwait(() -> {
            if (initialized) return true;
            return doInit();
        });
    }

    /**
     * Tears down and rebuilds inside one queued operation, so no other AL work runs between
     * shutdown and the new context, e.g. after the speaker device setting changes.
     */
    public boolean reinit() {
        startAudioThread();
        return submitAndAwait(() -> {
            doShutdown();
            return doInit();
        });
    }

    /**
     * Runs on the audio thread; each failure path releases whatever device or context it already
     * opened and returns false.
     */
    private boolean doInit() {
        // Open device
        String speakerDevice = ModSettings.voiceSpeakerDevice;
        long device = 0;
        // Tries the configured name as given, then the closest listed device, then the system
        // default.
        if (speakerDevice != null && !speakerDevice.isEmpty()) {
            device = ALC10.alcOpenDevice(speakerDevice);
            if (device == 0) {
                List<String> devices = listDevices();
                String match = findOpenALDevice(speakerDevice, devices);
                if (match != null) device = ALC10.alcOpenDevice(match);
                if (device == 0)
                    AldeToMod.LOGGER.warn("[Voicechat] OpenAL: configured device '{}' not found, falling back to default", speakerDevice);
            }
        }
        if (device == 0) {
            device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (device == 0) return false;
        }

        // Thread-local context support
        if (!ALC11.alcIsExtensionPresent(device, "ALC_EXT_thread_local_context")) {
            AldeToMod.LOGGER.error("[Voicechat] ALC_EXT_thread_local_context not supported");
            ALC10.alcCloseDevice(device);
            return false;
        }

        // Create context
        long ctx = ALC10.alcCreateContext(device, (java.nio.IntBuffer) null);
        if (ctx == 0) { ALC10.alcCloseDevice(device); return false; }

        // Make current on this thread (audio thread)
        if (!EXTThreadLocalContext.alcSetThreadContext(ctx)) {
            ALC10.alcDestroyContext(ctx);
            ALC10.alcCloseDevice(device);
            return false;
        }

        // The AL capabilities are kept in alCaps so openContext can reinstall them before every
        // later operation.
        AL.createCapabilities(ALC.createCapabilities(device));
        alCaps = AL.getCapabilities();
        AL.setCurrentThread(alCaps);
        // The listener starts at the origin until setListenerPosition moves it.
        AL10.alListener3f(AL10.AL_POSITION,    0, 0, 0);
        AL10.alListener3f(AL10.AL_VELOCITY,    0, 0, 0);

        alDevice = device;
        alContext = ctx;
        initialized = true;
        return true;
    }

    /**
     * Sources are deleted first, while the context is still current, because their AL objects
     * belong to it. The context is then unbound before it is destroyed. Callers still holding a
     * Source see it marked destroyed and their later calls do nothing.
     */
    private void doShutdown() {
        for (OpenALPlayback.Source s : sources.values()) s.destroyOnAudioThread();
        sources.clear();
        if (alContext != 0) {
            closeContext();
            ALC10.alcDestroyContext(alContext);
            alContext = 0;
        }
        if (alDevice != 0) {
            ALC10.alcCloseDevice(alDevice);
            alDevice = 0;
        }
        initialized = false;
    }

    private void startAudioThread() {
        if (audioLoopStarted) return;
        audioLoopStarted = true;
        audioThread.submit(() -> {
            // Runs until shutdownNow interrupts the thread.
            while (!Thread.currentThread().isInterrupted()) {
                Runnable op;
                // peek rather than poll so an operation stays queued if the context cannot be
                // bound, and the same one is retried after the 50 ms pause.
                while ((op = opQueue.peek()) != null) {
                    try {
                        // Before any context exists (alContext is 0) operations run unbound, which
                        // is how doInit itself gets executed.
                        if (alContext != 0 && !openContext()) {
                            // Context switch failed, back off briefly
                            Thread.sleep(50);
                            continue;
                        }
                        opQueue.poll();
                        op.run();
                        // The context is released after each operation so the thread holds it only
                        // while doing AL work.
                        if (alContext != 0) closeContext();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        // A failing operation is logged and skipped; the loop continues with the
                        // next one.
                        AldeToMod.LOGGER.warn("[Voicechat] AL op failed: {}", t.toString());
                    }
                }
                // Polls the queue every 5 ms when it is empty.
                try { Thread.sleep(5); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Touched only on the audio thread, apart from reads in the loop itself.
     */
    private long alDevice = 0, alContext = 0;
    private ALCapabilities alCaps;

    /**
     * Binds this instance's context to the current thread and restores its AL capabilities; false
     * when no context exists or binding fails.
     */
    private boolean openContext() {
        if (alContext == 0) return false;
        boolean success = EXTThreadLocalContext.alcSetThreadContext(alContext);
        if (!success) return false;
        AL.setCurrentThread(alCaps);
        return true;
    }

    private void closeContext() {
        AL.setCurrentThread(null);
        EXTThreadLocalContext.alcSetThreadContext(0);
    }

    /** 提交操作到音频线程并等待完成。 */
    private boolean submitAndAwait(java.util.function.BooleanSupplier op) {
        java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
        opQueue.offer(() -> {
            try { done.complete(op.getAsBoolean()); }
            catch (Throwable t) { done.complete(false); }
        });
        try {
            return done.get(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) { return false; }
    }

    /** 提交操作到音频线程（异步）。 */
    private void submit(Runnable op) { opQueue.offer(op); }

    private static List<String> listOpenALDevices() {
        return listDevices();
    }

    /**
     * Three passes, and the first device in list order wins within a pass. An exact
     * case-insensitive name wins first. Next comes a listed name containing the configured one
     * ("speakers" finds "Desk Speakers"). Last is a configured name containing a listed one ("Desk
     * Speakers (USB)" finds "Desk Speakers").
     */
    private static String findOpenALDevice(String configName, List<String> devices) {
        if (configName == null || configName.isEmpty() || devices.isEmpty()) return null;
        String lower = configName.toLowerCase(java.util.Locale.ROOT);
        for (String d : devices) {
            if (d.equalsIgnoreCase(configName)) return d;
        }
        for (String d : devices) {
            if (d.toLowerCase(java.util.Locale.ROOT).contains(lower)) return d;
        }
        for (String d : devices) {
            if (lower.contains(d.toLowerCase(java.util.Locale.ROOT))) return d;
        }
        return null;
    }

    /**
     * ALC.getCapabilities throws IllegalStateException when ALC has not been created, which is
     * treated the same as no capabilities.
     */
    private static boolean ensureCaps() {
        try {
            if (ALC.getCapabilities() == null) return false;
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Device handle 0 queries the extension without an open device.
     */
    private static boolean canEnumerateAll() { return ALC11.alcIsExtensionPresent(0, "ALC_ENUMERATE_ALL_EXT"); }
    private static boolean canEnumerate() { return ALC11.alcIsExtensionPresent(0, "ALC_ENUMERATION_EXT"); }
    private static boolean canCapture() { return ALC11.alcIsExtensionPresent(0, "ALC_EXT_CAPTURE"); }

    /**
     * Prefers the full device list, then the basic enumeration. If neither can be read without a
     * device, it opens the default device just long enough to query it and closes it in finally.
     * Returns an empty list when nothing can be enumerated.
     */
    public static java.util.List<String> listDevices() {
        java.util.List<String> result = new java.util.ArrayList<>();
        java.util.List<String> devices = null;
        if (ensureCaps()) {
            if (canEnumerateAll())
                devices = org.lwjgl.openal.ALUtil.getStringList(0, ALC11.ALC_ALL_DEVICES_SPECIFIER);
            if (devices == null && canEnumerate())
                devices = org.lwjgl.openal.ALUtil.getStringList(0, ALC10.ALC_DEVICE_SPECIFIER);
        }
        if (devices == null) {
            long dev = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (dev == 0) return result;
            try {
                devices = org.lwjgl.openal.ALUtil.getStringList(dev, ALC11.ALC_ALL_DEVICES_SPECIFIER);
                if (devices == null && ALC11.alcIsExtensionPresent(dev, "ALC_ENUMERATION_EXT"))
                    devices = org.lwjgl.openal.ALUtil.getStringList(dev, ALC10.ALC_DEVICE_SPECIFIER);
            } catch (Exception e) {
                AldeToMod.LOGGER.warn("Failed to enumerate OpenAL devices: {}", e.toString());
            } finally {
                ALC10.alcCloseDevice(dev);
            }
        }
        if (devices != null) result.addAll(devices);
        return result;
    }

    /**
     * Returns an empty list at once when the capture extension is missing, otherwise follows the
     * same fallback as listDevices.
     */
    public static java.util.List<String> listCaptureDevices() {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (!canCapture()) {
            AldeToMod.LOGGER.warn("[Voicechat] Extension ALC_EXT_CAPTURE is not present");
            return result;
        }
        java.util.List<String> devices = null;
        if (ensureCaps())
            devices = org.lwjgl.openal.ALUtil.getStringList(0, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
        if (devices == null) {
            long dev = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (dev == 0) return result;
            try {
                devices = org.lwjgl.openal.ALUtil.getStringList(dev, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            } catch (Exception e) {
                AldeToMod.LOGGER.warn("Failed to enumerate OpenAL capture devices: {}", e.toString());
            } finally {
                ALC10.alcCloseDevice(dev);
            }
        }
        if (devices != null) result.addAll(devices);
        return result;
    }

    /**
     * The optional prefix matches "OpenAL", any text, then the first "on " after it; group 1 is
     * what remains.
     */
    private static final java.util.regex.Pattern DEVICE_NAME_PATTERN =
            java.util.regex.Pattern.compile("^(?:OpenAL.+?on )?(.*)$");

    /**
     * E.g. "OpenAL Soft on Desk Speakers" becomes "Desk Speakers", and a name without the prefix
     * is returned whole. Since . does not match line terminators, a name containing one fails to
     * match and is returned unchanged.
     */
    public static String cleanDeviceName(String name) {
        java.util.regex.Matcher matcher = DEVICE_NAME_PATTERN.matcher(name);
        if (!matcher.matches()) return name;
        return matcher.group(1);
    }

    /** 销毁所有 AL 资源。 */
    public void shutdown() {
        // Waits for AL teardown before interrupting the audio thread; if the wait times out,
        // shutdownNow can stop the loop before teardown runs.
        submitAndAwait(() -> {
            doShutdown();
            return true;
        });
        audioThread.shutdownNow();
    }

    /** 获取或创建指定说话者的解码 + 播放通道。 */
    public OpenALPlayback.Source getOrCreate(UUID speakerId) {
        // computeIfAbsent guarantees one Source per speaker. Its AL objects are created by a
        // queued operation, and every frame queued afterwards runs after that creation because the
        // queue is FIFO.
        return sources.computeIfAbsent(speakerId, id -> {
            OpenALPlayback.Source s = new OpenALPlayback.Source(id);
            submit(s::createOnAudioThread);
            return s;
        });
    }

    /** 移除并销毁指定说话者的通道。 */
    public void remove(UUID speakerId) {
        // Removal from the map is immediate, while the AL objects are freed later on the audio
        // thread after any work already queued for this source.
        OpenALPlayback.Source s = sources.remove(speakerId);
        if (s != null) submit(s::destroyOnAudioThread);
    }

    /** 更新监听者位置。 */
    public void setListenerPosition(float x, float y, float z) {
        submit(() -> {
            // Skipped before init completes, since there is no context to apply it to.
            if (!initialized) return;
            AL10.alListener3f(AL10.AL_POSITION, x, y, z);
        });
    }

    /**
     * Owns one AL source and a fixed ring of four buffers; freeBuffers holds the ids not currently
     * queued on the source.
     */
    public class Source {
        private final UUID id;
        private final OpusDecoder decoder;
        private int sourceId = 0;
        private final int[] bufferIds = new int[4];
        private final java.util.Queue<Integer> freeBuffers = new java.util.ArrayDeque<>();
        /**
         * Set on the audio thread by destroyOnAudioThread and read from caller threads, hence
         * volatile.
         */
        private volatile boolean destroyed = false;

        public Source(UUID id) {
            this.id = id;
            this.decoder = new OpusDecoder();
        }

        /** 在音频线程上创建 AL 资源。 */
        void createOnAudioThread() {
            try {
                sourceId = AL10.alGenSources();
                if (sourceId == 0) {
                    AldeToMod.LOGGER.error("[Voicechat] alGenSources returned 0 for {}", id);
                    return;
                }
                AL10.alSource3f(sourceId, AL10.AL_POSITION, 0, 0, 0);
                AL10.alSourcef(sourceId, AL10.AL_GAIN, 1.0f);
                AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                // Rolloff 0 disables distance attenuation, so position only affects panning and
                // loudness comes from setVolume.
                AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0.0f);
                for (int i = 0; i < bufferIds.length; i++) {
                    bufferIds[i] = AL10.alGenBuffers();
                    if (bufferIds[i] == 0) {
                        AldeToMod.LOGGER.error("[Voicechat] alGenBuffers returned 0 at index {} for {}", i, id);
                        return;
                    }
                    freeBuffers.add(bufferIds[i]);
                }
            } catch (Throwable t) {
                AldeToMod.LOGGER.warn("[Voicechat] Source create FAILED for {}: {}", id, t.toString());
            }
        }

        private int frameCount = 0;

        /**
         * 队列一帧新的 Opus 数据（分发到音频线程）。
         */
        public void queueFrame(byte[] opusData) {
            // The decode itself runs on the audio thread; the decoder is only ever used there.
            if (destroyed) return;
            frameCount++;
            submit(() -> {
                // Frames that arrive before createOnAudioThread succeeds, or after destruction,
                // are dropped.
                if (destroyed || sourceId == 0) {
                    if (sourceId == 0 && !destroyed)
                        AldeToMod.LOGGER.warn("[Voicechat] queueFrame: sourceId=0 for {}", id);
                    return;
                }

                // Decode
                float[] pcm = decoder.decode(opusData);
                if (pcm == null) { AldeToMod.LOGGER.warn("[Voicechat] Decode returned null for {} bytes", opusData.length); return; }

                // Float [-1,1] → 16-bit signed PCM, mono
                ByteBuffer buf = ByteBuffer.allocateDirect(pcm.length * 2).order(ByteOrder.nativeOrder());
                for (float v : pcm) {
                    // Scales and clamps to 16-bit, then truncates toward zero: 0.5 gives 16383,
                    // and 1.2 gives 39320.4, clamped to 32767.
                    short s = (short)(Math.max(-32768, Math.min(32767, v * 32767)));
                    buf.putShort(s);
                }
                buf.flip();

                // Reclaim processed buffers
                java.nio.IntBuffer processed = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
                // Buffers the source has finished playing are unqueued and returned to freeBuffers
                // so the four ids rotate.
                AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED, processed);
                int n = processed.get(0);
                if (n > 0) {
                    java.nio.IntBuffer freed = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                    AL10.alSourceUnqueueBuffers(sourceId, freed);
                    for (int i = 0; i < n; i++) freeBuffers.add(freed.get(i));
                }

                // When all four buffers are still queued the frame is discarded rather than
                // delaying playback.
                if (freeBuffers.isEmpty()) return;
                int bid = freeBuffers.poll();
                // Uploaded as 48 kHz mono 16-bit, the rate the converted decoder output is assumed
                // to be.
                AL10.alBufferData(bid, AL10.AL_FORMAT_MONO16, buf, 48000);
                AL10.alSourceQueueBuffers(sourceId, bid);

                // Auto-play if not already playing
                int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
                if (state != AL10.AL_PLAYING) AL10.alSourcePlay(sourceId);
            });
        }

        /** 更新说话者的空间位置。线程安全。 */
        public void setPosition(float x, float y, float z) {
            submit(() -> {
                if (destroyed || sourceId == 0) return;
                AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
            });
        }

        /** 更新音量（限制在 0..1）。线程安全。 */
        public void setVolume(float gain) {
            submit(() -> {
                if (destroyed || sourceId == 0) return;
                // Clamps to 0..1, so 1.5 plays at 1.0 and -0.2 is silent.
                AL10.alSourcef(sourceId, AL10.AL_GAIN, Math.max(0f, Math.min(1f, gain)));
            });
        }

        /** 在音频线程上销毁 AL 资源。 */
        void destroyOnAudioThread() {
            // Marked first so any operations still queued for this source skip their AL calls.
            destroyed = true;
            if (sourceId != 0) {
                // The source is stopped and deleted before its buffers because buffers still
                // attached to a source cannot be deleted.
                AL10.alSourceStop(sourceId);
                AL10.alDeleteSources(sourceId);
                for (int bid : bufferIds) AL10.alDeleteBuffers(bid);
                sourceId = 0;
            }
            // The decoder is closed even when AL creation never succeeded.
            decoder.close();
        }
    }
}
