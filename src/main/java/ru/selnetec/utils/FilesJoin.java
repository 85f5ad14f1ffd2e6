/*
 * Appends the contents of a list of files, in list order, to the end of a destination file,
 * creating it if needed and keeping what it already held. A single buffered output stream is
 * opened once; each source is streamed into it through a 4096-byte buffer and closed after
 * copying. The output is closed in a finally block, so a failure partway through leaves the
 * earlier sources already appended.
 */
package ru.selnetec.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/*
 * Класс помогает без лишних трудозатрат:
 *  - Создать заиписываемый поток
 *  - Дописать в поток файл
 *  - Закрыть поток
 * */
public class FilesJoin {
	/**
	 * Size in bytes of each chunk read from a source.
	 */
	private static final int BUFFER_SIZE = 4096;


    /**
     * With an empty list, the destination is only opened (and created if missing) and nothing is
     * written.
     */
    public static void joinFiles(File destination, List<File> sources) throws IOException {
        OutputStream output = null;
        try {
        	//Создаю "НЕ ПЕРЕЗАПИСЫВАЕМЫЙ" поток
            output = createAppendableStream(destination);

            for (File source : sources) {
                appendFile(output, source);
            }
            // Flushing here lets a final write error reach the caller as an exception;
            // closeQuietly would only print it.
            output.flush();
        } finally {
            closeQuietly(output);
        }
    }
    
    //Возвращает поток, ВКЛЮЧЕННЫЙ ДЛЯ ДОПИСИ ФАЙЛА
    private static BufferedOutputStream createAppendableStream(File destination) throws FileNotFoundException {
        // The true flag opens the file in append mode instead of truncating it.
        return new BufferedOutputStream(new FileOutputStream(destination, true));
    }
    
    //Добавить в готовый поток файл
    private static void appendFile(OutputStream output, File source) throws IOException {
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(source));
            copy(input, output);
        } finally {
            // Each input is closed even if copying it fails.
            closeQuietly(input);
        }
    }
    
    //Записать в поток файл
    // п.с. возвращает кол-во записаных байтов
    private static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        while (true) {
            // read may fill less than the whole buffer, so only the r bytes actually read are
            // written; the returned total is not used by appendFile.
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }
    
    //Для закрытия файловых потоков
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException ioe) {
        	// Close errors are printed and not rethrown, so they never replace an exception thrown
        	// by the try body.
        	ioe.printStackTrace();
        }
    }
}
