package belvabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import swingtask.UserCancelException;

/**
 * Image and ExifTool helpers: runs ExifTool and GraphicsMagick, decodes and rotates images, and a
 * few string and list utilities.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Output of a finished process.
     */
    private static final class Output {
        /**
         * out holds the raw standard output, err the error output decoded as UTF-8.
         */
        byte[] out;
        String err;
        int exitCode;
    }

    /**
     * Runs ExifTool (the path from the Options, or exiftool on the PATH) with the given arguments.
     */
    public static CommandResult runExifTool(String... args) throws IOException {
        return runCommand(null, BelvaBex.wrapCommand(args));
    }

    /**
     * Runs a command in dir (null: the current folder) and returns its output lines, error output
     * included.
     */
    public static CommandResult runCommand(File dir, String... args) throws IOException {
        // Error output is merged into standard output, so error lines come back among the result
        // lines and collect's error reader sees nothing.
        ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);
        if (dir != null)
            builder.directory(dir);
        Output output = collect(builder.start());
        // The exit code is not checked here; a failing command just returns whatever it printed.
        return new CommandResult(lines(output.out).toArray(new String[0]));
    }

    /**
     * Waits for a started process, reading its output so it cannot block. A non-zero exit gives
     * an IOException with the process's error output.
     */
    public static void watchProcess(Process process) throws IOException {
        Output output = collect(process);
        // With blank error output, the message falls back to the exit code.
        if (output.exitCode != 0)
            throw new IOException(output.err.trim().length() > 0 ? output.err.trim() : "Command failed: exit code " + output.exitCode);
    }

    /**
     * The file's tags as "TagName: value" lines (exiftool -s2).
     */
    public static List<String> readExif(File file) throws IOException {
        Output output = collect(new ProcessBuilder(BelvaBex.wrapCommand(new String[]{"-s2", file.getAbsolutePath()})).start());
        List<String> lines = lines(output.out);
        // A non-zero exit still returns the tag lines it printed; it fails only when nothing was
        // printed at all.
        if (output.exitCode != 0 && lines.isEmpty())
            throw new IOException(output.err.trim());
        return lines;
    }

    /**
     * Extracts an embedded image tag (JpgFromRaw, PreviewImage, ThumbnailImage, Picture) with
     * exiftool -b and turns it by the file's orientation. Null when the tag is empty.
     */
    public static BufferedImage readTaggedImage(File file, String orientation, String tagName) throws IOException {
        Output output = collect(new ProcessBuilder(BelvaBex.wrapCommand(new String[]{"-b", "-" + tagName, file.getAbsolutePath()})).start());
        // Empty output means the file has no such tag; the exit code is not looked at.
        if (output.out.length == 0)
            return null;
        // ImageIO.read returns null for bytes no reader knows; orient passes null through.
        return orient(ImageIO.read(new ByteArrayInputStream(output.out)), orientation);
    }

    /**
     * Decodes the image a file holds with ImageIO at full size and turns it by the orientation.
     * Null when no ImageIO reader knows the file.
     */
    public static BufferedImage readEmbeddedImage(File file, String orientation) throws IOException {
        return orient(ImageIO.read(file), orientation);
    }

    /**
     * Decodes any type GraphicsMagick knows, turned upright and, when size ("WxH") is given, fitted
     * inside it.
     */
    public static BufferedImage loadScaled(String path, String size) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("gm");
        command.add("convert");
        command.add(path);
        command.add("-auto-orient");
        if (size != null) {
            command.add("-resize");
            command.add(size);
        }
        // "jpeg:-" makes gm write JPEG to standard output, so any transparency is lost.
        command.add("jpeg:-");
        Output output = collect(new ProcessBuilder(command).start());
        // Only empty output counts as failure; the decoded result can still be null if ImageIO
        // cannot read it.
        if (output.out.length == 0)
            throw new IOException("gm could not read " + path + ": " + output.err.trim());
        return ImageIO.read(new ByteArrayInputStream(output.out));
    }

    /**
     * "Rotate 90 CW" turns the image 90 degrees clockwise; other orientations leave it as it is.
     */
    private static BufferedImage orient(BufferedImage image, String orientation) {
        // Only values starting with "Rotate " turn the image. "Rotate 90 CW" splits into Rotate,
        // 90 and CW, giving 90 degrees. A second word that is not a number throws
        // NumberFormatException.
        if (image == null || orientation == null || !orientation.startsWith("Rotate "))
            return image;
        return rotateImage(image, Math.toRadians(Integer.parseInt(split(orientation, ' ')[1])));
    }

    /**
     * Rotates clockwise by angle (radians) onto a canvas that holds the whole result.
     */
    public static BufferedImage rotateImage(BufferedImage image, double angle) {
        int width = image.getWidth(), height = image.getHeight();
        // Multiples of 90 degrees use the exact quadrant rotation, so the bounds are whole pixels.
        // The 1e-9 tolerance absorbs the rounding left by Math.toRadians.
        double quadrants = angle / (Math.PI / 2);
        boolean square = Math.abs(quadrants - Math.rint(quadrants)) < 1e-9;
        AffineTransform rotation = square ? AffineTransform.getQuadrantRotateInstance((int) Math.rint(quadrants))
                : AffineTransform.getRotateInstance(angle);
        // For 90 degrees, a 400 by 300 image gives bounds at x -300, y 0, 300 wide and 400 high.
        Rectangle2D bounds = rotation.createTransformedShape(new Rectangle2D.Double(0, 0, width, height)).getBounds2D();
        int newWidth = (int) Math.round(bounds.getWidth()), newHeight = (int) Math.round(bounds.getHeight());
        BufferedImage result = new BufferedImage(newWidth, newHeight,
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        // Quadrant turns map pixels one to one, so nearest neighbour keeps them sharp; other
        // angles need bilinear smoothing.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, square ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Concatenating applies the rotation first and then the shift, which moves the bounds'
        // corner to 0,0; for the 90-degree example the shift is 300 along x.
        AffineTransform transform = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
        transform.concatenate(rotation);
        g.drawImage(image, transform, null);
        g.dispose();
        return result;
    }

    /**
     * Writes keywords with ExifTool. Mode 1 adds the words, 2 removes them and 0 replaces all
     * keywords with them (no words: removes all). Each file is one progress step of the task; a
     * cancelled task writes nothing more.
     */
    public static void addKeywords(String[] words, File file, int mode, BackgroundTask task) throws IOException {
        if (task != null && task.isCancelled())
            return;
        List<String> args = new ArrayList<String>();
        // Without the backup option, ExifTool writes in place instead of keeping a copy of the
        // original file.
        if (!AppPrefs.getInstance().isExifToolBackupEnabled())
            args.add("-overwrite_original");
        // An empty assignment removes every keyword; it is needed because with no words the loop
        // below adds nothing.
        if (mode == 0 && words.length == 0)
            args.add("-Keywords=");
        for (String word : words)
            args.add((mode == 1 ? "-Keywords+=" : mode == 2 ? "-Keywords-=" : "-Keywords=") + word);
        args.add(file.getAbsolutePath());
        watchProcess(new ProcessBuilder(BelvaBex.wrapCommand(args.toArray(new String[0]))).start());
        if (task != null) {
            try {
                // The file is already written when the cancel arrives, so the exception is not
                // passed on as a failure.
                task.advance();
            } catch (UserCancelException e) {
                // the next call sees the cancel and returns
            }
        }
    }

    /**
     * Splits at sep; the parts are trimmed and empty parts dropped: "jpg, ,nef" gives jpg and nef.
     */
    public static String[] split(String text, char sep) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // <= reads the part after the last separator. Empty text gives one empty part, which is
        // dropped, so the result is an empty array.
        while (start <= text.length()) {
            int end = text.indexOf(sep, start);
            if (end == -1)
                end = text.length();
            String part = text.substring(start, end).trim();
            if (part.length() > 0)
                parts.add(part);
            start = end + 1;
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Orders tree labels, ignoring case.
     */
    public static int compare(String a, String b) {
        // Labels that differ only in case compare as equal (0).
        return a.compareToIgnoreCase(b);
    }

    public static boolean contains(String[] values, String value) {
        // Elements must not be null; a null value matches nothing.
        for (String v : values) {
            if (v.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Number of elements equal to value.
     */
    public static int countOf(List<String> list, String value) {
        int count = 0;
        for (String s : list) {
            // Null elements are skipped, and a null value counts nothing.
            if (s != null && s.equals(value))
                count++;
        }
        return count;
    }

    /**
     * First index at or after from whose element equals value, or -1.
     */
    public static int indexOf(List<String> list, String value, int from) {
        // A negative from starts at 0; value must not be null.
        for (int i = Math.max(from, 0); i < list.size(); i++) {
            if (value.equals(list.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Path of file relative to folder, e.g. "/a/b" and "/a/b/c/d.jpg" give "c/d.jpg", and
     * "/a/x" and "/a/b/d.jpg" give "../b/d.jpg".
     */
    public static String relativePath(File folder, File file) {
        // Both paths are normalized first, so "." and ".." segments do not end up in the result.
        // The separator is the platform's; paths on different roots make Path.relativize throw.
        return folder.getAbsoluteFile().toPath().normalize()
                .relativize(file.getAbsoluteFile().toPath().normalize()).toString();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Time between two dates in words, e.g. "1 hour, 2 minutes, 5 seconds".
     */
    public static String elapsedTime(Date date1, Date date2) {
        // The order of the dates does not matter, and milliseconds are dropped. 3725 seconds give
        // "1 hour, 2 minutes, 5 seconds"; zero units are skipped, so 3605 gives "1 hour, 5
        // seconds".
        long seconds = Math.abs(date2.getTime() - date1.getTime()) / 1000;
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == 0)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(amounts[i]).append(' ').append(units[i]).append(amounts[i] == 1 ? "" : "s");
        }
        return sb.length() == 0 ? "0 seconds" : sb.toString();
    }

    /**
     * Loads an icon from the resources beside the requester's class (src/main/resources/belvabex);
     * the requester is an object or a class.
     */
    public static ImageIcon loadIcon(Object requester, String name, String description) {
        Class<?> type = requester instanceof Class ? (Class<?>) requester : requester.getClass();
        return new ImageIcon(type.getResource(name), description);
    }

    /**
     * Reads a process's output while a thread drains its error output, then waits for it to end.
     */
    private static Output collect(final Process process) throws IOException {
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Error output is drained on its own thread while standard output is read below, so a
        // process that fills either pipe cannot stall.
        Thread errReader = new Thread("process-stderr") {
            @Override
            public void run() {
                try {
                    copy(process.getErrorStream(), err);
                } catch (IOException e) {
                }
            }
        };
        // A daemon, so a reader still blocked cannot keep the JVM running.
        errReader.setDaemon(true);
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns only when the process closes its standard output.
        copy(process.getInputStream(), out);
        // An interrupt (the slide show's skip) does not stop the read; it stays set for the caller.
        boolean interrupted = false;
        Output output = new Output();
        // After an interrupt both waits are retried; join makes sure err is complete before it is
        // read.
        while (true) {
            try {
                output.exitCode = process.waitFor();
                errReader.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        output.out = out.toByteArray();
        output.err = new String(err.toByteArray(), StandardCharsets.UTF_8);
        return output;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    private static List<String> lines(byte[] bytes) {
        List<String> lines = new ArrayList<String>();
        // Empty output gives an empty list rather than one empty line.
        if (bytes.length > 0) {
            // Splits at \n and \r\n; String.split drops trailing empty lines.
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n"))
                lines.add(line);
        }
        return lines;
    }
}
