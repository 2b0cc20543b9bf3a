/*
 * Stand-in for a sound card, for machines that have none (such as the CI machine): a Java Sound
 * mixer whose clips and output lines keep time as real ones do but send the samples nowhere. It
 * lets MicroEmulator's media players (and the JDK's MIDI synthesizer behind them) be created,
 * started, stopped and closed. Only on the test class path; registered in META-INF/services.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null audio device", "test", "a mixer without sound output", "1") {};
    static final Mixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    public Mixer getMixer(Mixer.Info info) { return MIXER; }

    /** Lines common to the mixer and its lines: listeners, no controls. */
    abstract static class NullLine implements Line {
        final List<LineListener> listeners = new ArrayList<>();
        boolean open;

        void send(LineEvent.Type type, long frame) {
            for (LineListener l : new ArrayList<>(listeners))
                l.update(new LineEvent(this, type, frame));
        }

        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no control " + type); }
        public void addLineListener(LineListener listener) { listeners.add(listener); }
        public void removeLineListener(LineListener listener) { listeners.remove(listener); }
    }

    static class NullMixer extends NullLine implements Mixer {
        static final Line.Info[] LINES = {new Line.Info(Clip.class), new Line.Info(SourceDataLine.class)};

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return LINES.clone(); }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (info.getLineClass() == Clip.class)
                return new NullClip();
            if (info.getLineClass() == SourceDataLine.class)
                return new NullOutput();
            throw new IllegalArgumentException("no such line: " + info);
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * This stub always reports no open lines, unlike a real mixer, which lists its open source
         * lines.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        /**
         * The real Mixer interface also throws IllegalArgumentException when synchronization is
         * not supported; this stub never supports it.
         */
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
    }

    /** The parts of a data line that follow the clock while it runs. */
    abstract static class NullDataLine extends NullLine implements DataLine {
        AudioFormat format;
        long startedAt = -1; // System.nanoTime() of the start, -1 while stopped
        long offset; // frames played before the last start

        public synchronized void start() {
            if (!open || startedAt >= 0)
                return;
            startedAt = System.nanoTime();
            send(LineEvent.Type.START, offset);
        }

        public synchronized void stop() {
            if (startedAt < 0)
                return;
            offset = getLongFramePosition();
            startedAt = -1;
            send(LineEvent.Type.STOP, offset);
        }

        public synchronized void close() {
            stop();
            open = false;
            send(LineEvent.Type.CLOSE, offset);
        }

        public synchronized long getLongFramePosition() {
            return startedAt < 0 ? offset : offset + (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
        }

        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public boolean isRunning() { return startedAt >= 0; }
        public boolean isActive() { return isRunning(); }
        public AudioFormat getFormat() { return format; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Returns at once, unlike a real DataLine, whose drain blocks until the queued data has
         * played; no data is queued here.
         */
        public void drain() {}
        public void flush() {}
    }

    /** A clip: its sound is held and played out in real time, once, some times or in a loop. */
    static class NullClip extends NullDataLine implements Clip {
        private int frames;
        private int loops;
        private Thread ender;

        public void open(AudioFormat format, byte[] data, int offset, int size) {
            this.format = format;
            this.frames = size / Math.max(1, format.getFrameSize());
            open = true;
            send(LineEvent.Type.OPEN, 0);
        }

        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
        }

        public void open() throws LineUnavailableException { throw new LineUnavailableException("a clip opens with its data"); }

        public synchronized void start() {
            boolean was = isRunning();
            super.start();
            if (was || !isRunning() || loops == LOOP_CONTINUOUSLY)
                return;
            long rest = (long) ((frames * (long) (loops + 1) - offset) * 1000 / format.getFrameRate());
            Thread t = ender = new Thread(() -> {
                try {
                    Thread.sleep(Math.max(0, rest));
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (ender == Thread.currentThread()) {
                        loops = 0;
                        stop();
                        offset = frames;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public synchronized void stop() {
            ender = null;
            super.stop();
        }

        public void loop(int count) {
            loops = count;
            start();
        }

        public synchronized long getLongFramePosition() {
            long played = super.getLongFramePosition();
            return loops == LOOP_CONTINUOUSLY ? played % Math.max(1, frames) : Math.min(played, frames);
        }

        public synchronized void setFramePosition(int frame) {
            offset = frame;
            if (startedAt >= 0)
                startedAt = System.nanoTime();
        }

        public void setMicrosecondPosition(long us) { setFramePosition((int) (us * format.getFrameRate() / 1e6)); }
        public int getFrameLength() { return frames; }
        public long getMicrosecondLength() { return (long) (frames * 1e6 / format.getFrameRate()); }
        /**
         * Loop points are ignored: unlike a real Clip, loops always replay the whole clip from
         * frame 0 to the end.
         */
        public void setLoopPoints(int start, int end) {}
        public int getBufferSize() { return frames * format.getFrameSize(); }
        /**
         * Always 0 for a clip, as a clip takes no writes.
         */
        public int available() { return 0; }
        public Line.Info getLineInfo() { return NullMixer.LINES[0]; }
    }

    /** An output line: each write takes as long as the samples would take to play. */
    static class NullOutput extends NullDataLine implements SourceDataLine {
        private int bufferSize;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
            open = true;
            send(LineEvent.Type.OPEN, 0);
        }

        public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
        public void open() { open(new AudioFormat(44100, 16, 2, true, false)); }

        /**
         * Unlike a real line, this stub does not buffer: each write sleeps for the full playing
         * time of len bytes. For example, 17640 bytes of 44.1 kHz 16-bit stereo (4-byte frames) is
         * 4410 frames, so the write sleeps 100 ms.
         */
        public int write(byte[] data, int off, int len) {
            try {
                Thread.sleep((long) (len / (double) format.getFrameSize() * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer as free, while a real line reports only the space left
         * unfilled.
         */
        public int available() { return bufferSize; }
        public Line.Info getLineInfo() { return NullMixer.LINES[1]; }
    }
}
