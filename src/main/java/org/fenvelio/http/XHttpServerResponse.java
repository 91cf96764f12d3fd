/*
 * Sends a file from disk through a Spark response, either whole or as one byte slice chosen by the
 * request's Range header. A package-level builder supplies the service, request and response.
 * serve checks that the file exists, then sets Accept-Ranges and Content-Type. Without a range it
 * writes the whole file with its length. With a range it works out the start and end, halts with
 * 416 on bad bounds, answers 206 with Content-Range, and streams just that slice.
 */
package org.fenvelio.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.tool.XCvt;
import org.fenvelio.xcommon.tool.XStr;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Service;

public class XHttpServerResponse {

	@NonNull
	@Getter(AccessLevel.PACKAGE)
	final private transient Service service;

	@NonNull
	@Getter(AccessLevel.PACKAGE)
	final private transient Request req;

	@NonNull
	@Getter(AccessLevel.PACKAGE)
	final private transient Response resp;

	@Getter
	final private XObj header;

	public HttpServletResponse serve(@NonNull String pathFile) {
		try {
			// Fail
			if (!XFile.isfile(pathFile)) {
				// halt throws, so nothing after it runs for a missing file.
				service.halt(404, "No file: " + pathFile);
			}
			// Get range
			String range = req.headers("Range");
			File file = new File(pathFile);
			long total = file.length();
			resp.header("Accept-Ranges", "bytes");
			resp.header("Content-Type", XFile.mime(pathFile));
			HttpServletResponse raw = resp.raw();
			// Not range
			if (XStr.isEmpty(range)) {
				resp.header("Content-Length", XCvt.toStr(total));
				XFile.cp(pathFile, raw.getOutputStream());
			} // Has range
			else {
				// For "bytes=100-199" this yields ["100","199"]; for "bytes=100-" split drops the
				// trailing empty part, leaving one element.
				String[] arrPartRange = range.split("=")[1].split("-");
				int start = XCvt.toInt(arrPartRange[0]);
				int end = -1;
				if (arrPartRange.length == 2) {
					try {
						end = XCvt.toInt(arrPartRange[1]);
					} catch (Throwable ex) {
						service.halt(416, "Get end fail: " + ex);
					}
					if (end >= total) {
						// End >= total
						service.halt(416, String.format("End >= total: %s > %s", end, total));
					}
				} // set default end
				else {
					// An open-ended range gets a 1 MiB window: start 0 gives end 1048575, clamped
					// to total-1, so a 500-byte file gives 499.
					end = start + 1024 * 1024 - 1;
					if (end >= total) {
						end = XCvt.toInt(total-1);
					}
				}
				if (start > end) {
					// Start > end
					service.halt(416, String.format("Start > end: %s > %s", start, end));
				}
				if (start >= total) {
					// Start >= total
					service.halt(416, String.format("Start >= total: %s > %s", start, total));
				}
				// Bounds are inclusive, so 100-199 gives 100 bytes.
				int length = end - start + 1;
				resp.status(206);
				resp.header("Content-Range", String.format("bytes %s-%s/%s", start, end, total));
				resp.header("Content-Length", XCvt.toStr(length));
				try (RandomAccessFile fileSlice = new RandomAccessFile(file, "r")) {
					fileSlice.seek(start);
					// The stream shares the descriptor's position, so reading begins at the seeked
					// offset.
					try (InputStream streamInput = new BufferedInputStream(new FileInputStream(fileSlice.getFD()));
							OutputStream streamOutput = new BufferedOutputStream(raw.getOutputStream())) {
						int b = -1;
						int count = 0;
						while ((b = streamInput.read()) > -1) {
							streamOutput.write(b);
							count++;
							// Stops after exactly length bytes; end of file ends the loop earlier.
							if (count == length) {
								break;
							}
						}
						streamOutput.flush();
					}
				}
			}

			return raw;
		} catch (HaltException ex) {
			// Rethrown unwrapped so Spark still sends the halt status and message.
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	@Builder(access = AccessLevel.PACKAGE)
	XHttpServerResponse(@NonNull Service service, @NonNull Request req, @NonNull Response resp, XObj header) {
		this.service = service;
		this.req = req;
		this.resp = resp;
		this.header = header;
	}
}
