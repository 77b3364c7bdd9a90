package com.cydevia.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Stand-in for the platform's file helper: reads and rewrites a file under a file lock. A file
 * that does not exist yet reads as empty.
 */
public final class FileHelper {

    public interface IReader<T> {
        T read(InputStream in) throws IOException;
    }

    public interface IWriter<T> {
        /** @return false to leave the file as it was */
        boolean write(OutputStream out, T data) throws IOException;
    }

    private FileHelper() {
    }

    public static <T> T readWithLock(File file, IReader<T> reader) throws IOException {
        if (!file.exists()) {
            return reader.read(new ByteArrayInputStream(new byte[0]));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                FileLock lock = raf.getChannel().lock(0, Long.MAX_VALUE, true)) {
            return reader.read(new ByteArrayInputStream(readAll(raf)));
        }
    }

    public static <T> void updateWithLock(File file, IReader<T> reader, IWriter<T> writer) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + folder);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
            T data = reader.read(new ByteArrayInputStream(readAll(raf)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (writer.write(out, data)) {
                // truncating also moves the file pointer back to 0
                raf.setLength(0);
                raf.write(out.toByteArray());
            }
        }
    }

    private static byte[] readAll(RandomAccessFile raf) throws IOException {
        byte[] bytes = new byte[(int) raf.length()];
        raf.seek(0);
        raf.readFully(bytes);
        return bytes;
    }
}
