/*
 * Static helpers over java.io.File and java.nio.file for making directories, parent paths, file
 * tests, MIME guesses from the name, and copying between streams and files.
 */
package org.fenvelio.xcommon.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.NonNull;

public final class XFile {
	public static void mkdir(@NonNull String path) {
		new File(path).mkdirs();
	}

	public static String dirname(@NonNull String path) {
		return new File(path).getAbsoluteFile().getParent();
	}

	public static boolean isfile(@NonNull String path) {
		return new File(path).isFile();
	}

	public static String mime(@NonNull String path) {
		String type = URLConnection.guessContentTypeFromName(path);
		// Names the JDK's file-name map does not recognise get the generic binary type.
		return type == null ? "application/octet-stream" : type;
	}

	public static void cp(@NonNull InputStream streamInput,
                          @NonNull String pathFile) throws IOException {
		// The input stream is closed after the copy, even on failure, and an existing file is
		// replaced.
		try (streamInput) {
			Files.copy(streamInput, Paths.get(pathFile), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void cp(@NonNull String pathFile,
                          @NonNull OutputStream streamOutput) throws IOException {
		Files.copy(Paths.get(pathFile), streamOutput);
		streamOutput.flush();
	}
}
